/*
 * Stores, finds, updates and deletes chat messages in the `messages` table for the MessageDao
 * interface, converting between table rows and MessageEntity objects. Writes run through
 * performSuspending on a read-write connection inside a transaction. One-shot reads run on a
 * read-only connection without a transaction, and observeMessages returns a Flow that Room re-runs
 * whenever the `messages` table changes. Every query, update and delete is limited to a single
 * ownerNickname, while inserts carry the owner inside the entity. The full-row readers share one
 * pattern: find column indexes by name, step through rows, map NULL to Kotlin null and 0/1 to
 * Boolean, then close the statement in a finally block.
 */
package com.meltanex.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.meltanex.app.data.model.MessageSearchResult
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps only the database and one insert adapter between calls. Every method prepares its own
 * statement on the connection Room lends it, and closes that statement before returning, so no
 * statement or cursor outlives a call.
 */
class MessageDao_Impl(
    __db: RoomDatabase,
) : MessageDao {
  /**
   * The database every method passes to performSuspending or createFlow. Room uses it to hand out
   * connections, run transactions and track which tables changed for the Flow.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Shared by insertMessage and insertMessages, so both write the same 20 columns in the same
   * order. The column list in createQuery and the indexes in bind must be changed together.
   */
  private val
      __insertAdapterOfMessageEntity:
          EntityInsertAdapter<MessageEntity> =
          object : EntityInsertAdapter<MessageEntity>() {
            // INSERT OR REPLACE means that when a new row conflicts with an existing one on a
            // primary or unique key, SQLite deletes the old row and inserts the new one.
            // Re-inserting a message therefore overwrites every column, including ones the caller
            // left null.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `messages` (`id`,`ownerNickname`,`chatId`,`clientMessageId`,`serverMessageId`,`type`,`text`,`fileName`,`mimeType`,`sizeBytes`,`imageWidth`,`imageHeight`,`imageThumbnail`,`imageBlurHash`,`localPath`,`remoteUrl`,`isMine`,`sentAt`,`serverReceivedAt`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Placeholders are numbered from 1 and follow the column list in createQuery, so for
            // example index 4 is clientMessageId and index 17 is isMine. Reordering either side
            // without the other writes values into the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
              // id, ownerNickname and chatId are non-null in the entity, so they are bound
              // directly with no null branch.
              statement.bindText(1, entity.id)
              statement.bindText(2, entity.ownerNickname)
              statement.bindText(3, entity.chatId)
              // Each nullable field is copied to a local first, so the null check and the bind
              // read the same value. A null becomes SQL NULL rather than an empty string or zero,
              // which keeps the `IS NULL` test in markSendingMessagesErrorExcept meaningful.
              val _tmpClientMessageId: String? = entity.clientMessageId
              if (_tmpClientMessageId == null) {
                statement.bindNull(4)
              } else {
                statement.bindText(4, _tmpClientMessageId)
              }
              val _tmpServerMessageId: String? = entity.serverMessageId
              if (_tmpServerMessageId == null) {
                statement.bindNull(5)
              } else {
                statement.bindText(5, _tmpServerMessageId)
              }
              statement.bindText(6, entity.type)
              statement.bindText(7, entity.text)
              val _tmpFileName: String? = entity.fileName
              if (_tmpFileName == null) {
                statement.bindNull(8)
              } else {
                statement.bindText(8, _tmpFileName)
              }
              val _tmpMimeType: String? = entity.mimeType
              if (_tmpMimeType == null) {
                statement.bindNull(9)
              } else {
                statement.bindText(9, _tmpMimeType)
              }
              // sizeBytes is already a Long and is bound as it is. The image dimensions below are
              // Int and are widened with toLong, because SQLite integers are bound as 64-bit
              // values.
              val _tmpSizeBytes: Long? = entity.sizeBytes
              if (_tmpSizeBytes == null) {
                statement.bindNull(10)
              } else {
                statement.bindLong(10, _tmpSizeBytes)
              }
              val _tmpImageWidth: Int? = entity.imageWidth
              if (_tmpImageWidth == null) {
                statement.bindNull(11)
              } else {
                statement.bindLong(11, _tmpImageWidth.toLong())
              }
              val _tmpImageHeight: Int? = entity.imageHeight
              if (_tmpImageHeight == null) {
                statement.bindNull(12)
              } else {
                statement.bindLong(12, _tmpImageHeight.toLong())
              }
              val _tmpImageThumbnail: String? = entity.imageThumbnail
              if (_tmpImageThumbnail == null) {
                statement.bindNull(13)
              } else {
                statement.bindText(13, _tmpImageThumbnail)
              }
              val _tmpImageBlurHash: String? = entity.imageBlurHash
              if (_tmpImageBlurHash == null) {
                statement.bindNull(14)
              } else {
                statement.bindText(14, _tmpImageBlurHash)
              }
              val _tmpLocalPath: String? = entity.localPath
              if (_tmpLocalPath == null) {
                statement.bindNull(15)
              } else {
                statement.bindText(15, _tmpLocalPath)
              }
              val _tmpRemoteUrl: String? = entity.remoteUrl
              if (_tmpRemoteUrl == null) {
                statement.bindNull(16)
              } else {
                statement.bindText(16, _tmpRemoteUrl)
              }
              // Booleans are stored as integers: true as 1 and false as 0. Queries that filter
              // with `isMine = 0` or bind isMine as 1/0 depend on exactly these two values.
              val _tmp: Int = if (entity.isMine) 1 else 0
              statement.bindLong(17, _tmp.toLong())
              // sentAt is non-null and is the column that observeMessages,
              // getPendingIncomingImageDownloads, getSearchableTextMessages and
              // getLatestMessageForChat sort by.
              statement.bindLong(18, entity.sentAt)
              // A null serverReceivedAt is stored as NULL, just as updateMessageStatusByClientId
              // does when it is passed null.
              val _tmpServerReceivedAt: Long? = entity.serverReceivedAt
              if (_tmpServerReceivedAt == null) {
                statement.bindNull(19)
              } else {
                statement.bindLong(19, _tmpServerReceivedAt)
              }
              // status is stored as free text. The reads and updates below compare it with
              // literals such as 'sending', 'error', 'downloading' and 'system', so the stored
              // spelling must match them exactly.
              statement.bindText(20, entity.status)
            }
          }

  /**
   * Runs one insert inside a write transaction on a read-write connection. Any exception from the
   * insert rolls the transaction back and reaches the suspended caller.
   */
  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * The adapter reuses one prepared statement for every element. Because all elements share one
   * transaction, a failure on one row rolls back the rows already written in this call. An empty
   * list inserts nothing.
   */
  public override suspend fun insertMessages(messages: List<MessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  /**
   * Returns every message of one chat for one owner, oldest first by sentAt. Rows with equal
   * sentAt come back in an order SQLite does not fix.
   */
  public override fun observeMessages(ownerNickname: String, chatId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE ownerNickname = ? AND chatId = ? ORDER BY sentAt ASC"
    // Room tracks changes per table, not per row. Any write to `messages`, even for another chat
    // or owner, makes this Flow re-run the whole query and emit a fresh list.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, a column lookup or reading a row
      // throws, so the connection is not left holding an open statement.
      try {
        // Arguments bind in the order of the `?` marks in the SQL: index 1 is ownerNickname and
        // index 2 is chatId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        // With `SELECT *`, column positions depend on the table's layout, so each index is looked
        // up by name once, before the row loop. If a column is missing, getColumnIndexOrThrow
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // Starts empty, so a chat with no messages emits an empty list rather than null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step returns true while a row is available and false after the last one, so the loop
        // reads every matching row exactly once.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          // Nullable columns are checked with isNull before reading, so a stored NULL becomes
          // Kotlin null instead of an empty string or zero. The same check is repeated for every
          // nullable field below.
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            // The value is read as a 64-bit Long and narrowed with toInt, which keeps only the low
            // 32 bits. Values written by the insert adapter fit in an Int, because it widened an
            // Int.
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpIsMine: Boolean
          val _tmp: Int
          // Any non-zero integer reads back as true, so a 1 written by the insert adapter returns
          // as true and 0 as false.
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // The constructor arguments are positional and follow the entity's parameter order,
          // which is the same order as the insert column list. Changing the entity's parameters
          // means changing every one of these calls.
          _item =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed after the result list is built, so the returned entities do not
        // depend on the statement staying open.
        _stmt.close()
      }
    }
  }

  /**
   * Lists one owner's received image messages whose status is 'downloading', oldest first. A
   * caller can use it to resume those downloads, for example after a restart.
   */
  public override suspend fun getPendingIncomingImageDownloads(ownerNickname: String):
      List<MessageEntity> {
    // The filters compare with literal strings, and SQLite's default `=` on text is
    // case-sensitive. Rows stored as 'image' or 'Downloading' would not match. trimMargin strips
    // the leading margins, and the extra whitespace it leaves makes no difference to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE ownerNickname = ?
        |          AND type = 'IMAGE'
        |          AND isMine = 0
        |          AND status = 'downloading'
        |        ORDER BY sentAt ASC
        |        
        """.trimMargin()
    // The true/false arguments ask Room for a read-only connection and no transaction. That is
    // enough for a single SELECT, and it leaves the writer connection free.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Only one argument is bound: the three other filters are written into the SQL itself.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // An owner with no pending downloads gets an empty list, not null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds search candidates from one owner's text messages, newest first, each paired with the
   * nickname of its chat. The query is limited to the owner but not to any search term, so the
   * filtering by term must happen on the returned list.
   */
  public override suspend fun getSearchableTextMessages(ownerNickname: String):
      List<MessageSearchResult> {
    // The INNER JOIN keeps only messages whose chat row exists for the same owner and chat id.
    // Messages with empty text, messages with status 'system' and chats whose nickname starts with
    // an ampersand are left out.
    val _sql: String = """
        |
        |        SELECT messages.id AS messageId,
        |               messages.chatId AS chatId,
        |               chats.nickname AS chatNickname,
        |               messages.text AS text,
        |               messages.isMine AS isMine,
        |               messages.sentAt AS sentAt,
        |               messages.status AS status
        |        FROM messages
        |        INNER JOIN chats
        |            ON chats.ownerNickname = messages.ownerNickname
        |           AND chats.id = messages.chatId
        |        WHERE messages.ownerNickname = ?
        |          AND messages.type = 'TEXT'
        |          AND messages.text != ''
        |          AND messages.status != 'system'
        |          AND chats.nickname NOT LIKE '&%'
        |        ORDER BY messages.sentAt DESC
        |        
        """.trimMargin()
    // Read-only and without a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        // The SELECT names its columns explicitly, so their positions are fixed at 0 to 6 and are
        // not looked up by name. Reordering or adding a column in the SQL means renumbering these
        // constants.
        val _columnIndexOfMessageId: Int = 0
        val _columnIndexOfChatId: Int = 1
        val _columnIndexOfChatNickname: Int = 2
        val _columnIndexOfText: Int = 3
        val _columnIndexOfIsMine: Int = 4
        val _columnIndexOfSentAt: Int = 5
        val _columnIndexOfStatus: Int = 6
        // Each row becomes a MessageSearchResult built from the seven selected columns rather than
        // a full MessageEntity. None of these values is read with a null check, so each is
        // expected to be non-null.
        val _result: MutableList<MessageSearchResult> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageSearchResult
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpChatNickname: String
          _tmpChatNickname = _stmt.getText(_columnIndexOfChatNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          // isMine is decoded the same way as in the full-row readers: non-zero means true.
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              MessageSearchResult(_tmpMessageId,_tmpChatId,_tmpChatNickname,_tmpText,_tmpIsMine,_tmpSentAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a message by its client-side id within one owner. Returns null when no row matches.
   */
  public override suspend fun getMessageByClientMessageId(ownerNickname: String,
      clientMessageId: String): MessageEntity? {
    // The search is not limited to one chat. If several rows share the clientMessageId, `LIMIT 1`
    // with no ORDER BY leaves SQLite to pick which one comes back.
    val _sql: String = "SELECT * FROM messages WHERE ownerNickname = ? AND clientMessageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // Only one step is taken: a row means the entity is built, no row means null. The
        // statement is not stepped again.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
        } else {
          // No matching row. Callers receive null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getMessageByClientMessageId, but the lookup is also limited to one chat and to one
   * direction, sent or received, so the same clientMessageId can exist in other chats or the other
   * direction without matching.
   */
  public override suspend fun getMessageByClientMessageIdInChat(
    ownerNickname: String,
    chatId: String,
    clientMessageId: String,
    isMine: Boolean,
  ): MessageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE ownerNickname = ?
        |          AND chatId = ?
        |          AND clientMessageId = ?
        |          AND isMine = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _argIndex = 4
        // isMine is bound as 1 or 0 so it equals what the insert adapter stored. Binding any other
        // number would match no row written by this class.
        val _tmp: Int = if (isMine) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpIsMine: Boolean
          // A second temporary is used because `_tmp` in this method already holds the bound
          // isMine argument.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp_1 != 0
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpServerReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getLong(_columnIndexOfServerReceivedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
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
   * Counts received messages in one chat that carry the given clientMessageId. A result above zero
   * means such a message is already stored.
   */
  public override suspend fun countIncomingByClientMessageIdInChat(
    ownerNickname: String,
    chatId: String,
    clientMessageId: String,
  ): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM messages
        |        WHERE ownerNickname = ?
        |          AND chatId = ?
        |          AND clientMessageId = ?
        |          AND isMine = 0
        |        
        """.trimMargin()
    // The count is read on a read-only connection, so it reflects committed data at the time of
    // the call only; it is not held in a transaction with any later insert.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        val _result: Int
        // COUNT(*) without GROUP BY returns exactly one row, even when nothing matches, so the
        // else branch is only a fallback. The value in column 0 is 0 when no rows match.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column COUNT(*) produces. The Long is narrowed to Int with toInt.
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
   * Finds a message by the server's id within one owner, across all chats. Returns null when none
   * matches. If several rows share the id, `LIMIT 1` without ORDER BY leaves the choice to SQLite.
   */
  public override suspend fun getMessageByServerId(ownerNickname: String, serverMessageId: String):
      MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE ownerNickname = ? AND serverMessageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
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
   * Returns the message with the largest sentAt in one chat, or null for a chat with no messages.
   */
  public override suspend fun getLatestMessageForChat(ownerNickname: String, chatId: String):
      MessageEntity? {
    // Sorting descending and keeping one row picks the newest message. For example, rows with
    // sentAt 100, 250 and 180 yield the 250 row. Among equal sentAt values, SQLite picks one.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE ownerNickname = ?
        |          AND chatId = ?
        |        ORDER BY sentAt DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerNickname: Int = getColumnIndexOrThrow(_stmt, "ownerNickname")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfImageThumbnail: Int = getColumnIndexOrThrow(_stmt, "imageThumbnail")
        val _columnIndexOfImageBlurHash: Int = getColumnIndexOrThrow(_stmt, "imageBlurHash")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "serverReceivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerNickname: String
          _tmpOwnerNickname = _stmt.getText(_columnIndexOfOwnerNickname)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpServerMessageId: String?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpImageThumbnail: String?
          if (_stmt.isNull(_columnIndexOfImageThumbnail)) {
            _tmpImageThumbnail = null
          } else {
            _tmpImageThumbnail = _stmt.getText(_columnIndexOfImageThumbnail)
          }
          val _tmpImageBlurHash: String?
          if (_stmt.isNull(_columnIndexOfImageBlurHash)) {
            _tmpImageBlurHash = null
          } else {
            _tmpImageBlurHash = _stmt.getText(_columnIndexOfImageBlurHash)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              MessageEntity(_tmpId,_tmpOwnerNickname,_tmpChatId,_tmpClientMessageId,_tmpServerMessageId,_tmpType,_tmpText,_tmpFileName,_tmpMimeType,_tmpSizeBytes,_tmpImageWidth,_tmpImageHeight,_tmpImageThumbnail,_tmpImageBlurHash,_tmpLocalPath,_tmpRemoteUrl,_tmpIsMine,_tmpSentAt,_tmpServerReceivedAt,_tmpStatus)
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
   * Counts one owner's rows with the given server id. Zero means none is stored, and more than one
   * means the id appears in several rows.
   */
  public override suspend fun countByServerMessageId(ownerNickname: String, serverMessageId: String):
      Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE ownerNickname = ? AND serverMessageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerNickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverMessageId)
        val _result: Int
        // As with the other count, COUNT(*) yields one row, so this branch always runs when the
        // query succeeds.
        if (_stmt.step()) {
          val _tmp: Int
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
   * Sets server id, server receive time and status on every row of the owner with this
   * clientMessageId. Rows in all chats are updated, because chatId is not part of the WHERE
   * clause.
   */
  public override suspend fun updateMessageStatusByClientId(
    ownerNickname: String,
    clientMessageId: String,
    serverMessageId: String?,
    serverReceivedAt: Long?,
    status: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET serverMessageId = ?,
        |            serverReceivedAt = ?,
        |            status = ?
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Passing null does not skip the column: it writes NULL and clears any server id already
      // stored. The same applies to serverReceivedAt below.
      if (serverMessageId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, serverMessageId)
      }
      _argIndex = 2
      if (serverReceivedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, serverReceivedAt)
      }
      _argIndex = 3
      // The placeholder order is SET values first, then WHERE values: status at 3, ownerNickname
      // at 4 and clientMessageId at 5.
      _stmt.bindText(_argIndex, status)
      _argIndex = 4
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 5
      _stmt.bindText(_argIndex, clientMessageId)
      // A single step runs the UPDATE. The number of changed rows is not read, so an id that
      // matches nothing completes silently.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the status column of every row of the owner with this clientMessageId. The server
   * id and receive time are left as they are.
   */
  public override suspend fun updateMessageSimpleStatus(
    ownerNickname: String,
    clientMessageId: String,
    status: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET status = ?
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        
        """.trimMargin()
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

  /**
   * Sets the local file path of one message, found by its row id and owner. Passing null stores
   * NULL, which clears the path.
   */
  public override suspend fun updateMessageLocalPath(
    ownerNickname: String,
    messageId: String,
    localPath: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET localPath = ?
        |        WHERE ownerNickname = ?
        |          AND id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (localPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, localPath)
      }
      _argIndex = 2
      // ownerNickname and id are both required to match, so an id belonging to another owner
      // changes nothing.
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 3
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes localPath and status together in a single UPDATE for every row of the owner with this
   * server id. Both columns change at once, so a reader never sees one updated without the other.
   */
  public override suspend fun updateMessageLocalPathAndStatusByServerId(
    ownerNickname: String,
    serverMessageId: String,
    localPath: String?,
    status: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET localPath = ?,
        |            status = ?
        |        WHERE ownerNickname = ?
        |          AND serverMessageId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null localPath clears the stored path while the status is still set.
      if (localPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, localPath)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, status)
      _argIndex = 3
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 4
      _stmt.bindText(_argIndex, serverMessageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only status for rows found by server id. Unlike the client-id variants, it works on
   * messages whose clientMessageId is NULL.
   */
  public override suspend fun updateMessageStatusByServerId(
    ownerNickname: String,
    serverMessageId: String,
    status: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET status = ?
        |        WHERE ownerNickname = ?
        |          AND serverMessageId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 3
      _stmt.bindText(_argIndex, serverMessageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every one of the owner's messages whose status is 'sending' to 'error', in every chat.
   * Messages in any other status are left alone.
   */
  public override suspend fun markAllSendingMessagesError(ownerNickname: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET status = 'error'
        |        WHERE ownerNickname = ?
        |          AND status = 'sending'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerNickname)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Like markAllSendingMessagesError, but spares the rows whose clientMessageId is in the given
   * list. The SQL is built for each call, because the number of placeholders depends on the list
   * size.
   */
  public override suspend fun markSendingMessagesErrorExcept(ownerNickname: String,
      excludedClientMessageIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE messages\n")
    _stringBuilder.append("        SET status = 'error'\n")
    _stringBuilder.append("        WHERE ownerNickname = ?\n")
    _stringBuilder.append("          AND status = 'sending'\n")
    _stringBuilder.append("          AND (\n")
    // `NOT IN` evaluates to NULL, not true, when clientMessageId is NULL, and a NULL WHERE result
    // skips the row. This explicit branch makes 'sending' rows without a client id get marked as
    // well.
    _stringBuilder.append("              clientMessageId IS NULL OR\n")
    _stringBuilder.append("              clientMessageId NOT IN (")
    // appendPlaceholders writes one `?` per element, separated by commas. For two ids the clause
    // becomes `NOT IN (?,?)`. For an empty list it becomes `NOT IN ()`, which SQLite accepts and
    // treats as true, so every 'sending' row is marked. A very long list can exceed SQLite's limit
    // on bound parameters.
    val _inputSize: Int = excludedClientMessageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // ownerNickname takes placeholder 1, so the ids start at 2. For example, ids ["a","b"] bind
      // to 2 and 3, matching the order in which the placeholders were appended.
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 2
      // The loop binds in list order. A duplicate id only adds a repeated value to the list and
      // does not change the result.
      for (_item: String in excludedClientMessageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row of the owner with this clientMessageId, across all chats. Zero matches is a
   * silent no-op.
   */
  public override suspend fun deleteMessageByClientMessageId(ownerNickname: String,
      clientMessageId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM messages
        |        WHERE ownerNickname = ?
        |          AND clientMessageId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 2
      _stmt.bindText(_argIndex, clientMessageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all of one owner's messages in one chat. Rows of other owners with the same chatId are
   * kept, because both columns must match.
   */
  public override suspend fun deleteMessagesByChatId(ownerNickname: String, chatId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE ownerNickname = ? AND chatId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerNickname)
      _argIndex = 2
      _stmt.bindText(_argIndex, chatId)
      // Running the DELETE also notifies Room that `messages` changed, so any observeMessages Flow
      // re-runs and emits the shortened list.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Companion that Room calls when it builds this DAO.
   */
  public companion object {
    /**
     * An empty list tells Room this DAO needs no type converters, since every field is bound and
     * read directly as text or as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
