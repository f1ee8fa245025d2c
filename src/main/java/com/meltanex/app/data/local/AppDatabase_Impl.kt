/*
 * Implements the Room database for five local tables. On a new file it creates the tables, and for
 * destructive resets it drops them. When Room asks, it checks that the on-disk schema matches the
 * expected layout, and it hands out one DAO instance per DAO type. Room drives the open delegate:
 * createAllTables builds a fresh file, onPreMigrate runs before migrations, onValidateSchema
 * compares live tables with the expected ones, and onOpen starts change tracking. The invalidation
 * tracker watches the same five tables that clearAllTables empties, so observable DAO queries
 * re-run after writes to them. Each DAO is constructed with this database object.
 */
package com.meltanex.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Beyond the lazily built DAOs, the class keeps no state of its own; everything else lives in the
 * RoomDatabase base.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls build a single
   * implementation, which then lives as long as this database object; the four DAO fields below
   * follow the same rule.
   */
  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _secretChatDao: Lazy<SecretChatDao> = lazy {
    SecretChatDao_Impl(this)
  }

  private val _secretMessageDao: Lazy<SecretMessageDao> = lazy {
    SecretMessageDao_Impl(this)
  }

  private val _verifiedStatusDao: Lazy<VerifiedStatusDao> = lazy {
    VerifiedStatusDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // 14 is the schema version Room compares with the version stored in the file to choose between
    // create, migrate or plain open. The first hash is the one createAllTables writes into
    // room_master_table, and the second is a further hash Room accepts when it checks that table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(14, "2b9df1e40c99542f99180be797e8266d", "6f283a54ac0c4ead704499d621f7d547") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every id column is TEXT with no default, so callers must supply the key; a later insert
        // with the same id is resolved by the DAO's conflict strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` TEXT NOT NULL, `ownerNickname` TEXT NOT NULL, `nickname` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `isOnline` INTEGER NOT NULL, `hasUnread` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The nullable columns here must stay in step with the notNull=false entries in
        // onValidateSchema, or a newly created file fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `ownerNickname` TEXT NOT NULL, `chatId` TEXT NOT NULL, `clientMessageId` TEXT, `serverMessageId` TEXT, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `fileName` TEXT, `mimeType` TEXT, `sizeBytes` INTEGER, `imageWidth` INTEGER, `imageHeight` INTEGER, `imageThumbnail` TEXT, `imageBlurHash` TEXT, `localPath` TEXT, `remoteUrl` TEXT, `isMine` INTEGER NOT NULL, `sentAt` INTEGER NOT NULL, `serverReceivedAt` INTEGER, `status` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // SQLite treats NULLs as distinct in a unique index, so many rows for owner "a" with a
        // NULL serverMessageId can coexist. A second row with ("a", "s1") conflicts with the
        // first.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_ownerNickname_serverMessageId` ON `messages` (`ownerNickname`, `serverMessageId`)")
        // Because isMine is part of the key, one clientMessageId can appear twice in a chat: ("a",
        // "c1", "m1", 1) and ("a", "c1", "m1", 0) are both allowed, but a second ("a", "c1", "m1",
        // 1) conflicts.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_ownerNickname_chatId_clientMessageId_isMine` ON `messages` (`ownerNickname`, `chatId`, `clientMessageId`, `isMine`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_chats` (`id` TEXT NOT NULL, `ownerNickname` TEXT NOT NULL, `secretChatId` TEXT NOT NULL, `peerNickname` TEXT NOT NULL, `peerDeviceId` TEXT, `peerIdentityKeyPublic` TEXT, `peerPreKeyBundleJson` TEXT, `status` TEXT NOT NULL, `securityCode` TEXT, `hasLocalSession` INTEGER NOT NULL, `hasUnread` INTEGER NOT NULL, `closedByNickname` TEXT, `closedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A non-unique index, so many secret chats may share one owner; it only speeds lookups by
        // owner.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_secret_chats_ownerNickname` ON `secret_chats` (`ownerNickname`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `secret_messages` (`id` TEXT NOT NULL, `ownerNickname` TEXT NOT NULL, `secretChatId` TEXT NOT NULL, `clientMessageId` TEXT, `serverSecretMessageId` TEXT, `encryptedText` TEXT NOT NULL, `isMine` INTEGER NOT NULL, `sentAt` INTEGER NOT NULL, `serverReceivedAt` INTEGER, `expiresAt` INTEGER, `status` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_secret_messages_ownerNickname_secretChatId` ON `secret_messages` (`ownerNickname`, `secretChatId`)")
        // The composite key means one verification flag per owner and entity key; ("a", "k") and
        // ("a", "k2") are separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `verified_statuses` (`ownerNickname` TEXT NOT NULL, `entityKey` TEXT NOT NULL, `isVerified` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`ownerNickname`, `entityKey`))")
        // The stored identity hash lets later opens compare the file's schema identity with this
        // delegate's hashes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b9df1e40c99542f99180be797e8266d')")
      }

      // Only the five entity tables are dropped, and room_master_table stays. No table declares
      // foreign keys, so the drop order does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_chats`")
        connection.execSQL("DROP TABLE IF EXISTS `secret_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `verified_statuses`")
      }

      // Nothing runs after creation, so a new database starts with empty tables.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that change tracking is set up on this connection before observers
        // rely on it.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes any full-text-search sync triggers before migrations touch the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables in a fixed order and returns on the first mismatch, so each failure
      // reports only one table. A true result with a null message means all five matched.
      // TableInfo equality covers columns, foreign keys and indices, so a changed type,
      // nullability, key position or index definition in any entity fails here.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, primary-key position (0 means
        // not in the key), default value and origin. Position 1 on id makes it the single-column
        // key.
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("ownerNickname", TableInfo.Column("ownerNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastMessage", TableInfo.Column("lastMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("hasUnread", TableInfo.Column("hasUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats)
        // Reads the live layout of the table from the connection, to compare it with the expected
        // TableInfo built above.
        val _existingChats: TableInfo = read(connection, "chats")
        // The message names the table and entity class, then prints the expected and found
        // layouts, so a maintainer can diff the two.
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(com.meltanex.app.data.local.ChatEntity).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        // Of the twenty columns, eleven are nullable, and each flag must match the CREATE TABLE
        // text in createAllTables.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ownerNickname", TableInfo.Column("ownerNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverMessageId", TableInfo.Column("serverMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageWidth", TableInfo.Column("imageWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageHeight", TableInfo.Column("imageHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageThumbnail", TableInfo.Column("imageThumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageBlurHash", TableInfo.Column("imageBlurHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAt", TableInfo.Column("sentAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverReceivedAt", TableInfo.Column("serverReceivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks the index unique, and the ASC list gives one sort order per indexed column.
        // The name, uniqueness and column order must all equal the CREATE UNIQUE INDEX statements,
        // or validation fails.
        _indicesMessages.add(TableInfo.Index("index_messages_ownerNickname_serverMessageId", true, listOf("ownerNickname", "serverMessageId"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_ownerNickname_chatId_clientMessageId_isMine", true, listOf("ownerNickname", "chatId", "clientMessageId", "isMine"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.meltanex.app.data.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsSecretChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("ownerNickname", TableInfo.Column("ownerNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("secretChatId", TableInfo.Column("secretChatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("peerNickname", TableInfo.Column("peerNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("peerDeviceId", TableInfo.Column("peerDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("peerIdentityKeyPublic", TableInfo.Column("peerIdentityKeyPublic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("peerPreKeyBundleJson", TableInfo.Column("peerPreKeyBundleJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("securityCode", TableInfo.Column("securityCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("hasLocalSession", TableInfo.Column("hasLocalSession", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("hasUnread", TableInfo.Column("hasUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("closedByNickname", TableInfo.Column("closedByNickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("closedAt", TableInfo.Column("closedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretChats.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecretChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretChats: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks this index non-unique, matching the plain CREATE INDEX for secret_chats.
        _indicesSecretChats.add(TableInfo.Index("index_secret_chats_ownerNickname", false, listOf("ownerNickname"), listOf("ASC")))
        val _infoSecretChats: TableInfo = TableInfo("secret_chats", _columnsSecretChats, _foreignKeysSecretChats, _indicesSecretChats)
        val _existingSecretChats: TableInfo = read(connection, "secret_chats")
        if (!_infoSecretChats.equals(_existingSecretChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |secret_chats(com.meltanex.app.data.local.SecretChatEntity).
              | Expected:
              |""".trimMargin() + _infoSecretChats + """
              |
              | Found:
              |""".trimMargin() + _existingSecretChats)
        }
        val _columnsSecretMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecretMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("ownerNickname", TableInfo.Column("ownerNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("secretChatId", TableInfo.Column("secretChatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("serverSecretMessageId", TableInfo.Column("serverSecretMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("encryptedText", TableInfo.Column("encryptedText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("sentAt", TableInfo.Column("sentAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("serverReceivedAt", TableInfo.Column("serverReceivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecretMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecretMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecretMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Like the secret_chats index, this one is non-unique, so many messages per owner and chat
        // are allowed.
        _indicesSecretMessages.add(TableInfo.Index("index_secret_messages_ownerNickname_secretChatId", false, listOf("ownerNickname", "secretChatId"), listOf("ASC", "ASC")))
        val _infoSecretMessages: TableInfo = TableInfo("secret_messages", _columnsSecretMessages, _foreignKeysSecretMessages, _indicesSecretMessages)
        val _existingSecretMessages: TableInfo = read(connection, "secret_messages")
        if (!_infoSecretMessages.equals(_existingSecretMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |secret_messages(com.meltanex.app.data.local.SecretMessageEntity).
              | Expected:
              |""".trimMargin() + _infoSecretMessages + """
              |
              | Found:
              |""".trimMargin() + _existingSecretMessages)
        }
        val _columnsVerifiedStatuses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 set the key order to (ownerNickname, entityKey), matching PRIMARY
        // KEY(ownerNickname, entityKey) in createAllTables; swapping them would fail validation.
        _columnsVerifiedStatuses.put("ownerNickname", TableInfo.Column("ownerNickname", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVerifiedStatuses.put("entityKey", TableInfo.Column("entityKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVerifiedStatuses.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVerifiedStatuses.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVerifiedStatuses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVerifiedStatuses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVerifiedStatuses: TableInfo = TableInfo("verified_statuses", _columnsVerifiedStatuses, _foreignKeysVerifiedStatuses, _indicesVerifiedStatuses)
        val _existingVerifiedStatuses: TableInfo = read(connection, "verified_statuses")
        if (!_infoVerifiedStatuses.equals(_existingVerifiedStatuses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |verified_statuses(com.meltanex.app.data.local.VerifiedStatusEntity).
              | Expected:
              |""".trimMargin() + _infoVerifiedStatuses + """
              |
              | Found:
              |""".trimMargin() + _existingVerifiedStatuses)
        }
        // The schema is accepted only when all five expected tables matched their live layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because this schema has no full-text-search shadow tables and no views.
   * Only the five named tables are tracked, so a query over any other table would not re-emit on
   * change.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats", "messages", "secret_chats", "secret_messages", "verified_statuses")
  }

  public override fun clearAllTables() {
    // false is the foreign-key flag, and every foreign-key set in onValidateSchema is empty. The
    // list names the same five tables that dropAllTables drops.
    super.performClear(false, "chats", "messages", "secret_chats", "secret_messages", "verified_statuses")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * before use that the required converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SecretChatDao::class, SecretChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SecretMessageDao::class, SecretMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VerifiedStatusDao::class, VerifiedStatusDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations are returned, so this class offers no automatic upgrade path from an older
   * schema version.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same instance, built on first use by the lazy field.
   */
  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun secretChatDao(): SecretChatDao = _secretChatDao.value

  public override fun secretMessageDao(): SecretMessageDao = _secretMessageDao.value

  public override fun verifiedStatusDao(): VerifiedStatusDao = _verifiedStatusDao.value
}
