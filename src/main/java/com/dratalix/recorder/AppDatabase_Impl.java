package com.dratalix.recorder;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dratalix.recorder.ui.audio.AudioDao;
import com.dratalix.recorder.ui.audio.AudioDao_Impl;
import com.dratalix.recorder.ui.screenshots.ScreenshotsDao;
import com.dratalix.recorder.ui.screenshots.ScreenshotsDao_Impl;
import com.dratalix.recorder.ui.videos.VideosDao;
import com.dratalix.recorder.ui.videos.VideosDao_Impl;
import com.dratalix.recorder.ui.voice.VoiceDao;
import com.dratalix.recorder.ui.voice.VoiceDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room finds this class by name (AppDatabase + "_Impl") when the database is built. It creates the
 * four tables and hands out one DAO of each kind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Stored in room_master_table on creation. Opening a file that holds a different hash fails,
  // so any change to the tables below needs a new value and a new database version.
  private static final String IDENTITY_HASH = "5997911969e1f34828ebb16801f0839a";

  private static final String LEGACY_HASH = "2a84b2918084c1af10e36177485cee18";

  private volatile VideosDao _videosDao;

  private volatile ScreenshotsDao _screenshotsDao;

  private volatile AudioDao _audioDao;

  private volatile VoiceDao _voiceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns must match what the *Dao_Impl classes read and write.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_name` TEXT, `video_path` TEXT, `video_size` TEXT, `video_length` TEXT, `video_thumbnail` TEXT, `video_id` TEXT, `is_pinned` INTEGER NOT NULL, `video_uri` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScreenshotModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `screenshot_name` TEXT, `screenshot_path` TEXT, `screenshot_size` TEXT, `screenshot_length` TEXT, `screenshot_thumbnail` TEXT, `screenshot_id` TEXT, `is_pinned` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AudioModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_name` TEXT, `audio_path` TEXT, `color` INTEGER NOT NULL, `is_pinned` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VoiceModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `voice_name` TEXT, `voice_path` TEXT, `voice_size` TEXT, `voice_length` TEXT, `voice_thumbnail` TEXT, `voice_id` TEXT, `color` INTEGER NOT NULL, `is_pinned` INTEGER NOT NULL)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Row 42 is the fixed row that RoomOpenHelper reads the hash from.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[]{42, IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `VideoModel`");
        _db.execSQL("DROP TABLE IF EXISTS `ScreenshotModel`");
        _db.execSQL("DROP TABLE IF EXISTS `AudioModel`");
        _db.execSQL("DROP TABLE IF EXISTS `VoiceModel`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Sets up the change tracking that getAll's LiveData relies on.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Compares each table in the file with the expected columns. Runs after createAllTables
        // too, so these must match the CREATE statements above.
        final HashMap<String, TableInfo.Column> _columnsVideoModel = new HashMap<String, TableInfo.Column>(9);
        _columnsVideoModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_name", new TableInfo.Column("video_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_path", new TableInfo.Column("video_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_size", new TableInfo.Column("video_size", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_length", new TableInfo.Column("video_length", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_thumbnail", new TableInfo.Column("video_thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_id", new TableInfo.Column("video_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("is_pinned", new TableInfo.Column("is_pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoModel.put("video_uri", new TableInfo.Column("video_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoModel = new TableInfo("VideoModel", _columnsVideoModel, _foreignKeysVideoModel, _indicesVideoModel);
        final TableInfo _existingVideoModel = TableInfo.read(_db, "VideoModel");
        if (! _infoVideoModel.equals(_existingVideoModel)) {
          return new RoomOpenHelper.ValidationResult(false, "VideoModel(com.dratalix.recorder.ui.videos.VideoModel).\n"
                  + " Expected:\n" + _infoVideoModel + "\n"
                  + " Found:\n" + _existingVideoModel);
        }
        final HashMap<String, TableInfo.Column> _columnsScreenshotModel = new HashMap<String, TableInfo.Column>(8);
        _columnsScreenshotModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_name", new TableInfo.Column("screenshot_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_path", new TableInfo.Column("screenshot_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_size", new TableInfo.Column("screenshot_size", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_length", new TableInfo.Column("screenshot_length", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_thumbnail", new TableInfo.Column("screenshot_thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("screenshot_id", new TableInfo.Column("screenshot_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreenshotModel.put("is_pinned", new TableInfo.Column("is_pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScreenshotModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScreenshotModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScreenshotModel = new TableInfo("ScreenshotModel", _columnsScreenshotModel, _foreignKeysScreenshotModel, _indicesScreenshotModel);
        final TableInfo _existingScreenshotModel = TableInfo.read(_db, "ScreenshotModel");
        if (! _infoScreenshotModel.equals(_existingScreenshotModel)) {
          return new RoomOpenHelper.ValidationResult(false, "ScreenshotModel(com.dratalix.recorder.ui.screenshots.ScreenshotModel).\n"
                  + " Expected:\n" + _infoScreenshotModel + "\n"
                  + " Found:\n" + _existingScreenshotModel);
        }
        final HashMap<String, TableInfo.Column> _columnsAudioModel = new HashMap<String, TableInfo.Column>(5);
        _columnsAudioModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioModel.put("audio_name", new TableInfo.Column("audio_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioModel.put("audio_path", new TableInfo.Column("audio_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioModel.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioModel.put("is_pinned", new TableInfo.Column("is_pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudioModel = new TableInfo("AudioModel", _columnsAudioModel, _foreignKeysAudioModel, _indicesAudioModel);
        final TableInfo _existingAudioModel = TableInfo.read(_db, "AudioModel");
        if (! _infoAudioModel.equals(_existingAudioModel)) {
          return new RoomOpenHelper.ValidationResult(false, "AudioModel(com.dratalix.recorder.ui.audio.AudioModel).\n"
                  + " Expected:\n" + _infoAudioModel + "\n"
                  + " Found:\n" + _existingAudioModel);
        }
        final HashMap<String, TableInfo.Column> _columnsVoiceModel = new HashMap<String, TableInfo.Column>(9);
        _columnsVoiceModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_name", new TableInfo.Column("voice_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_path", new TableInfo.Column("voice_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_size", new TableInfo.Column("voice_size", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_length", new TableInfo.Column("voice_length", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_thumbnail", new TableInfo.Column("voice_thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("voice_id", new TableInfo.Column("voice_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoiceModel.put("is_pinned", new TableInfo.Column("is_pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoiceModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVoiceModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVoiceModel = new TableInfo("VoiceModel", _columnsVoiceModel, _foreignKeysVoiceModel, _indicesVoiceModel);
        final TableInfo _existingVoiceModel = TableInfo.read(_db, "VoiceModel");
        if (! _infoVoiceModel.equals(_existingVoiceModel)) {
          return new RoomOpenHelper.ValidationResult(false, "VoiceModel(com.dratalix.recorder.ui.voice.VoiceModel).\n"
                  + " Expected:\n" + _infoVoiceModel + "\n"
                  + " Found:\n" + _existingVoiceModel);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, LEGACY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "VideoModel","ScreenshotModel","AudioModel","VoiceModel");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `VideoModel`");
      _db.execSQL("DELETE FROM `ScreenshotModel`");
      _db.execSQL("DELETE FROM `AudioModel`");
      _db.execSQL("DELETE FROM `VoiceModel`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Frees the deleted pages, which VACUUM cannot do inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VideosDao videosDao() {
    // Double-checked so each DAO is built once, on first use.
    if (_videosDao != null) {
      return _videosDao;
    } else {
      synchronized(this) {
        if(_videosDao == null) {
          _videosDao = new VideosDao_Impl(this);
        }
        return _videosDao;
      }
    }
  }

  @Override
  public ScreenshotsDao screenshotsDao() {
    if (_screenshotsDao != null) {
      return _screenshotsDao;
    } else {
      synchronized(this) {
        if(_screenshotsDao == null) {
          _screenshotsDao = new ScreenshotsDao_Impl(this);
        }
        return _screenshotsDao;
      }
    }
  }

  @Override
  public AudioDao audioDao() {
    if (_audioDao != null) {
      return _audioDao;
    } else {
      synchronized(this) {
        if(_audioDao == null) {
          _audioDao = new AudioDao_Impl(this);
        }
        return _audioDao;
      }
    }
  }

  @Override
  public VoiceDao voiceDao() {
    if (_voiceDao != null) {
      return _voiceDao;
    } else {
      synchronized(this) {
        if(_voiceDao == null) {
          _voiceDao = new VoiceDao_Impl(this);
        }
        return _voiceDao;
      }
    }
  }
}
