/*
 * Implements VoiceDao on top of a RoomDatabase by turning each VoiceModel into bound SQLite
 * statements and each cursor row back into a VoiceModel. The constructor builds three statement
 * adapters, for insert, delete and update, and all three share the one database handle. Each write
 * method runs its adapter inside its own transaction. getAll does not query at once; it hands a
 * Callable to the invalidation tracker, which reruns it whenever the voicemodel table changes and
 * publishes the list through LiveData. The column order in the insert and update SQL must match
 * the bind indexes, and the column names must match the entity's ColumnInfo names.
 */
package com.dratalix.recorder.ui.voice;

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

public final class VoiceDao_Impl implements VoiceDao {
  /**
   * Database that every adapter and query goes through; it also supplies the transactions and the
   * invalidation tracker.
   */
  private final RoomDatabase __db;

  /**
   * Each adapter supplies its SQL from createQuery and fills the placeholders for one entity at a
   * time in bind.
   */
  private final EntityInsertionAdapter<VoiceModel> __insertionAdapterOfVoiceModel;

  private final EntityDeletionOrUpdateAdapter<VoiceModel> __deletionAdapterOfVoiceModel;

  private final EntityDeletionOrUpdateAdapter<VoiceModel> __updateAdapterOfVoiceModel;

  public VoiceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVoiceModel = new EntityInsertionAdapter<VoiceModel>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 9 follow this column list. OR ABORT makes a row whose uid already
        // exists fail with a constraint error, which in insertAll rolls back the whole batch.
        return "INSERT OR ABORT INTO `VoiceModel` (`uid`,`voice_name`,`voice_path`,`voice_size`,`voice_length`,`voice_thumbnail`,`voice_id`,`color`,`is_pinned`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceModel value) {
        stmt.bindLong(1, value.uid);
        // Each String field is bound as SQL NULL when null and as text otherwise; uid and color
        // are primitives and are bound directly.
        if (value.voiceName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.voiceName);
        }
        if (value.voicePath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.voicePath);
        }
        if (value.voiceSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.voiceSize);
        }
        if (value.voiceLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.voiceLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.voiceId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.voiceId);
        }
        stmt.bindLong(8, value.color);
        final int _tmp;
        // SQLite has no boolean type, so is_pinned is stored as 1 for pinned and 0 otherwise;
        // getAll reads any nonzero value back as true.
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(9, _tmp);
      }
    };
    this.__deletionAdapterOfVoiceModel = new EntityDeletionOrUpdateAdapter<VoiceModel>(__db) {
      @Override
      public String createQuery() {
        // Only uid identifies the row, so the other fields of the passed model need not match what
        // is stored.
        return "DELETE FROM `VoiceModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfVoiceModel = new EntityDeletionOrUpdateAdapter<VoiceModel>(__db) {
      @Override
      public String createQuery() {
        // Ten placeholders: nine for the new column values and a tenth for the WHERE clause.
        return "UPDATE OR ABORT `VoiceModel` SET `uid` = ?,`voice_name` = ?,`voice_path` = ?,`voice_size` = ?,`voice_length` = ?,`voice_thumbnail` = ?,`voice_id` = ?,`color` = ?,`is_pinned` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceModel value) {
        stmt.bindLong(1, value.uid);
        if (value.voiceName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.voiceName);
        }
        if (value.voicePath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.voicePath);
        }
        if (value.voiceSize == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.voiceSize);
        }
        if (value.voiceLength == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.voiceLength);
        }
        if (value.thumbnailPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumbnailPath);
        }
        if (value.voiceId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.voiceId);
        }
        stmt.bindLong(8, value.color);
        final int _tmp;
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // The key comes from the same uid field bound at index 1. An update therefore rewrites
        // every other column of the row with that uid but never changes the uid itself, and a uid
        // with no row updates nothing.
        stmt.bindLong(10, value.uid);
      }
    };
  }

  @Override
  public void insertAll(VoiceModel... voices) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if every insert succeeded. Otherwise endTransaction
    // in finally rolls back, so one failing voice leaves none of the batch stored. An empty
    // varargs array commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVoiceModel.insert(voices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VoiceModel voice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds this one model and runs the delete; a model whose uid matches no row deletes
      // nothing and raises no error.
      __deletionAdapterOfVoiceModel.handle(voice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(VoiceModel voiceModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A failure here skips setTransactionSuccessful, so endTransaction rolls the update back.
      __updateAdapterOfVoiceModel.handle(voiceModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<VoiceModel>> getAll() {
    final String _sql = "SELECT * FROM voicemodel";
    // The query takes no arguments, hence zero bind slots. The same statement is reused on every
    // rerun of the Callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells the tracker which table to watch, and false means the Callable
    // runs outside a transaction. Room runs it off the main thread when the LiveData becomes
    // active and again after each change to voicemodel.
    return __db.getInvalidationTracker().createLiveData(new String[]{"voicemodel"}, false, new Callable<List<VoiceModel>>() {
      @Override
      public List<VoiceModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, so a missing column throws here
          // before any row is read.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVoiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_name");
          final int _cursorIndexOfVoicePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_path");
          final int _cursorIndexOfVoiceSize = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_size");
          final int _cursorIndexOfVoiceLength = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_length");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_thumbnail");
          final int _cursorIndexOfVoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_id");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
          // Presizes the list to the row count; an empty table yields an empty list, not null.
          final List<VoiceModel> _result = new ArrayList<VoiceModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VoiceModel _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVoiceName;
            _tmpVoiceName = _cursor.getString(_cursorIndexOfVoiceName);
            final String _tmpVoicePath;
            _tmpVoicePath = _cursor.getString(_cursorIndexOfVoicePath);
            final String _tmpVoiceSize;
            _tmpVoiceSize = _cursor.getString(_cursorIndexOfVoiceSize);
            final String _tmpVoiceLength;
            _tmpVoiceLength = _cursor.getString(_cursorIndexOfVoiceLength);
            final String _tmpThumbnailPath;
            _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            final String _tmpVoiceId;
            _tmpVoiceId = _cursor.getString(_cursorIndexOfVoiceId);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            // The constructor takes no pinned flag, so isPinned is filled in from the is_pinned
            // column right after.
            _item = new VoiceModel(_tmpUid,_tmpVoiceName,_tmpVoicePath,_tmpVoiceSize,_tmpVoiceLength,_tmpThumbnailPath,_tmpVoiceId,_tmpColor);
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            _tmpIsPinned = _tmp != 0;
            _item.isPinned = _tmpIsPinned;
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to Room's pool only when this Callable is garbage-collected,
        // since every rerun needs it.
        _statement.release();
      }
    });
  }
}
