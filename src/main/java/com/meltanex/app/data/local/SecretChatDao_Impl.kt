/*
 * Implements the secret-chat data access interface on top of a Room database, reading and writing
 * the `secret_chats` table through prepared SQLite statements. Writes go through
 * `performSuspending` on a writable connection inside a transaction. The single-row lookup runs
 * read-only, and the chat list is exposed as a Flow that re-queries whenever `secret_chats` or
 * `secret_messages` changes. Every method prepares its own statement, binds arguments by 1-based
 * position in the order the SQL text names them, and closes the statement in a `finally` block.
 * Rows are always selected by the pair of owner nickname and secret chat id.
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
 * Wraps one RoomDatabase that every query and write runs against. The only state kept between
 * calls is that database and a reusable insert adapter, so instances hold no per-chat data.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SecretChatDao_Impl(
  __db: RoomDatabase,
) : SecretChatDao {
  private val __db: RoomDatabase

  /**
   * Built once in `init` and shared by the single-row and list insert methods, so both use the
   * same SQL and binding rules.
   */
  private val __insertAdapterOfSecretChatEntity: EntityInsertAdapter<SecretChatEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSecretChatEntity = object : EntityInsertAdapter<SecretChatEntity>() {
      // The column list fixes the placeholder positions that `bind` must follow, from 1 for `id`
      // to 15 for `updatedAt`. With OR REPLACE, a row that collides with an existing key or unique
      // constraint deletes and replaces that row rather than failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `secret_chats` (`id`,`ownerNickname`,`secretChatId`,`peerNickname`,`peerDeviceId`,`peerIdentityKeyPublic`,`peerPreKeyBundleJson`,`status`,`securityCode`,`hasLocalSession`,`hasUnread`,`closedByNickname`,`closedAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the 15 placeholders from one entity. Each nullable property binds SQL NULL when
      // absent, and each non-null property binds its value directly. Adding or reordering a column
      // means changing both this method and the column list in `createQuery`.
      protected override fun bind(statement: SQLiteStatement, entity: SecretChatEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerNickname)
        statement.bindText(3, entity.secretChatId)
        statement.bindText(4, entity.peerNickname)
        val _tmpPeerDeviceId: String? = entity.peerDeviceId
        if (_tmpPeerDeviceId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPeerDeviceId)
        }
        val _tmpPeerIdentityKeyPublic: String? = entity.peerIdentityKeyPublic
        if (_tmpPeerIdentityKeyPublic == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPeerIdentityKeyPublic)
        }
        val _tmpPeerPreKeyBundleJson: String? = entity.peerPreKeyBundleJson
        if (_tmpPeerPreKeyBundleJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPeerPreKeyBundleJson)
        }
        statement.bindText(8, entity.status)
        val _tmpSecurityCode: String? = entity.securityCode
        if (_tmpSecurityCode == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSecurityCode)
        }
        // Booleans are stored as integers: true binds 1 and false binds 0. The readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.hasLocalSession) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.hasUnread) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmpClosedByNickname: String? = entity.closedByNickname
        if (_tmpClosedByNickname == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpClosedByNickname)
        }
        // A null `closedAt` stays NULL in the row, and the readers restore it as null rather than
        // 0.
        val _tmpClosedAt: Long? = entity.closedAt
        if (_tmpClosedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpClosedAt)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
  }

  /**
   * Runs on a writable connection (read-only flag false) inside a transaction (flag true).
   * Inserting a chat whose key already exists overwrites every column of that row.
   */
  public override suspend fun insertSecretChat(chat: SecretChatEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSecretChatEntity.insert(_connection, chat)
  }

  /**
   * Writes the whole list within one transaction call, so an exception on one row rolls back the
   * rows already inserted by the same call.
   */
  public override suspend fun insertSecretChats(chats: List<SecretChatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSecretChatEntity.insert(_connection, chats)
  }

  /**
   * For each chat of the owner, a correlated subquery takes the newest `sentAt` among messages
   * with the same owner and chat id. COALESCE turns a chat with no messages into 0. For example,
   * chat A with messages at 500 and 900 gets 900, and an empty chat B gets 0. A is listed before
   * B, and chats with equal times are ordered by peer nickname ignoring case, so "alice" comes
   * before "Bob".
   */
  public override fun observeSecretChats(ownerNickname: String): Flow<List<SecretChatWithLatestMessageAt>> {
    val _sql: String = """
        |
        |        SELECT secret_chats.*, COALESCE((
        |            SELECT MAX(secret_messages.sentAt)
        |            FROM secret_messages
        |            WHERE secret_messages.ownerNickname = secret_chats.ownerNickname
        |              AND secret_messages.secretChatId = secret_chats.secretChatId
        |        ), 0) AS latestMessageSentAt
        |        FROM secret_chats
        |        WHERE ownerNickname = ?
        |        ORDER BY latestMessageSentAt DESC, peerNickname COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // Watches both tables, because a new message can change a chat's position in the list without
    // touching `secret_chats`. Each change re-runs the whole query and emits a fresh list. The
    // false flag means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("secret_messages", "secret_chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        // Column positions are resolved once per run before stepping. A column missing from the
        // result throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfSecretChatId: Int = getColumnIndexOrThrow(_stmt, "secretChatId")
        val _columnIndexOfPeerNickname: Int = getColumnIndexOrThrow(_stmt, "peerNickname")
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerIdentityKeyPublic: Int = getColumnIndexOrThrow(_stmt, "peerIdentityKeyPublic")
        val _columnIndexOfPeerPreKeyBundleJson: Int = getColumnIndexOrThrow(_stmt, "peerPreKeyBundleJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSecurityCode: Int = getColumnIndexOrThrow(_stmt, "securityCode")
        val _columnIndexOfHasLocalSession: Int = getColumnIndexOrThrow(_stmt, "hasLocalSession")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _columnIndexOfClosedByNickname: Int = getColumnIndexOrThrow(_stmt, "closedByNickname")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Reads the alias computed in the SELECT, not a stored column of `secret_chats`.
        val _columnIndexOfLatestMessageSentAt: Int = getColumnIndexOrThrow(_stmt, "latestMessageSentAt")
        val _result: MutableList<SecretChatWithLatestMessageAt> = mutableListOf()
        // Each row becomes one entity paired with its latest message time. A result with no rows
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _tmpChat: SecretChatEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpSecretChatId: String
          _tmpSecretChatId = _stmt.getText(_columnIndexOfSecretChatId)
          val _tmpPeerNickname: String
          _tmpPeerNickname = _stmt.getText(_columnIndexOfPeerNickname)
          val _tmpPeerDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPeerDeviceId)) {
            _tmpPeerDeviceId = null
          } else {
            _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          }
          val _tmpPeerIdentityKeyPublic: String?
          if (_stmt.isNull(_columnIndexOfPeerIdentityKeyPublic)) {
            _tmpPeerIdentityKeyPublic = null
          } else {
            _tmpPeerIdentityKeyPublic = _stmt.getText(_columnIndexOfPeerIdentityKeyPublic)
          }
          val _tmpPeerPreKeyBundleJson: String?
          if (_stmt.isNull(_columnIndexOfPeerPreKeyBundleJson)) {
            _tmpPeerPreKeyBundleJson = null
          } else {
            _tmpPeerPreKeyBundleJson = _stmt.getText(_columnIndexOfPeerPreKeyBundleJson)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSecurityCode: String?
          if (_stmt.isNull(_columnIndexOfSecurityCode)) {
            _tmpSecurityCode = null
          } else {
            _tmpSecurityCode = _stmt.getText(_columnIndexOfSecurityCode)
          }
          val _tmpHasLocalSession: Boolean
          val _tmp: Int
          // The integer is read as a Long, narrowed to Int and compared with 0, which mirrors the
          // 1/0 binding in the insert adapter.
          _tmp = _stmt.getLong(_columnIndexOfHasLocalSession).toInt()
          _tmpHasLocalSession = _tmp != 0
          val _tmpHasUnread: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_1 != 0
          val _tmpClosedByNickname: String?
          if (_stmt.isNull(_columnIndexOfClosedByNickname)) {
            _tmpClosedByNickname = null
          } else {
            _tmpClosedByNickname = _stmt.getText(_columnIndexOfClosedByNickname)
          }
          val _tmpClosedAt: Long?
          if (_stmt.isNull(_columnIndexOfClosedAt)) {
            _tmpClosedAt = null
          } else {
            _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpChat =
              SecretChatEntity(_tmpId,_tmpOwnerNickname,_tmpSecretChatId,_tmpPeerNickname,_tmpPeerDeviceId,_tmpPeerIdentityKeyPublic,_tmpPeerPreKeyBundleJson,_tmpStatus,_tmpSecurityCode,_tmpHasLocalSession,_tmpHasUnread,_tmpClosedByNickname,_tmpClosedAt,_tmpCreatedAt,_tmpUpdatedAt)
          val _item: SecretChatWithLatestMessageAt
          val _tmpLatestMessageSentAt: Long
          // Never NULL here, because COALESCE already replaced a missing maximum with 0.
          _tmpLatestMessageSentAt = _stmt.getLong(_columnIndexOfLatestMessageSentAt)
          _item = SecretChatWithLatestMessageAt(_tmpChat,_tmpLatestMessageSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or row read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Runs read-only without a transaction. The owner and chat id are bound as placeholders 1 and 2,
   * and LIMIT 1 stops after the first match.
   */
  public override suspend fun getSecretChat(ownerNickname: String, secretChatId: String): SecretChatEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM secret_chats
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, secretChatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfSecretChatId: Int = getColumnIndexOrThrow(_stmt, "secretChatId")
        val _columnIndexOfPeerNickname: Int = getColumnIndexOrThrow(_stmt, "peerNickname")
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerIdentityKeyPublic: Int = getColumnIndexOrThrow(_stmt, "peerIdentityKeyPublic")
        val _columnIndexOfPeerPreKeyBundleJson: Int = getColumnIndexOrThrow(_stmt, "peerPreKeyBundleJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSecurityCode: Int = getColumnIndexOrThrow(_stmt, "securityCode")
        val _columnIndexOfHasLocalSession: Int = getColumnIndexOrThrow(_stmt, "hasLocalSession")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _columnIndexOfClosedByNickname: Int = getColumnIndexOrThrow(_stmt, "closedByNickname")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SecretChatEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpSecretChatId: String
          _tmpSecretChatId = _stmt.getText(_columnIndexOfSecretChatId)
          val _tmpPeerNickname: String
          _tmpPeerNickname = _stmt.getText(_columnIndexOfPeerNickname)
          val _tmpPeerDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPeerDeviceId)) {
            _tmpPeerDeviceId = null
          } else {
            _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          }
          val _tmpPeerIdentityKeyPublic: String?
          if (_stmt.isNull(_columnIndexOfPeerIdentityKeyPublic)) {
            _tmpPeerIdentityKeyPublic = null
          } else {
            _tmpPeerIdentityKeyPublic = _stmt.getText(_columnIndexOfPeerIdentityKeyPublic)
          }
          val _tmpPeerPreKeyBundleJson: String?
          if (_stmt.isNull(_columnIndexOfPeerPreKeyBundleJson)) {
            _tmpPeerPreKeyBundleJson = null
          } else {
            _tmpPeerPreKeyBundleJson = _stmt.getText(_columnIndexOfPeerPreKeyBundleJson)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSecurityCode: String?
          if (_stmt.isNull(_columnIndexOfSecurityCode)) {
            _tmpSecurityCode = null
          } else {
            _tmpSecurityCode = _stmt.getText(_columnIndexOfSecurityCode)
          }
          val _tmpHasLocalSession: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasLocalSession).toInt()
          _tmpHasLocalSession = _tmp != 0
          val _tmpHasUnread: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_1 != 0
          val _tmpClosedByNickname: String?
          if (_stmt.isNull(_columnIndexOfClosedByNickname)) {
            _tmpClosedByNickname = null
          } else {
            _tmpClosedByNickname = _stmt.getText(_columnIndexOfClosedByNickname)
          }
          val _tmpClosedAt: Long?
          if (_stmt.isNull(_columnIndexOfClosedAt)) {
            _tmpClosedAt = null
          } else {
            _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              SecretChatEntity(_tmpId,_tmpOwnerNickname,_tmpSecretChatId,_tmpPeerNickname,_tmpPeerDeviceId,_tmpPeerIdentityKeyPublic,_tmpPeerPreKeyBundleJson,_tmpStatus,_tmpSecurityCode,_tmpHasLocalSession,_tmpHasUnread,_tmpClosedByNickname,_tmpClosedAt,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Overwrites status, closer and close time together and always sets `updatedAt`. Passing null
   * for `closedByNickname` or `closedAt` writes NULL, so the same call can clear earlier closing
   * data. If no row matches the owner and chat id, nothing changes and no error is raised.
   */
  public override suspend fun updateSecretChatStatus(
    ownerNickname: String,
    secretChatId: String,
    status: String,
    closedByNickname: String?,
    closedAt: Long?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE secret_chats
        |        SET status = ?,
        |            closedByNickname = ?,
        |            closedAt = ?,
        |            updatedAt = ?
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // Placeholder order follows the SET clause and then the WHERE clause, so index 2 is the
      // closer and indexes 5 and 6 pick the row.
      if (closedByNickname == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, closedByNickname)
      }
      _argIndex = 3
      if (closedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, closedAt)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 6
      _stmt.bindText(_argIndex, secretChatId)
      // A single `step` executes the UPDATE. The number of affected rows is not read or returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Always sets `hasLocalSession` to 1 and replaces `securityCode` with the given value, so a null
   * argument clears any stored code.
   */
  public override suspend fun markSecretChatHasLocalSession(
    ownerNickname: String,
    secretChatId: String,
    securityCode: String?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE secret_chats
        |        SET hasLocalSession = 1,
        |            securityCode = ?,
        |            updatedAt = ?
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Position 1 is the security code; positions 3 and 4 select the row by owner and chat id.
      if (securityCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, securityCode)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 4
      _stmt.bindText(_argIndex, secretChatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the unread flag changes. `updatedAt` is left as it was, so this call does not alter a
   * chat's update time.
   */
  public override suspend fun updateUnreadStatus(
    ownerNickname: String,
    secretChatId: String,
    hasUnread: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE secret_chats
        |        SET hasUnread = ?
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The flag is bound as 1 or 0, which matches how the readers decode `hasUnread`.
      val _tmp: Int = if (hasUnread) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 3
      _stmt.bindText(_argIndex, secretChatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only the matching `secret_chats` row. This statement does not touch `secret_messages`,
   * and a pair that matches nothing deletes nothing.
   */
  public override suspend fun deleteSecretChat(ownerNickname: String, secretChatId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM secret_chats
        |        WHERE ownerNickname = ?
        |          AND secretChatId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 2
      _stmt.bindText(_argIndex, secretChatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every column is bound and read directly as text or integer, so
   * this DAO needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
