/*
 * Runs runtime permission requests through a blank activity, so a caller needs only a Context.
 * request stores the callback and starts this activity in a new task with the permission names.
 * onCreate asks the system for them. onRequestPermissionsResult passes the permissions and grant
 * results to the callback and closes the activity.
 */
package com.dratalix.recorder.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dratalix.recorder.R;

public class PermissionsReuquestActivity extends AppCompatActivity {

    private static final String PERMISSIONS_ARRAY = "permissions_array";

    /**
     * Static, so only one request can be pending. A second call to request() replaces the listener
     * of the first. It is dropped once it has the result, so it keeps no screen alive.
     */
    protected static OnRequestResultListener requestResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero enter and exit animations keep the blank activity from visibly sliding in.
        overridePendingTransition(0,0);
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clearing FLAG_DIM_BEHIND stops this window from darkening whatever lies behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.activity_permissions_reuquest);

        // The result handler does not check this request code.
        requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS_ARRAY), 11122);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is read and cleared before it runs. If it calls request() again, its new
        // listener is kept instead of being wiped.
        OnRequestResultListener listener = requestResult;
        requestResult = null;
        listener.result(permissions,grantResults);
        finish();
    }

    public static void request(Context context, String[] permissions, OnRequestResultListener r){
        requestResult = r;
        Intent intent = new Intent(context,PermissionsReuquestActivity.class);
        // Needed when context is not an Activity, since starting an activity from another context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PERMISSIONS_ARRAY, permissions);
        context.startActivity(intent);
    }

    public interface OnRequestResultListener{
        void result(String[] permissions, int[] grantResults);
    }
}
