// Stand-in (a Robolectric shadow) for android.content.ContentResolver's inserts into the media
// store: Robolectric's FakeMediaProvider refuses _data from every app, while the platform refuses
// it only to apps targeting API 34 or later. For an older target, an insert that names its file by
// _data makes the row and points it at that file, as on a device.
package com.dratalix.recorder.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.common.base.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(ContentResolver.class)
public class ShadowContentResolverMediaData extends ShadowContentResolver {

    @Override
    @Implementation
    protected Uri insert(Uri uri, ContentValues values) {
        String path = values == null ? null : values.getAsString(MediaStore.MediaColumns.DATA);
        int targetSdk = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        ContentProvider provider = getProvider(uri);
        if (path == null || targetSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || !(provider instanceof FakeMediaProvider)) {
            return super.insert(uri, values);
        }
        File file = new File(path);
        // The shared storage root is where the public folders are (Robolectric's
        // getExternalStorageDirectory() points elsewhere).
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getParentFile().getAbsolutePath();
        String folder = file.getParentFile().getAbsolutePath();
        if (!folder.startsWith(root + "/")) {
            throw new IllegalArgumentException("Requested path " + path
                    + " is not on shared storage");
        }
        Supplier<SQLiteDatabase> database = ReflectionHelpers.getField(provider, "dbSupplier");
        // A path already in the store keeps its row.
        try (Cursor known = database.get().query("files", new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null, null, null)) {
            if (known.moveToFirst()) {
                return ContentUris.withAppendedId(uri, known.getLong(0));
            }
        }
        // The fake provider places a row by name and folder; the row then takes the given path.
        ContentValues named = new ContentValues(values);
        named.remove(MediaStore.MediaColumns.DATA);
        if (!named.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            named.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        if (!named.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
            named.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    folder.substring(root.length() + 1) + "/");
        }
        // A family type ("video/*") becomes the file's own type, which the fake provider needs to
        // name an extension.
        String type = named.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        if (type != null && type.endsWith("/*") && fileType != null
                && fileType.startsWith(type.substring(0, type.length() - 1))) {
            named.put(MediaStore.MediaColumns.MIME_TYPE, fileType);
        }
        Uri row = super.insert(uri, named);
        if (row != null) {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, path);
            database.get().update("files", data, MediaStore.MediaColumns._ID + "=?",
                    new String[]{row.getLastPathSegment()});
        }
        return row;
    }
}
