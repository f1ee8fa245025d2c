/*
 * Implements ChatDao with SQL against the chats table, where each row is identified by
 * ownerNickname plus id. Writes go through performSuspending as write transactions. Single-row
 * reads use a read-only connection with no transaction. observeChats returns a Flow that reruns
 * its query whenever the chats or messages tables change. Every read maps columns by name into
 * ChatEntity, turning stored 0/1 integers back into booleans. Each prepared statement is closed in
 * a finally block, so it is released even when binding, stepping or mapping throws.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  /**
   * Database handle that every method passes to performSuspending or createFlow to get a
   * connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insertChat and insertChats, so both use the same SQL and
   * column binding.
   */
  private val __insertAdapterOfChatEntity: EntityInsertAdapter<ChatEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatEntity = object : EntityInsertAdapter<ChatEntity>() {
      // OR REPLACE acts on the (ownerNickname, id) primary key: inserting a chat that already
      // exists deletes the old row and writes the new one, so all six columns are overwritten
      // rather than merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chats` (`id`,`ownerNickname`,`nickname`,`lastMessage`,`isOnline`,`hasUnread`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerNickname)
        statement.bindText(3, entity.nickname)
        statement.bindText(4, entity.lastMessage)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // treat any nonzero value as true.
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.hasUnread) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
      }
    }
  }

  /**
   * The flags mean not read-only and inside a transaction, so the single insert commits on its
   * own.
   */
  public override suspend fun insertChat(chat: ChatEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatEntity.insert(_connection, chat)
  }

  /**
   * The whole list is written inside one transaction, so an exception partway through rolls back
   * the rows already inserted in this call; an empty list writes nothing.
   */
  public override suspend fun insertChats(chats: List<ChatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatEntity.insert(_connection, chats)
  }

  public override fun observeChats(ownerNickname: String): Flow<List<ChatWithLatestMessageAt>> {
    // For each chat, the subquery takes the newest messages.sentAt with the same owner and chat
    // id. COALESCE turns "no messages" into 0, which sorts those chats last. Ties are broken by
    // nickname, ignoring case. Example: A with latest 500, "bob" with latest 500, "Alice" with
    // none gives A or "bob" by name, then "Alice" (0).
    val _sql: String = """
        |
        |        SELECT chats.*, COALESCE((
        |            SELECT MAX(messages.sentAt)
        |            FROM messages
        |            WHERE messages.ownerNickname = chats.ownerNickname
        |              AND messages.chatId = chats.id
        |        ), 0) AS latestMessageSentAt
        |        FROM chats
        |        WHERE chats.ownerNickname = ?
        |        ORDER BY latestMessageSentAt DESC, chats.nickname COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // Both tables are watched, so a new message re-sorts the list even though only chats rows are
    // returned; false means the query does not run in a transaction.
    return createFlow(__db, false, arrayOf("messages", "chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        // Column positions are looked up by name once per run, not per row; a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _columnIndexOfLatestMessageSentAt: Int = getColumnIndexOrThrow(_stmt, "latestMessageSentAt")
        val _result: MutableList<ChatWithLatestMessageAt> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatWithLatestMessageAt
          val _tmp: ChatEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpIsOnline: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp_1 != 0
          val _tmpHasUnread: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_2 != 0
          _tmp = ChatEntity(_tmpId,_tmpOwnerNickname,_tmpNickname,_tmpLastMessage,_tmpIsOnline,_tmpHasUnread)
          val _tmpLatestMessageSentAt: Long
          // The value always exists because COALESCE replaces a missing maximum with 0.
          _tmpLatestMessageSentAt = _stmt.getLong(_columnIndexOfLatestMessageSentAt)
          _item = ChatWithLatestMessageAt(_tmp,_tmpLatestMessageSentAt)
          _result.add(_item)
        }
        // An owner with no chats gets an empty list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getChat(ownerNickname: String, chatId: String): ChatEntity? {
    val _sql: String = "SELECT * FROM chats WHERE ownerNickname = ? AND id = ? LIMIT 1"
    // Read-only connection without a transaction, since this is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _result: ChatEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpHasUnread: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_1 != 0
          _result = ChatEntity(_tmpId,_tmpOwnerNickname,_tmpNickname,_tmpLastMessage,_tmpIsOnline,_tmpHasUnread)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getChatByNickname(ownerNickname: String, nickname: String): ChatEntity? {
    // Unlike id, nickname is not part of the key, so several rows can match; with no ORDER BY, the
    // query does not fix which one LIMIT 1 returns.
    val _sql: String = "SELECT * FROM chats WHERE ownerNickname = ? AND nickname = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, nickname)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _result: ChatEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpHasUnread: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_1 != 0
          _result = ChatEntity(_tmpId,_tmpOwnerNickname,_tmpNickname,_tmpLastMessage,_tmpIsOnline,_tmpHasUnread)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateLastMessage(
    ownerNickname: String,
    chatId: String,
    message: String,
  ): Unit {
    val _sql: String = "UPDATE chats SET lastMessage = ? WHERE ownerNickname = ? AND id = ?"
    // Runs in a write transaction; if no row has this owner and id, the update changes nothing and
    // no error or count is returned.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, message)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, chatId)
        // A single step executes the UPDATE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateLastMessageByNickname(
    ownerNickname: String,
    nickname: String,
    message: String,
  ): Unit {
    // Because nickname is not unique per owner, this can rewrite lastMessage on several rows at
    // once.
    val _sql: String = "UPDATE chats SET lastMessage = ? WHERE ownerNickname = ? AND nickname = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, message)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, nickname)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateOnlineStatus(
    ownerNickname: String,
    chatId: String,
    isOnline: Boolean,
  ): Unit {
    val _sql: String = "UPDATE chats SET isOnline = ? WHERE ownerNickname = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The boolean is bound as 1 or 0 to match how the insert adapter stores it.
        val _tmp: Int = if (isOnline) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateOnlineStatusByNickname(
    ownerNickname: String,
    nickname: String,
    isOnline: Boolean,
  ): Unit {
    // Like the other by-nickname updates, this changes every row of this owner that shares the
    // nickname.
    val _sql: String = "UPDATE chats SET isOnline = ? WHERE ownerNickname = ? AND nickname = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isOnline) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, nickname)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateUnreadStatus(
    ownerNickname: String,
    chatId: String,
    hasUnread: Boolean,
  ): Unit {
    val _sql: String = "UPDATE chats SET hasUnread = ? WHERE ownerNickname = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same 1/0 encoding as isOnline, so readers see true for 1.
        val _tmp: Int = if (hasUnread) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateUnreadStatusByNickname(
    ownerNickname: String,
    nickname: String,
    hasUnread: Boolean,
  ): Unit {
    // Matches by nickname, so every chat of this owner with that nickname gets the same hasUnread
    // value.
    val _sql: String = "UPDATE chats SET hasUnread = ? WHERE ownerNickname = ? AND nickname = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (hasUnread) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 3
        _stmt.bindText(_argIndex, nickname)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAllOffline(ownerNickname: String): Unit {
    // Clears isOnline on every chat of one owner in one statement; chats of other owners are
    // untouched.
    val _sql: String = "UPDATE chats SET isOnline = 0 WHERE ownerNickname = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteChat(ownerNickname: String, chatId: String): Unit {
    // Removes at most one row, since owner and id form the primary key; an absent chat is a silent
    // no-op.
    val _sql: String = "DELETE FROM chats WHERE ownerNickname = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to TEXT or INTEGER, with booleans converted inline
     * as 1/0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
