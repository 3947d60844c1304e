/*
 * The Room database class for the tunnel list. While Room builds the database it calls
 * createOpenHelper and createInvalidationTracker; the open helper's delegate creates, validates
 * and opens the TunnelBean table, and axusDao hands out the one DAO. On open, the delegate stores
 * the connection in mDatabase and installs the tracker's triggers before any builder callback
 * runs. The schema is written twice, as the CREATE statement and as the expected TableInfo in
 * onValidateSchema, and the two must agree column for column, or opening fails with the
 * Expected/Found message.
 */
package com.brinetra.rds.data.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room.databaseBuilder finds this class by name (AxusDb + "_Impl"). It holds the schema of the
 * one table, TunnelBean, whose columns are exactly those AxusDao_Impl binds and reads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AxusDb_Impl extends AxusDb {
  // Written once by axusDao; volatile, so a thread that reads it as non-null also sees the fully
  // built DAO.
  private volatile AxusDao _axusDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Kotlin String fields are non-null, so their columns are NOT NULL; c_id is the nullable Int
    // that SQLite fills in when a row is inserted with a null id.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each column here must match its Column entry in onValidateSchema in name, type and NOT
        // NULL flag, with c_id as the only primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TunnelBean` (`c_id` INTEGER PRIMARY KEY AUTOINCREMENT, `s_id` INTEGER NOT NULL, `group_name` TEXT NOT NULL, `account` TEXT NOT NULL, `name` TEXT NOT NULL, `server_id` TEXT NOT NULL, `server_address` TEXT NOT NULL, `client_address` TEXT NOT NULL, `ports` TEXT NOT NULL, `connect_type` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `bind_app_pack_name` TEXT NOT NULL, `bind_app_name` TEXT NOT NULL, `isCover` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that RoomOpenHelper reads back on later opens; it must equal
        // the string passed after the delegate below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'axus_tunnel_bean_v1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used by fallbackToDestructiveMigration: the table is dropped and created anew.
        _db.execSQL("DROP TABLE IF EXISTS `TunnelBean`");
        // mCallbacks is null when no callback was added to the builder, so each callback loop
        // checks it first.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the callbacks added with addCallback, such as AxusDb's "创建数据库成功" log.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the tracker and the callbacks run, so both can reach the database through
        // this instance.
        mDatabase = _db;
        // Installs the triggers that let LiveData queries see changes to TunnelBean.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step and removes Room's FTS content sync triggers; the single
        // plain table here makes none of its own.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 14, one slot for each column put below.
        final HashMap<String, TableInfo.Column> _columnsTunnelBean = new HashMap<String, TableInfo.Column>(14);
        // The arguments are the name, the declared type, the NOT NULL flag, the primary-key
        // position (1 for c_id, 0 for every other column) and the default value. c_id's false
        // matches its missing NOT NULL.
        _columnsTunnelBean.put("c_id", new TableInfo.Column("c_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("s_id", new TableInfo.Column("s_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("group_name", new TableInfo.Column("group_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("account", new TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("server_address", new TableInfo.Column("server_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("client_address", new TableInfo.Column("client_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("ports", new TableInfo.Column("ports", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("connect_type", new TableInfo.Column("connect_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("bind_app_pack_name", new TableInfo.Column("bind_app_pack_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("bind_app_name", new TableInfo.Column("bind_app_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnelBean.put("isCover", new TableInfo.Column("isCover", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTunnelBean = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTunnelBean = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTunnelBean = new TableInfo("TunnelBean", _columnsTunnelBean, _foreignKeysTunnelBean, _indicesTunnelBean);
        // Reads the table as SQLite reports it. TableInfo.equals then compares the columns,
        // foreign keys and indices with the expected ones.
        final TableInfo _existingTunnelBean = TableInfo.read(_db, "TunnelBean");
        // For example, a column added to the Column map but not to the CREATE statement makes this
        // check fail, and the open is refused with both descriptions in the message.
        if (! _infoTunnelBean.equals(_existingTunnelBean)) {
          return new RoomOpenHelper.ValidationResult(false, "TunnelBean(com.brinetra.rds.data.room.TunnelBean).\n"
                  + " Expected:\n" + _infoTunnelBean + "\n"
                  + " Found:\n" + _existingTunnelBean);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "axus_tunnel_bean_v1", "axus_tunnel_bean_v1");
    // The helper opens the file named in the builder's configuration and sends its create, upgrade
    // and open events to the RoomOpenHelper above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker can report changes only for the tables named here, and TunnelBean is the only
    // one.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TunnelBean");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the DELETE and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so a failure rolls it back; endTransaction sits in
      // finally, so the transaction is closed on every path.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TunnelBean`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction has ended: the checkpoint writes the log back into the main
      // file, so VACUUM can reclaim the freed pages.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When the caller already holds an outer one, it is
      // skipped, and the delete commits only with that outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO to the converter classes it needs, so Room can check at build time that they
    // were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AxusDao.class, AxusDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // With no auto-migrations, both the spec set and the migration list below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public AxusDao axusDao() {
    // Built once, on first use; the double check keeps two threads from making two DAOs.
    if (_axusDao != null) {
      return _axusDao;
    } else {
      synchronized(this) {
        if(_axusDao == null) {
          _axusDao = new AxusDao_Impl(this);
        }
        return _axusDao;
      }
    }
  }
}
