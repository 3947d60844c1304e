/*
 * Stores and reads TunnelBean rows in the TunnelBean table through a Room database. The
 * constructor builds four reusable statement helpers once: an insert-or-replace adapter, a delete
 * adapter and an update adapter both keyed on c_id, and a shared statement that empties the table.
 * Each write method runs one of these helpers in its own transaction, which commits only if the
 * call returns normally. The three queries filter by group_name and account, and one also filters
 * by s_id. Each maps every cursor row into a TunnelBean through its 14-argument constructor, in a
 * fixed column order. queryAll gives its query to the invalidation tracker, so the returned
 * LiveData runs it again whenever the table changes, while the Sync variants run once on the
 * calling thread.
 */
package com.brinetra.rds.data.room;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class AxusDao_Impl implements AxusDao {
  /**
   * Database every statement runs against; it also supplies the transaction calls and the
   * invalidation tracker that queryAll relies on.
   */
  private final RoomDatabase db;

  /**
   * Writes a whole TunnelBean with INSERT OR REPLACE. A row that collides on a unique key is
   * removed and the new one is written, instead of the insert failing.
   */
  private final EntityInsertionAdapter<TunnelBean> __insertionAdapterOfTunnelBean;

  /**
   * Deletes by c_id only; every other field of the passed bean is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<TunnelBean> __deletionAdapterOfTunnelBean;

  /**
   * Rewrites all 14 columns of the row whose c_id equals the bean's c_id.
   */
  private final EntityDeletionOrUpdateAdapter<TunnelBean> __updateAdapterOfTunnelBean;

  /**
   * Parameterless statement that removes every row; deleteAll acquires it and hands it back on
   * each call so it can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds each statement helper once, so every later call on this object reuses the same helpers.
   */
  public AxusDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfTunnelBean = new EntityInsertionAdapter<TunnelBean>(__db) {
      @Override
      public String createQuery() {
        // The column list here fixes the meaning of bind indexes 1 to 14 in bind below; the two
        // must change together.
        return "INSERT OR REPLACE INTO `TunnelBean` (`c_id`,`s_id`,`group_name`,`account`,`name`,`server_id`,`server_address`,`client_address`,`ports`,`connect_type`,`encrypted`,`bind_app_pack_name`,`bind_app_name`,`isCover`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelBean value) {
        // A null c_id is bound as SQL NULL rather than skipped, so the index order never shifts.
        if (value.getC_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getC_id());
        }
        // s_id and connect_type are primitives and are always bound as numbers, so this adapter
        // never writes NULL into them.
        stmt.bindLong(2, value.getS_id());
        if (value.getGroup_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroup_name());
        }
        if (value.getAccount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccount());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getServer_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getServer_id());
        }
        if (value.getServer_address() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServer_address());
        }
        if (value.getClient_address() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getClient_address());
        }
        if (value.getPorts() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPorts());
        }
        stmt.bindLong(10, value.getConnect_type());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the queries turn it
        // back by testing for nonzero.
        _tmp = value.getEncrypted() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getBind_app_pack_name() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBind_app_pack_name());
        }
        if (value.getBind_app_name() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBind_app_name());
        }
        final int _tmp_1;
        // isCover uses the same 1/0 encoding as encrypted.
        _tmp_1 = value.isCover() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
      }
    };
    this.__deletionAdapterOfTunnelBean = new EntityDeletionOrUpdateAdapter<TunnelBean>(__db) {
      @Override
      public String createQuery() {
        // Only the key column is matched, so two beans with the same c_id delete the same row.
        return "DELETE FROM `TunnelBean` WHERE `c_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelBean value) {
        // With a null c_id the WHERE clause becomes c_id = NULL, which is never true in SQL, so
        // nothing is deleted.
        if (value.getC_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getC_id());
        }
      }
    };
    this.__updateAdapterOfTunnelBean = new EntityDeletionOrUpdateAdapter<TunnelBean>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops this statement with an error on a constraint violation instead of
        // replacing or ignoring rows.
        return "UPDATE OR ABORT `TunnelBean` SET `c_id` = ?,`s_id` = ?,`group_name` = ?,`account` = ?,`name` = ?,`server_id` = ?,`server_address` = ?,`client_address` = ?,`ports` = ?,`connect_type` = ?,`encrypted` = ?,`bind_app_pack_name` = ?,`bind_app_name` = ?,`isCover` = ? WHERE `c_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelBean value) {
        // Indexes 1 to 14 fill the SET list in the same order as the insert adapter; index 15
        // feeds the WHERE clause.
        if (value.getC_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getC_id());
        }
        stmt.bindLong(2, value.getS_id());
        if (value.getGroup_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroup_name());
        }
        if (value.getAccount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccount());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getServer_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getServer_id());
        }
        if (value.getServer_address() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServer_address());
        }
        if (value.getClient_address() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getClient_address());
        }
        if (value.getPorts() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPorts());
        }
        stmt.bindLong(10, value.getConnect_type());
        final int _tmp;
        _tmp = value.getEncrypted() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getBind_app_pack_name() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBind_app_pack_name());
        }
        if (value.getBind_app_name() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBind_app_name());
        }
        final int _tmp_1;
        _tmp_1 = value.isCover() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        // c_id is bound a second time for the WHERE clause, so SET writes the key back to its own
        // value. A null c_id matches no row and the update changes nothing.
        if (value.getC_id() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getC_id());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TunnelBean";
        return _query;
      }
    };
  }

  @Override
  public void replaceAll(final List<? extends TunnelBean> list) {
    // Room check that fails when this blocking call is made inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All rows are inserted inside one transaction. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls every row back; an empty list
      // commits with no change.
      __insertionAdapterOfTunnelBean.insert(list);
      db.setTransactionSuccessful();
    } finally {
      // Runs on every path so the transaction is always closed; it commits only when the
      // transaction was marked successful.
      db.endTransaction();
    }
  }

  @Override
  public void replace(final TunnelBean list) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Same single-transaction pattern as replaceAll, applied to one bean.
      __insertionAdapterOfTunnelBean.insert(list);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final TunnelBean list) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Runs the DELETE once for this bean's c_id; a c_id that matches no row raises no error.
      __deletionAdapterOfTunnelBean.handle(list);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final TunnelBean list) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // A constraint violation throws out of the UPDATE OR ABORT. That skips the success mark, so
      // endTransaction rolls the change back.
      __updateAdapterOfTunnelBean.handle(list);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TunnelBean> list) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Runs the update once per bean in list order; one failure rolls back every earlier update
      // made in this call.
      __updateAdapterOfTunnelBean.handleMultiple(list);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      // Removes every row regardless of group or account; the row count it returns is discarded.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TunnelBean>> queryAll(final String currentGroupName, final String account) {
    // SQLite's == is plain equality, and comparing with NULL yields NULL. A null group name or
    // account therefore matches no rows, and the list comes back empty.
    final String _sql = "SELECT * FROM TunnelBean WHERE group_name == ? AND account == ?";
    // The 2 is the number of placeholders this query object must hold.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (currentGroupName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currentGroupName);
    }
    _argIndex = 2;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    // The invalidation tracker wraps the callable in a LiveData that watches TunnelBean. After
    // each write to that table the callable runs again and delivers a fresh list. The false means
    // the query is not run inside a transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"TunnelBean"}, false, new Callable<List<TunnelBean>>() {
      @Override
      public List<TunnelBean> call() throws Exception {
        // Runs the already-bound statement on each pass; false skips copying the cursor and null
        // supplies no cancellation signal.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name on every run and throw when a column is missing,
          // so a dropped column fails here instead of reading the wrong field.
          final int _cursorIndexOfCId = CursorUtil.getColumnIndexOrThrow(_cursor, "c_id");
          final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfServerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "server_address");
          final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "client_address");
          final int _cursorIndexOfPorts = CursorUtil.getColumnIndexOrThrow(_cursor, "ports");
          final int _cursorIndexOfConnectType = CursorUtil.getColumnIndexOrThrow(_cursor, "connect_type");
          final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
          final int _cursorIndexOfBindAppPackName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_pack_name");
          final int _cursorIndexOfBindAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_name");
          final int _cursorIndexOfIsCover = CursorUtil.getColumnIndexOrThrow(_cursor, "isCover");
          // getCount sizes the list up front; the loop adds exactly one bean per row.
          final List<TunnelBean> _result = new ArrayList<TunnelBean>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TunnelBean _item;
            final Integer _tmpC_id;
            // c_id is nullable, so NULL is checked first; getInt alone could not tell NULL apart
            // from 0.
            if (_cursor.isNull(_cursorIndexOfCId)) {
              _tmpC_id = null;
            } else {
              _tmpC_id = _cursor.getInt(_cursorIndexOfCId);
            }
            final long _tmpS_id;
            // s_id is read straight into a primitive long with no null check.
            _tmpS_id = _cursor.getLong(_cursorIndexOfSId);
            final String _tmpGroup_name;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroup_name = null;
            } else {
              _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpAccount;
            if (_cursor.isNull(_cursorIndexOfAccount)) {
              _tmpAccount = null;
            } else {
              _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpServer_id;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServer_id = null;
            } else {
              _tmpServer_id = _cursor.getString(_cursorIndexOfServerId);
            }
            final String _tmpServer_address;
            if (_cursor.isNull(_cursorIndexOfServerAddress)) {
              _tmpServer_address = null;
            } else {
              _tmpServer_address = _cursor.getString(_cursorIndexOfServerAddress);
            }
            final String _tmpClient_address;
            if (_cursor.isNull(_cursorIndexOfClientAddress)) {
              _tmpClient_address = null;
            } else {
              _tmpClient_address = _cursor.getString(_cursorIndexOfClientAddress);
            }
            final String _tmpPorts;
            if (_cursor.isNull(_cursorIndexOfPorts)) {
              _tmpPorts = null;
            } else {
              _tmpPorts = _cursor.getString(_cursorIndexOfPorts);
            }
            final int _tmpConnect_type;
            // connect_type is read straight into a primitive int with no null check.
            _tmpConnect_type = _cursor.getInt(_cursorIndexOfConnectType);
            final boolean _tmpEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
            // Any nonzero value reads as true: a stored 1 gives true and 0 gives false.
            _tmpEncrypted = _tmp != 0;
            final String _tmpBind_app_pack_name;
            if (_cursor.isNull(_cursorIndexOfBindAppPackName)) {
              _tmpBind_app_pack_name = null;
            } else {
              _tmpBind_app_pack_name = _cursor.getString(_cursorIndexOfBindAppPackName);
            }
            final String _tmpBind_app_name;
            if (_cursor.isNull(_cursorIndexOfBindAppName)) {
              _tmpBind_app_name = null;
            } else {
              _tmpBind_app_name = _cursor.getString(_cursorIndexOfBindAppName);
            }
            final boolean _tmpIsCover;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsCover);
            _tmpIsCover = _tmp_1 != 0;
            // Arguments follow the table's column order; swapping two string arguments would
            // compile and silently mix up those fields.
            _item = new TunnelBean(_tmpC_id,_tmpS_id,_tmpGroup_name,_tmpAccount,_tmpName,_tmpServer_id,_tmpServer_address,_tmpClient_address,_tmpPorts,_tmpConnect_type,_tmpEncrypted,_tmpBind_app_pack_name,_tmpBind_app_name,_tmpIsCover);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each run, but the statement stays bound for the next run
          // triggered by a table change.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is garbage-collected, because the
        // LiveData may run it any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public List<TunnelBean> queryAllSync(final String currentGroupName, final String account) {
    // Same filter and row mapping as queryAll, run once on the calling thread and returning a
    // plain list.
    final String _sql = "SELECT * FROM TunnelBean WHERE group_name == ? AND account == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (currentGroupName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currentGroupName);
    }
    _argIndex = 2;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    // Checked after binding and before the database is touched.
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfCId = CursorUtil.getColumnIndexOrThrow(_cursor, "c_id");
      final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfServerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "server_address");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "client_address");
      final int _cursorIndexOfPorts = CursorUtil.getColumnIndexOrThrow(_cursor, "ports");
      final int _cursorIndexOfConnectType = CursorUtil.getColumnIndexOrThrow(_cursor, "connect_type");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfBindAppPackName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_pack_name");
      final int _cursorIndexOfBindAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_name");
      final int _cursorIndexOfIsCover = CursorUtil.getColumnIndexOrThrow(_cursor, "isCover");
      // Row mapping is identical to queryAll; a change to TunnelBean's columns has to be matched
      // in all three query bodies.
      final List<TunnelBean> _result = new ArrayList<TunnelBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TunnelBean _item;
        final Integer _tmpC_id;
        if (_cursor.isNull(_cursorIndexOfCId)) {
          _tmpC_id = null;
        } else {
          _tmpC_id = _cursor.getInt(_cursorIndexOfCId);
        }
        final long _tmpS_id;
        _tmpS_id = _cursor.getLong(_cursorIndexOfSId);
        final String _tmpGroup_name;
        if (_cursor.isNull(_cursorIndexOfGroupName)) {
          _tmpGroup_name = null;
        } else {
          _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
        }
        final String _tmpAccount;
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _tmpAccount = null;
        } else {
          _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpServer_id;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServer_id = null;
        } else {
          _tmpServer_id = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpServer_address;
        if (_cursor.isNull(_cursorIndexOfServerAddress)) {
          _tmpServer_address = null;
        } else {
          _tmpServer_address = _cursor.getString(_cursorIndexOfServerAddress);
        }
        final String _tmpClient_address;
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _tmpClient_address = null;
        } else {
          _tmpClient_address = _cursor.getString(_cursorIndexOfClientAddress);
        }
        final String _tmpPorts;
        if (_cursor.isNull(_cursorIndexOfPorts)) {
          _tmpPorts = null;
        } else {
          _tmpPorts = _cursor.getString(_cursorIndexOfPorts);
        }
        final int _tmpConnect_type;
        _tmpConnect_type = _cursor.getInt(_cursorIndexOfConnectType);
        final boolean _tmpEncrypted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _tmpEncrypted = _tmp != 0;
        final String _tmpBind_app_pack_name;
        if (_cursor.isNull(_cursorIndexOfBindAppPackName)) {
          _tmpBind_app_pack_name = null;
        } else {
          _tmpBind_app_pack_name = _cursor.getString(_cursorIndexOfBindAppPackName);
        }
        final String _tmpBind_app_name;
        if (_cursor.isNull(_cursorIndexOfBindAppName)) {
          _tmpBind_app_name = null;
        } else {
          _tmpBind_app_name = _cursor.getString(_cursorIndexOfBindAppName);
        }
        final boolean _tmpIsCover;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsCover);
        _tmpIsCover = _tmp_1 != 0;
        _item = new TunnelBean(_tmpC_id,_tmpS_id,_tmpGroup_name,_tmpAccount,_tmpName,_tmpServer_id,_tmpServer_address,_tmpClient_address,_tmpPorts,_tmpConnect_type,_tmpEncrypted,_tmpBind_app_pack_name,_tmpBind_app_name,_tmpIsCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after the single run, unlike the LiveData query, which keeps its statement
      // for reruns.
      _statement.release();
    }
  }

  @Override
  public List<TunnelBean> queryByServerIdSync(final long s_id, final String currentGroupName,
      final String account) {
    // Adds an s_id filter to the queryAllSync filter; the three placeholders are bound in the
    // order s_id, group name, account.
    final String _sql = "SELECT * FROM TunnelBean WHERE s_id == ? AND group_name == ? AND account == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // s_id is a primitive long and is always bound, so, unlike the two strings, it cannot turn the
    // match into a NULL comparison.
    _statement.bindLong(_argIndex, s_id);
    _argIndex = 2;
    if (currentGroupName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currentGroupName);
    }
    _argIndex = 3;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfCId = CursorUtil.getColumnIndexOrThrow(_cursor, "c_id");
      final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfServerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "server_address");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "client_address");
      final int _cursorIndexOfPorts = CursorUtil.getColumnIndexOrThrow(_cursor, "ports");
      final int _cursorIndexOfConnectType = CursorUtil.getColumnIndexOrThrow(_cursor, "connect_type");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfBindAppPackName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_pack_name");
      final int _cursorIndexOfBindAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_app_name");
      final int _cursorIndexOfIsCover = CursorUtil.getColumnIndexOrThrow(_cursor, "isCover");
      // An s_id with no rows under this group and account yields an empty list, not null.
      final List<TunnelBean> _result = new ArrayList<TunnelBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TunnelBean _item;
        final Integer _tmpC_id;
        if (_cursor.isNull(_cursorIndexOfCId)) {
          _tmpC_id = null;
        } else {
          _tmpC_id = _cursor.getInt(_cursorIndexOfCId);
        }
        final long _tmpS_id;
        _tmpS_id = _cursor.getLong(_cursorIndexOfSId);
        final String _tmpGroup_name;
        if (_cursor.isNull(_cursorIndexOfGroupName)) {
          _tmpGroup_name = null;
        } else {
          _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
        }
        final String _tmpAccount;
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _tmpAccount = null;
        } else {
          _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpServer_id;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServer_id = null;
        } else {
          _tmpServer_id = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpServer_address;
        if (_cursor.isNull(_cursorIndexOfServerAddress)) {
          _tmpServer_address = null;
        } else {
          _tmpServer_address = _cursor.getString(_cursorIndexOfServerAddress);
        }
        final String _tmpClient_address;
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _tmpClient_address = null;
        } else {
          _tmpClient_address = _cursor.getString(_cursorIndexOfClientAddress);
        }
        final String _tmpPorts;
        if (_cursor.isNull(_cursorIndexOfPorts)) {
          _tmpPorts = null;
        } else {
          _tmpPorts = _cursor.getString(_cursorIndexOfPorts);
        }
        final int _tmpConnect_type;
        _tmpConnect_type = _cursor.getInt(_cursorIndexOfConnectType);
        final boolean _tmpEncrypted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _tmpEncrypted = _tmp != 0;
        final String _tmpBind_app_pack_name;
        if (_cursor.isNull(_cursorIndexOfBindAppPackName)) {
          _tmpBind_app_pack_name = null;
        } else {
          _tmpBind_app_pack_name = _cursor.getString(_cursorIndexOfBindAppPackName);
        }
        final String _tmpBind_app_name;
        if (_cursor.isNull(_cursorIndexOfBindAppName)) {
          _tmpBind_app_name = null;
        } else {
          _tmpBind_app_name = _cursor.getString(_cursorIndexOfBindAppName);
        }
        final boolean _tmpIsCover;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsCover);
        _tmpIsCover = _tmp_1 != 0;
        _item = new TunnelBean(_tmpC_id,_tmpS_id,_tmpGroup_name,_tmpAccount,_tmpName,_tmpServer_id,_tmpServer_address,_tmpClient_address,_tmpPorts,_tmpConnect_type,_tmpEncrypted,_tmpBind_app_pack_name,_tmpBind_app_name,_tmpIsCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Cursor and statement are both freed even when mapping a row throws.
      _statement.release();
    }
  }

  /**
   * Lists the type converters this DAO depends on; none are needed because every column is a
   * string, number or 1/0 boolean handled directly above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
