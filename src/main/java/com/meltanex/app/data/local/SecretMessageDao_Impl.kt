/*
 * Stores, reads, updates and deletes secret chat messages in the SQLite table secret_messages
 * through Room, implementing SecretMessageDao. Every statement except the insert filters on
 * ownerNickname, so a call only ever touches the rows of the owner it is given. Write methods run
 * through performSuspending as writable transactions; the one-shot lookups run as read-only calls
 * without a transaction. observeSecretMessages returns a Flow that reruns its query whenever Room
 * reports a change to secret_messages. Each reading method turns rows into SecretMessageEntity the
 * same way: it finds columns by name, checks nullable ones with isNull and reads isMine back from
 * an integer.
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

/**
 * Holds the database and one reusable insert adapter; every other method prepares its own
 * statement per call and closes it in a finally block, so no statement outlives the connection
 * lambda it was prepared in.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SecretMessageDao_Impl(
  __db: RoomDatabase,
) : SecretMessageDao {
  /**
   * Database handed in by the constructor; it is passed to every performSuspending and createFlow
   * call, so all queries share its connections and its change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertSecretMessage; its bind order must match the column
   * list in createQuery.
   */
  private val __insertAdapterOfSecretMessageEntity: EntityInsertAdapter<SecretMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSecretMessageEntity = object : EntityInsertAdapter<SecretMessageEntity>() {
      // INSERT OR REPLACE means a row that clashes with an existing one on a primary key or unique
      // constraint deletes that row and inserts the new one instead of failing. The eleven
      // placeholders are filled by bind at indexes 1 to 11 in the listed column order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `secret_messages` (`id`,`ownerNickname`,`secretChatId`,`clientMessageId`,`serverSecretMessageId`,`encryptedText`,`isMine`,`sentAt`,`serverReceivedAt`,`expiresAt`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SecretMessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerNickname)
        statement.bindText(3, entity.secretChatId)
        // Nullable fields are copied to a local first so the null check and the bind see the same
        // value, and null becomes SQL NULL rather than text.
        val _tmpClientMessageId: String? = entity.clientMessageId
        if (_tmpClientMessageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpClientMessageId)
        }
        val _tmpServerSecretMessageId: String? = entity.serverSecretMessageId
        if (_tmpServerSecretMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerSecretMessageId)
        }
        statement.bindText(6, entity.encryptedText)
        // SQLite has no boolean type, so isMine is stored as 1 for true and 0 for false; the
        // readers below turn any nonzero value back into true.
        val _tmp: Int = if (entity.isMine) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.sentAt)
        val _tmpServerReceivedAt: Long? = entity.serverReceivedAt
        if (_tmpServerReceivedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpServerReceivedAt)
        }
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpExpiresAt)
        }
        // status is bound as plain text, so the table holds whatever string the caller set, with
        // no check here.
        statement.bindText(11, entity.status)
      }
    }
  }

  /**
   * Inserts or replaces one message and returns only when the write has finished.
   */
  public override suspend fun insertSecretMessage(message: SecretMessageEntity): Unit {
    // The flags passed are false for read-only and true for in-transaction, so the insert runs as
    // a writable transaction.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfSecretMessageEntity.insert(_connection, message)
    }
  }

  /**
   * Returns a Flow that emits the full message list of one owner and chat, sorted oldest sentAt
   * first; it emits an empty list when nothing matches, and rows with equal sentAt have no fixed
   * order between them.
   */
  public override fun observeSecretMessages(ownerNickname: String, secretChatId: String):
      Flow<List<SecretMessageEntity>> {
    // trimMargin removes everything up to each leading '|', leaving a leading newline and
    // indentation that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM secret_messages
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        ORDER BY sentAt ASC
        |        
        """.trimMargin()
    // The array names secret_messages as the table to watch, so any insert, update or delete on
    // it, for any owner or chat, makes the whole query run again and emit a fresh list.
    return createFlow(__db, false, arrayOf("secret_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, secretChatId)
        // Columns are looked up by name, so the order that SELECT * returns does not matter; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfSecretChatId: Int = getColumnIndexOrThrow(_stmt, "secretChatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerSecretMessageId: Int = getColumnIndexOrThrow(_stmt,
            "serverSecretMessageId")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // A new list is built on each run of the query, so each emission holds its own list.
        val _result: MutableList<SecretMessageEntity> = mutableListOf()
        // step advances one row per loop and returns false after the last row, so zero matches
        // leave the list empty.
        while (_stmt.step()) {
          val _item: SecretMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpSecretChatId: String
          _tmpSecretChatId = _stmt.getText(_columnIndexOfSecretChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerSecretMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerSecretMessageId)) {
            _tmpServerSecretMessageId = null
          } else {
            _tmpServerSecretMessageId = _stmt.getText(_columnIndexOfServerSecretMessageId)
          }
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          // isMine is read as a long and narrowed to Int; for example a stored 1 gives true and a
          // stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpServerReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getLong(_columnIndexOfServerReceivedAt)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Arguments follow the SecretMessageEntity constructor order, which is the same column
          // order the insert adapter binds.
          _item =
              SecretMessageEntity(_tmpId,_tmpOwnerNickname,_tmpSecretChatId,_tmpClientMessageId,_tmpServerSecretMessageId,_tmpEncryptedText,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpExpiresAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message of an owner by the client-side id; returns null when no row matches. With
   * no ORDER BY, which row comes back when several match is left to SQLite.
   */
  public override suspend fun getMessageByClientMessageId(ownerNickname: String,
      clientMessageId: String): SecretMessageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM secret_messages
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    // The flags passed are true for read-only and false for in-transaction, so the lookup runs as
    // a plain read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfSecretChatId: Int = getColumnIndexOrThrow(_stmt, "secretChatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerSecretMessageId: Int = getColumnIndexOrThrow(_stmt,
            "serverSecretMessageId")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SecretMessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpSecretChatId: String
          _tmpSecretChatId = _stmt.getText(_columnIndexOfSecretChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerSecretMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerSecretMessageId)) {
            _tmpServerSecretMessageId = null
          } else {
            _tmpServerSecretMessageId = _stmt.getText(_columnIndexOfServerSecretMessageId)
          }
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpServerReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getLong(_columnIndexOfServerReceivedAt)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              SecretMessageEntity(_tmpId,_tmpOwnerNickname,_tmpSecretChatId,_tmpClientMessageId,_tmpServerSecretMessageId,_tmpEncryptedText,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpExpiresAt,_tmpStatus)
        } else {
          // No row means the message is not stored for this owner, which the caller sees as a null
          // result.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the owner's rows that carry a given server message id, for example to tell whether a
   * server message is already stored.
   */
  public override suspend fun countByServerSecretMessageId(ownerNickname: String,
      serverSecretMessageId: String): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM secret_messages
        |        WHERE ownerNickname = ?
        |          AND serverSecretMessageId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverSecretMessageId)
        val _result: Int
        // COUNT(*) always yields one row, even when nothing matches (then the value is 0), so the
        // else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only result column, so it is read at index 0 without a name lookup.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getMessageByClientMessageId but keyed by the server-assigned id; rows whose
   * serverSecretMessageId is NULL never match, because NULL = ? is never true in SQL.
   */
  public override suspend fun getMessageByServerSecretMessageId(ownerNickname: String,
      serverSecretMessageId: String): SecretMessageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM secret_messages
        |        WHERE ownerNickname = ?
        |          AND serverSecretMessageId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverSecretMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfSecretChatId: Int = getColumnIndexOrThrow(_stmt, "secretChatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerSecretMessageId: Int = getColumnIndexOrThrow(_stmt,
            "serverSecretMessageId")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SecretMessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpSecretChatId: String
          _tmpSecretChatId = _stmt.getText(_columnIndexOfSecretChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerSecretMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerSecretMessageId)) {
            _tmpServerSecretMessageId = null
          } else {
            _tmpServerSecretMessageId = _stmt.getText(_columnIndexOfServerSecretMessageId)
          }
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpServerReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getLong(_columnIndexOfServerReceivedAt)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              SecretMessageEntity(_tmpId,_tmpOwnerNickname,_tmpSecretChatId,_tmpClientMessageId,_tmpServerSecretMessageId,_tmpEncryptedText,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpExpiresAt,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the server's acknowledgement onto every row of this owner with the given
   * clientMessageId; when none match, nothing changes and no error is raised.
   */
  public override suspend fun updateMessageAck(
    ownerNickname: String,
    clientMessageId: String,
    serverSecretMessageId: String?,
    serverReceivedAt: Long?,
    expiresAt: Long?,
    status: String,
  ): Unit {
    // All four SET columns are always written, so a null argument stores NULL and wipes any
    // earlier value rather than keeping it.
    val _sql: String = """
        |
        |        UPDATE secret_messages
        |        SET serverSecretMessageId = ?,
        |            serverReceivedAt = ?,
        |            expiresAt = ?,
        |            status = ?
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        
        """.trimMargin()
    // Runs as a writable transaction, so the change becomes visible to the observing Flow only
    // once it is committed.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are numbered by position in the SQL: 1 to 4 are the SET values and 5 and 6
        // are the WHERE filters.
        if (serverSecretMessageId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, serverSecretMessageId)
        }
        _argIndex = 2
        if (serverReceivedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverReceivedAt)
        }
        _argIndex = 3
        if (expiresAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, expiresAt)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, status)
        _argIndex = 5
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 6
        _stmt.bindText(_argIndex, clientMessageId)
        // One step runs the UPDATE; the number of changed rows is not read, so the caller cannot
        // tell whether any row matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the status of the owner's rows with this clientMessageId and leaves the server id
   * and timestamps as they are.
   */
  public override suspend fun updateMessageStatus(
    ownerNickname: String,
    clientMessageId: String,
    status: String,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE secret_messages
        |        SET status = ?
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every stored message of one chat for one owner; other owners' rows for the same
   * secretChatId stay.
   */
  public override suspend fun deleteMessagesForSecretChat(ownerNickname: String,
      secretChatId: String): Unit {
    val _sql: String = """
        |
        |        DELETE FROM secret_messages
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, secretChatId)
        // A single step runs the DELETE whatever the number of rows it removes, including none.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no column here needs a type converter: every field is stored
     * directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
