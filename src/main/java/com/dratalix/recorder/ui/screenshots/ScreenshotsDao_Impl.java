/*
 * Maps ScreenshotModel objects to SQL over one shared RoomDatabase. The constructor builds three
 * statement adapters, one each for insert, delete and update; each pairs an SQL string with a bind
 * method that copies fields into numbered placeholders. The write methods run their adapter inside
 * a transaction and commit only if it returns normally. getAll wraps a SELECT in a Callable whose
 * rows become new ScreenshotModel objects each time the LiveData refreshes.
 */
package com.dratalix.recorder.ui.screenshots;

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

/**
 * Implements ScreenshotsDao on top of a RoomDatabase. Each write call runs in its own transaction.
 */
public final class ScreenshotsDao_Impl implements ScreenshotsDao {
  /**
   * Shared by all three adapters, the write methods and the getAll callable; the adapters prepare
   * their statements against it.
   */
  private final RoomDatabase __db;

  /**
   * Created once and reused by every insertAll call, so the INSERT text is compiled once rather
   * than per call.
   */
  private final EntityInsertionAdapter<ScreenshotModel> __insertionAdapterOfScreenshotModel;

  private final EntityDeletionOrUpdateAdapter<ScreenshotModel> __deletionAdapterOfScreenshotModel;

  /**
   * The update adapter has the same type as the deletion adapter; only its SQL and bind differ.
   */
  private final EntityDeletionOrUpdateAdapter<ScreenshotModel> __updateAdapterOfScreenshotModel;

  public ScreenshotsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScreenshotModel = new EntityInsertionAdapter<ScreenshotModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a uid that already exists makes the statement fail, and insertAll's
        // transaction then keeps none of the batch.
        return "INSERT OR ABORT INTO `ScreenshotModel` (`uid`,`screenshot_name`,`screenshot_path`,`screenshot_size`,`screenshot_length`,`screenshot_thumbnail`,`screenshot_id`,`is_pinned`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenshotModel value) {
        // Placeholders are numbered from 1 and follow the column order in createQuery. Null
        // strings are bound as SQL NULL.
        stmt.bindLong(1, value.uid);
        if (value.screenshotName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.screenshotName);
        }
        if (value.screenshotPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.screenshotPath);
        }
        if (value.screenshotSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.screenshotSize);
        }
        if (value.screenshotLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.screenshotLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.screenshotId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.screenshotId);
        }
        final int _tmp;
        // Pinned is stored as 1 and unpinned as 0.
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__deletionAdapterOfScreenshotModel = new EntityDeletionOrUpdateAdapter<ScreenshotModel>(__db) {
      @Override
      public String createQuery() {
        // Matches on the primary key only. A uid with no row deletes nothing.
        return "DELETE FROM `ScreenshotModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenshotModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfScreenshotModel = new EntityDeletionOrUpdateAdapter<ScreenshotModel>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose uid matches. Placeholder 9 binds the uid again
        // for the WHERE clause.
        return "UPDATE OR ABORT `ScreenshotModel` SET `uid` = ?,`screenshot_name` = ?,`screenshot_path` = ?,`screenshot_size` = ?,`screenshot_length` = ?,`screenshot_thumbnail` = ?,`screenshot_id` = ?,`is_pinned` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenshotModel value) {
        // Placeholders 1 to 8 are bound exactly as in the insert adapter, in the same column
        // order.
        stmt.bindLong(1, value.uid);
        if (value.screenshotName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.screenshotName);
        }
        if (value.screenshotPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.screenshotPath);
        }
        if (value.screenshotSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.screenshotSize);
        }
        if (value.screenshotLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.screenshotLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.screenshotId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.screenshotId);
        }
        final int _tmp;
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.uid);
      }
    };
  }

  @Override
  public void insertAll(ScreenshotModel... screenshots) {
    // Checks that the call is not inside a suspending transaction; if the check throws, no
    // transaction has begun and nothing is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Executes the prepared INSERT once per element, in array order; an empty array inserts
      // nothing and commits an empty transaction.
      __insertionAdapterOfScreenshotModel.insert(screenshots);
      // Reached only if every element was inserted; an exception from any row skips this line, so
      // the whole batch is discarded.
      __db.setTransactionSuccessful();
    } finally {
      // Without setTransactionSuccessful, for example after a constraint error, this rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ScreenshotModel screenshot) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count that handle returns is ignored, so the caller cannot tell whether a row was
      // actually removed.
      __deletionAdapterOfScreenshotModel.handle(screenshot);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ScreenshotModel screenshotModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A uid that matches no row updates nothing and still commits; an OR ABORT failure throws,
      // skipping the commit line, so the update is rolled back.
      __updateAdapterOfScreenshotModel.handle(screenshotModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<ScreenshotModel>> getAll() {
    final String _sql = "SELECT * FROM screenshotmodel";
    // Takes a statement with 0 bound arguments from Room's pool; it is kept for the callable's
    // lifetime so every refresh can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs the query again whenever a write marks the screenshotmodel table as changed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"screenshotmodel"}, false, new Callable<List<ScreenshotModel>>() {
      @Override
      public List<ScreenshotModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, and the lookup throws if one is missing.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfScreenshotName = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_name");
          final int _cursorIndexOfScreenshotPath = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_path");
          final int _cursorIndexOfScreenshotSize = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_size");
          final int _cursorIndexOfScreenshotLength = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_length");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_thumbnail");
          final int _cursorIndexOfScreenshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshot_id");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
          // Sized to the row count so the list does not grow while the rows are copied in.
          final List<ScreenshotModel> _result = new ArrayList<ScreenshotModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ScreenshotModel _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpScreenshotName;
            _tmpScreenshotName = _cursor.getString(_cursorIndexOfScreenshotName);
            final String _tmpScreenshotPath;
            _tmpScreenshotPath = _cursor.getString(_cursorIndexOfScreenshotPath);
            final String _tmpScreenshotSize;
            _tmpScreenshotSize = _cursor.getString(_cursorIndexOfScreenshotSize);
            final String _tmpScreenshotLength;
            _tmpScreenshotLength = _cursor.getString(_cursorIndexOfScreenshotLength);
            final String _tmpThumbnailPath;
            _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            final String _tmpScreenshotId;
            _tmpScreenshotId = _cursor.getString(_cursorIndexOfScreenshotId);
            // The constructor has no pinned parameter, so is_pinned is read separately below and
            // assigned to the public field.
            _item = new ScreenshotModel(_tmpUid,_tmpScreenshotName,_tmpScreenshotPath,_tmpScreenshotSize,_tmpScreenshotLength,_tmpThumbnailPath,_tmpScreenshotId);
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            // Any nonzero stored value reads as pinned: 1 gives true, 0 gives false.
            _tmpIsPinned = _tmp != 0;
            _item.isPinned = _tmpIsPinned;
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed even when a column lookup or a row conversion throws; the statement itself is
          // not released here, so later refreshes can run it again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The LiveData may run the query many times, so the statement is released only when this
        // callable is garbage-collected.
        _statement.release();
      }
    });
  }
}
