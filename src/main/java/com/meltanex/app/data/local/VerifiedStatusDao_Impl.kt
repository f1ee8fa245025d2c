/*
 * Implements VerifiedStatusDao against a RoomDatabase with hand-bound SQL. Both write methods
 * share one insert adapter, whose INSERT OR REPLACE statement binds the four entity fields in
 * column order, and each write runs in a write transaction. The read side builds a Flow that
 * reruns the owner-filtered SELECT whenever verified_statuses changes, mapping each row back to an
 * entity.
 */
package com.meltanex.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class VerifiedStatusDao_Impl(
  __db: RoomDatabase,
) : VerifiedStatusDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVerifiedStatusEntity: EntityInsertAdapter<VerifiedStatusEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVerifiedStatusEntity = object : EntityInsertAdapter<VerifiedStatusEntity>() {
      // OR REPLACE removes the row with the same (ownerNickname, entityKey) key before inserting,
      // which is what makes both insert methods upserts.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `verified_statuses` (`ownerNickname`,`entityKey`,`isVerified`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VerifiedStatusEntity) {
        statement.bindText(1, entity.ownerNickname)
        statement.bindText(2, entity.entityKey)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The reader maps any
        // nonzero value back to true.
        val _tmp: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsertVerifiedStatus(status: VerifiedStatusEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVerifiedStatusEntity.insert(_connection, status)
  }

  /**
   * The whole list is inserted inside one transaction, so an exception partway through leaves none
   * of it written. An empty list writes nothing.
   */
  public override suspend fun upsertVerifiedStatuses(statuses: List<VerifiedStatusEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVerifiedStatusEntity.insert(_connection, statuses)
  }

  public override fun observeVerifiedStatuses(ownerNickname: String): Flow<List<VerifiedStatusEntity>> {
    val _sql: String = "SELECT * FROM verified_statuses WHERE ownerNickname = ?"
    // The table-name array tells Room which table's changes trigger a fresh query and emission.
    return createFlow(__db, false, arrayOf("verified_statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        // Column indexes are looked up by name once per query. A missing column throws rather than
        // reading the wrong field.
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entityKey")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<VerifiedStatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VerifiedStatusEntity
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpIsVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = VerifiedStatusEntity(_tmpOwnerNickname,_tmpEntityKey,_tmpIsVerified,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block releases the statement even when stepping or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
