/*
 * Implements AudioDao against a RoomDatabase with prepared SQL for the AudioModel table. Each
 * write method runs its adapter inside a transaction that is ended in a finally block, so a write
 * that throws is rolled back. getAll instead returns LiveData whose query reruns whenever the
 * invalidation tracker sees the audiomodel table change. Inserts and updates bind the same five
 * columns in the same order, with nulls bound as SQL NULL and the pinned flag stored as 1 or 0.
 */
package com.dratalix.recorder.ui.audio;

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

public final class AudioDao_Impl implements AudioDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AudioModel> __insertionAdapterOfAudioModel;

  private final EntityDeletionOrUpdateAdapter<AudioModel> __deletionAdapterOfAudioModel;

  private final EntityDeletionOrUpdateAdapter<AudioModel> __updateAdapterOfAudioModel;

  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioModel = new EntityInsertionAdapter<AudioModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert that breaks a constraint fail its statement and the surrounding
        // transaction, rather than replace the existing row.
        return "INSERT OR ABORT INTO `AudioModel` (`uid`,`audio_name`,`audio_path`,`color`,`is_pinned`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioModel value) {
        // Bind positions are 1-based and follow the column order in the query above.
        stmt.bindLong(1, value.uid);
        if (value.audioName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.audioName);
        }
        if (value.getAudioPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAudioPath());
        }
        stmt.bindLong(4, value.getColor());
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0; getAll reads any nonzero
        // value as true.
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfAudioModel = new EntityDeletionOrUpdateAdapter<AudioModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AudioModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioModel value) {
        // Only the uid is bound, so deletion matches rows by uid alone and ignores the other
        // fields.
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfAudioModel = new EntityDeletionOrUpdateAdapter<AudioModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `AudioModel` SET `uid` = ?,`audio_name` = ?,`audio_path` = ?,`color` = ?,`is_pinned` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioModel value) {
        stmt.bindLong(1, value.uid);
        if (value.audioName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.audioName);
        }
        if (value.getAudioPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAudioPath());
        }
        stmt.bindLong(4, value.getColor());
        final int _tmp;
        _tmp = value.isPinned ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // The sixth placeholder is the WHERE uid, so the row is found by the model's uid, and SET
        // writes that same uid back.
        stmt.bindLong(6, value.uid);
      }
    };
  }

  @Override
  public void insertAll(AudioModel... audios) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAudioModel.insert(audios);
      // endTransaction commits only if this line ran; if insert throws, the finally block ends the
      // transaction without it and the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AudioModel audio) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAudioModel.handle(audio);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AudioModel audioModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAudioModel.handle(audioModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AudioModel>> getAll() {
    final String _sql = "SELECT * FROM audiomodel";
    // Zero arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument says the query is not run inside a transaction; the callable runs again
    // on each change to the listed table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"audiomodel"}, false, new Callable<List<AudioModel>>() {
      @Override
      public List<AudioModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so SELECT * works whatever their order, and a missing
          // column throws.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfAudioName = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_name");
          final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_path");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
          final List<AudioModel> _result = new ArrayList<AudioModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpAudioName;
            _tmpAudioName = _cursor.getString(_cursorIndexOfAudioName);
            String _tmpAudioPath;
            _tmpAudioPath = _cursor.getString(_cursorIndexOfAudioPath);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final AudioModel _item;
            // The constructor takes uid, name, path and color; the pinned flag is set on the field
            // afterwards.
            _item = new AudioModel(_tmpUid,_tmpAudioName,_tmpAudioPath,_tmpColor);
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            _tmpIsPinned = _tmp != 0;
            _item.isPinned = _tmpIsPinned;
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is reused by every refresh, so it goes back to RoomSQLiteQuery's pool only
        // when this callable is garbage collected.
        _statement.release();
      }
    });
  }
}
