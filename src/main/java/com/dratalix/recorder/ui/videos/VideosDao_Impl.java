/*
 * Implements VideosDao on top of a RoomDatabase. The constructor builds three statement adapters
 * that bind a VideoModel's fields to INSERT, DELETE and UPDATE statements. Each write method wraps
 * its adapter call in a transaction. The reads run SELECT queries through a cursor and rebuild
 * VideoModel objects column by column. getAll hands its query to the invalidation tracker, which
 * re-runs it whenever the videoModel table changes. getVideo runs once on the calling thread and
 * returns the first matching row or null.
 */
package com.dratalix.recorder.ui.videos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideosDao_Impl implements VideosDao {
  // Every adapter, query and transaction in this class goes through this database.
  private final RoomDatabase __db;

  // Holds the INSERT statement, which is reused for every insertAll call.
  private final EntityInsertionAdapter<VideoModel> __insertionAdapterOfVideoModel;

  private final EntityDeletionOrUpdateAdapter<VideoModel> __deletionAdapterOfVideoModel;

  private final EntityDeletionOrUpdateAdapter<VideoModel> __updateAdapterOfVideoModel;

  public VideosDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoModel = new EntityInsertionAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row whose uid already exists fail instead of replacing the stored row.
        // The column order here fixes the bind indexes used in bind, so the two must change
        // together.
        return "INSERT OR ABORT INTO `VideoModel` (`uid`,`video_name`,`video_path`,`video_size`,`video_length`,`video_thumbnail`,`video_id`,`is_pinned`,`video_uri`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoModel value) {
        // uid is a primitive long and is always bound. Each string field whose Java value is null
        // is stored as SQL NULL.
        stmt.bindLong(1, value.uid);
        if (value.videoName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.videoName);
        }
        if (value.videoPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.videoPath);
        }
        if (value.videoSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.videoSize);
        }
        if (value.videoLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.videoLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.videoId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.videoId);
        }
        final int _tmp;
        // isPinned is stored as 1 or 0, and the readers map any non-zero value back to true.
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.videoUri == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.videoUri);
        }
      }
    };
    this.__deletionAdapterOfVideoModel = new EntityDeletionOrUpdateAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // Rows are deleted by uid alone; the other fields of the given model are ignored.
        return "DELETE FROM `VideoModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfVideoModel = new EntityDeletionOrUpdateAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // Every column, including uid, is rewritten. The WHERE clause takes the tenth parameter;
        // if no row has that uid, nothing changes.
        return "UPDATE OR ABORT `VideoModel` SET `uid` = ?,`video_name` = ?,`video_path` = ?,`video_size` = ?,`video_length` = ?,`video_thumbnail` = ?,`video_id` = ?,`is_pinned` = ?,`video_uri` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoModel value) {
        stmt.bindLong(1, value.uid);
        if (value.videoName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.videoName);
        }
        if (value.videoPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.videoPath);
        }
        if (value.videoSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.videoSize);
        }
        if (value.videoLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.videoLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.videoId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.videoId);
        }
        final int _tmp;
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.videoUri == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.videoUri);
        }
        // The WHERE clause gets the same uid as parameter 1, so the row keeps its key.
        stmt.bindLong(10, value.uid);
      }
    };
  }

  @Override
  public void insertAll(VideoModel... videoModel) {
    // Each write checks first that it is not inside a suspending transaction, then runs inside its
    // own transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given models are inserted in one transaction. If any insert aborts, the exception
      // skips setTransactionSuccessful and the whole batch is rolled back.
      __insertionAdapterOfVideoModel.insert(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally commits only when the transaction was marked successful;
      // otherwise it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VideoModel videoModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting a uid that matches no row is not an error; no row changes.
      __deletionAdapterOfVideoModel.handle(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(VideoModel videoModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfVideoModel.handle(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<VideoModel>> getAll() {
    // SQLite matches table names case-insensitively, so videoModel here is the same table as the
    // `VideoModel` used by the writes.
    final String _sql = "SELECT * FROM videoModel";
    // This query has no bind arguments. The statement is kept for as long as the LiveData lives
    // and is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches the videoModel table, and the callable runs again after each change to
    // it. The false argument means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"videoModel"}, false, new Callable<List<VideoModel>>() {
      @Override
      public List<VideoModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once per run; a missing column throws instead of reading
          // the wrong data.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVideoName = CursorUtil.getColumnIndexOrThrow(_cursor, "video_name");
          final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video_path");
          final int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "video_size");
          final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "video_length");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video_thumbnail");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
          final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "video_uri");
          // Sized to the row count. An empty table gives an empty list, not null.
          final List<VideoModel> _result = new ArrayList<VideoModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoModel _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVideoName;
            _tmpVideoName = _cursor.getString(_cursorIndexOfVideoName);
            final String _tmpVideoPath;
            _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
            final String _tmpVideoSize;
            _tmpVideoSize = _cursor.getString(_cursorIndexOfVideoSize);
            final String _tmpVideoLength;
            _tmpVideoLength = _cursor.getString(_cursorIndexOfVideoLength);
            final String _tmpThumbnailPath;
            _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            final String _tmpVideoId;
            _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
            final String _tmpVideoUri;
            _tmpVideoUri = _cursor.getString(_cursorIndexOfVideoUri);
            // The constructor's argument order differs from the column order: the URI is fourth,
            // after the path. isPinned is not a constructor argument and is set after
            // construction.
            _item = new VideoModel(_tmpUid,_tmpVideoName,_tmpVideoPath,_tmpVideoUri,_tmpVideoSize,_tmpVideoLength,_tmpThumbnailPath,_tmpVideoId);
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            _tmpIsPinned = _tmp != 0;
            _item.isPinned = _tmpIsPinned;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the pooled query once the callable is garbage collected, because the LiveData
        // may run it again at any time until then.
        _statement.release();
      }
    });
  }

  @Override
  public VideoModel getVideo(String uid) {
    final String _sql = "SELECT * FROM videomodel WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, and uid = NULL matches no row, so the method then returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfVideoName = CursorUtil.getColumnIndexOrThrow(_cursor, "video_name");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video_path");
      final int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "video_size");
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "video_length");
      final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video_thumbnail");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "video_uri");
      final VideoModel _result;
      // Only the first row is read. If there is no row, the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final String _tmpVideoName;
        _tmpVideoName = _cursor.getString(_cursorIndexOfVideoName);
        final String _tmpVideoPath;
        _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
        final String _tmpVideoSize;
        _tmpVideoSize = _cursor.getString(_cursorIndexOfVideoSize);
        final String _tmpVideoLength;
        _tmpVideoLength = _cursor.getString(_cursorIndexOfVideoLength);
        final String _tmpThumbnailPath;
        _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
        final String _tmpVideoId;
        _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
        final String _tmpVideoUri;
        _tmpVideoUri = _cursor.getString(_cursorIndexOfVideoUri);
        _result = new VideoModel(_tmpUid,_tmpVideoName,_tmpVideoPath,_tmpVideoUri,_tmpVideoSize,_tmpVideoLength,_tmpThumbnailPath,_tmpVideoId);
        final boolean _tmpIsPinned;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        _tmpIsPinned = _tmp != 0;
        _result.isPinned = _tmpIsPinned;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Unlike in getAll, the statement is released straight after this single use.
      _cursor.close();
      _statement.release();
    }
  }
}
