/*
 * Implements FormDao over a RoomDatabase for the FormEntity table. An insertion adapter writes
 * rows with INSERT OR REPLACE, a shared prepared DELETE empties the table, and two queries return
 * one form's JSON or every row. Every write runs inside a transaction on the database, and
 * deleteAllAndInsert runs the interface's default method inside one outer transaction so its work
 * commits or rolls back as a unit. The read methods acquire a RoomSQLiteQuery, bind its arguments,
 * and close the cursor and release the statement in finally blocks.
 */
package info.obvobex.surveyapp.db;

import android.database.Cursor;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class FormDao_Impl implements FormDao {
  // Database that all statements, transactions and queries go through.
  private final RoomDatabase __db;

  // Builds the insert statement once and binds each FormEntity into it; it is reused for every
  // insert call.
  private final EntityInsertionAdapter<FormEntity> __insertionAdapterOfFormEntity;

  // Prepared DELETE that deleteAllForms acquires and releases around each use so the compiled
  // statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForms;

  public FormDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormEntity = new EntityInsertionAdapter<FormEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes inserting an entity whose id already exists overwrite that row rather
        // than fail.
        return "INSERT OR REPLACE INTO `FormEntity` (`id`,`client`,`title`,`checksum`,`poiIds`,`poiGroupIds`,`formJsonStr`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormEntity value) {
        // The id is bound as a long and never NULL; each of the six string columns binds NULL when
        // its getter returns null, because bindString does not accept null.
        stmt.bindLong(1, value.getId());
        if (value.getClient() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClient());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChecksum());
        }
        if (value.getPoiIds() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPoiIds());
        }
        if (value.getPoiGroupIds() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPoiGroupIds());
        }
        if (value.getFormJsonStr() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFormJsonStr());
        }
      }
    };
    this.__preparedStmtOfDeleteAllForms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FormEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<FormEntity> forms) {
    // The whole list goes in one transaction, so an exception on any row rolls back the rows
    // already written by this call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFormEntity.insert(forms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllAndInsert(final List<FormEntity> forms) {
    // Any transaction begun inside the default method nests in this one, and nothing commits
    // unless setTransactionSuccessful here is reached.
    __db.beginTransaction();
    try {
      FormDao.super.deleteAllAndInsert(forms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllForms() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, so the shared statement is handed
    // back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForms.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllForms.release(_stmt);
    }
  }

  @Override
  public String getFormJson(final long formId) {
    // Returns null both when no row has this id and when the stored JSON is NULL, so a caller
    // cannot tell the two apart.
    final String _sql = "SELECT formJsonStr FROM FormEntity WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FormEntity> all() {
    // Resolves each column index once by name, and getColumnIndexOrThrow throws if a column is
    // missing. Every string column is checked with isNull before reading, and the list is
    // pre-sized to the row count.
    final String _sql = "SELECT * FROM FormEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfClient = CursorUtil.getColumnIndexOrThrow(_cursor, "client");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfPoiIds = CursorUtil.getColumnIndexOrThrow(_cursor, "poiIds");
      final int _cursorIndexOfPoiGroupIds = CursorUtil.getColumnIndexOrThrow(_cursor, "poiGroupIds");
      final int _cursorIndexOfFormJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "formJsonStr");
      final List<FormEntity> _result = new ArrayList<FormEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FormEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpClient;
        if (_cursor.isNull(_cursorIndexOfClient)) {
          _tmpClient = null;
        } else {
          _tmpClient = _cursor.getString(_cursorIndexOfClient);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final String _tmpPoiIds;
        if (_cursor.isNull(_cursorIndexOfPoiIds)) {
          _tmpPoiIds = null;
        } else {
          _tmpPoiIds = _cursor.getString(_cursorIndexOfPoiIds);
        }
        final String _tmpPoiGroupIds;
        if (_cursor.isNull(_cursorIndexOfPoiGroupIds)) {
          _tmpPoiGroupIds = null;
        } else {
          _tmpPoiGroupIds = _cursor.getString(_cursorIndexOfPoiGroupIds);
        }
        final String _tmpFormJsonStr;
        if (_cursor.isNull(_cursorIndexOfFormJsonStr)) {
          _tmpFormJsonStr = null;
        } else {
          _tmpFormJsonStr = _cursor.getString(_cursorIndexOfFormJsonStr);
        }
        _item = new FormEntity(_tmpId,_tmpClient,_tmpTitle,_tmpChecksum,_tmpPoiIds,_tmpPoiGroupIds,_tmpFormJsonStr);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // FormDao needs no type converters, so the list is always empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
