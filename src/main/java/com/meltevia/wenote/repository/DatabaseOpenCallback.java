/*
 * Defines the SQLite schema for ten app tables and connects it to Room's open-helper lifecycle.
 * createAllTables builds every table and index and stores an identity hash in room_master_table.
 * dropAllTables removes the ten app tables. validateMigration rebuilds the same schema as
 * TableInfo objects and compares each one with what TableInfo.read finds, throwing on the first
 * mismatch. onOpen gives the connection to the shared database object, turns on foreign-key
 * enforcement and initializes the invalidation tracker before user callbacks run, while onCreate
 * only forwards to the callbacks. The SQL in createAllTables and the expectations in
 * validateMigration describe one schema, so a change to either must be mirrored in the other.
 */
package com.meltevia.wenote.repository;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.room.util.TableInfo;
import androidx.room.RoomDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Delegate that Room's open helper calls to create, drop, open, migrate and check the schema; the
 * hooks that notify the rest of the app do so through the database field.
 */
class DatabaseOpenCallback extends androidx.room.RoomOpenHelper.Delegate {
  /**
   * Shared database object: onCreate and onOpen read its callback list, and onOpen hands it the
   * open connection and initializes its invalidation tracker.
   */
  final WeNoteRoomDatabase_Impl database;

  /**
   * The version is passed unchanged to the Delegate base class; the database reference is kept for
   * the lifecycle hooks below.
   */
  DatabaseOpenCallback(WeNoteRoomDatabase_Impl database, int version) {
    super(version);
    this.database = database;
  }

  // Creates all tables and indices of the current schema.
  @Override
  public void createAllTables(SupportSQLiteDatabase _db) {
    // Backticks quote every identifier, which lets columns named order and key be used even though
    // they are SQL keywords. Columns without NOT NULL (label, type, reminder_type and others) must
    // also be nullable in validateMigration, or validation fails. id is an AUTOINCREMENT rowid
    // alias, so SQLite does not hand out the id of a deleted row again.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `plain_note` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT, `title` TEXT, `body` TEXT, `type` INTEGER, `color_index` INTEGER NOT NULL, `custom_color` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `theme` TEXT, `archived` INTEGER NOT NULL, `trashed` INTEGER NOT NULL, `sticky` INTEGER NOT NULL, `sticky_icon` INTEGER NOT NULL, `order` INTEGER NOT NULL, `key` TEXT, `searched_string` TEXT, `reminder_type` INTEGER, `reminder_timestamp` INTEGER NOT NULL, `reminder_repeat` INTEGER, `reminder_end_timestamp` INTEGER NOT NULL, `reminder_active_timestamp` INTEGER NOT NULL, `reminder_last_timestamp` INTEGER NOT NULL, `reminder_repeat_frequency` INTEGER NOT NULL, `reminder_day_of_week_bitwise` INTEGER, `created_timestamp` INTEGER NOT NULL, `modified_timestamp` INTEGER NOT NULL, `trashed_timestamp` INTEGER NOT NULL, `synced_timestamp` INTEGER NOT NULL, `uuid` TEXT)");
    // The five plain_note indices are non-unique, so many notes may share a label, an archived or
    // trashed flag, a uuid or a sticky value; each index name must equal the one validateMigration
    // expects.
    _db.execSQL("CREATE  INDEX `index_plain_note_label` ON `plain_note` (`label`)");
    _db.execSQL("CREATE  INDEX `index_plain_note_archived` ON `plain_note` (`archived`)");
    _db.execSQL("CREATE  INDEX `index_plain_note_trashed` ON `plain_note` (`trashed`)");
    _db.execSQL("CREATE  INDEX `index_plain_note_uuid` ON `plain_note` (`uuid`)");
    _db.execSQL("CREATE  INDEX `index_plain_note_sticky` ON `plain_note` (`sticky`)");
    // Each attachment row points at its note through plain_note_id. ON DELETE CASCADE removes a
    // note's attachments when the note is deleted, but only while foreign keys are on, which
    // onOpen enables for each connection. With ON UPDATE NO ACTION, changing the id of a note that
    // still has attachments is refused.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `attachment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER, `mime_type` TEXT, `plain_note_id` INTEGER NOT NULL, FOREIGN KEY(`plain_note_id`) REFERENCES `plain_note`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    // Indexing the foreign-key column lets the cascade and per-note lookups find child rows
    // without scanning the whole table.
    _db.execSQL("CREATE  INDEX `index_attachment_plain_note_id` ON `attachment` (`plain_note_id`)");
    _db.execSQL("CREATE  INDEX `index_attachment_name` ON `attachment` (`name`)");
    // recording follows the same pattern as attachment: each row belongs to one note and is
    // removed with it by the cascade.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `recording` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `length` INTEGER NOT NULL, `size` INTEGER NOT NULL, `plain_note_id` INTEGER NOT NULL, FOREIGN KEY(`plain_note_id`) REFERENCES `plain_note`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    _db.execSQL("CREATE  INDEX `index_recording_plain_note_id` ON `recording` (`plain_note_id`)");
    _db.execSQL("CREATE  INDEX `index_recording_name` ON `recording` (`name`)");
    // tab_info has no indices and no foreign keys, and validateMigration expects both sets to be
    // empty.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER, `name` TEXT, `color_index` INTEGER NOT NULL, `custom_color` INTEGER NOT NULL, `icon_index` INTEGER NOT NULL, `order` INTEGER NOT NULL, `synced_timestamp` INTEGER NOT NULL, `uuid` TEXT)");
    // trash and tab_info_trash hold one row per uuid: the text primary key rejects a second row
    // with the same uuid, and NOT NULL rejects a null one.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `trash` (`uuid` TEXT NOT NULL, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
    _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_info_trash` (`uuid` TEXT NOT NULL, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
    // password's id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it can be given explicitly
    // and a deleted id may be reused; value may not be null.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `password` (`id` INTEGER NOT NULL, `value` TEXT NOT NULL, `type` INTEGER, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
    // sticky_note_config stores plain_note_id without a foreign key, so deleting a note does not
    // remove its sticky configuration rows.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `sticky_note_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_widget_id` INTEGER NOT NULL, `plain_note_id` INTEGER NOT NULL, `show_title_bar` INTEGER NOT NULL, `show_control_button` INTEGER NOT NULL, `show_attachments` INTEGER NOT NULL, `alpha` INTEGER NOT NULL)");
    // The unique index allows at most one sticky configuration per app_widget_id; for example,
    // inserting a second row for widget id 7 violates the constraint.
    _db.execSQL("CREATE UNIQUE INDEX `index_sticky_note_config_app_widget_id` ON `sticky_note_config` (`app_widget_id`)");
    _db.execSQL("CREATE TABLE IF NOT EXISTS `note_list_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_widget_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `alpha` INTEGER NOT NULL, `font_type` INTEGER NOT NULL, `text_size` INTEGER NOT NULL, `layout` INTEGER NOT NULL, `list_view_row` INTEGER NOT NULL, `visible_attachment_count` INTEGER NOT NULL, `sort_info` INTEGER NOT NULL)");
    // The same one-row-per-app_widget_id rule applies to note_list_config, separately from
    // sticky_note_config, so a widget id may appear once in each table.
    _db.execSQL("CREATE UNIQUE INDEX `index_note_list_config_app_widget_id` ON `note_list_config` (`app_widget_id`)");
    // imaginary_uuid holds only the uuid, which is also its primary key;
    // ImaginaryUuidDeletionAdapter deletes rows by this same column.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `imaginary_uuid` (`uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
    // room_master_table is outside the app schema: dropAllTables does not drop it and
    // validateMigration does not check it.
    _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    // INSERT OR REPLACE on a fixed id keeps a single row, so a later call overwrites the stored
    // hash instead of adding a second row.
    _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c498cfa70644f4e871414371e4ec80d4\")");
  }

  // Drops all tables of the schema.
  @Override
  public void dropAllTables(SupportSQLiteDatabase _db) {
    // Each drop uses IF EXISTS, so a partly created database does not make this fail; SQLite drops
    // a table's indices along with it, so no DROP INDEX statements are needed.
    _db.execSQL("DROP TABLE IF EXISTS `plain_note`");
    _db.execSQL("DROP TABLE IF EXISTS `attachment`");
    _db.execSQL("DROP TABLE IF EXISTS `recording`");
    _db.execSQL("DROP TABLE IF EXISTS `tab_info`");
    _db.execSQL("DROP TABLE IF EXISTS `trash`");
    _db.execSQL("DROP TABLE IF EXISTS `tab_info_trash`");
    _db.execSQL("DROP TABLE IF EXISTS `password`");
    _db.execSQL("DROP TABLE IF EXISTS `sticky_note_config`");
    _db.execSQL("DROP TABLE IF EXISTS `note_list_config`");
    _db.execSQL("DROP TABLE IF EXISTS `imaginary_uuid`");
  }

  // Notifies the registered callbacks that the database was created.
  @Override
  protected void onCreate(SupportSQLiteDatabase _db) {
    // The null check skips notification when there is no callback list; the list size is read once
    // before the loop starts.
    if (database.getCallbacks() != null) {
      for (int _i = 0, _size = database.getCallbacks().size(); _i < _size; _i++) {
        ((RoomDatabase.Callback) database.getCallbacks().get(_i)).onCreate(_db);
      }
    }
  }

  // Enables foreign keys, initializes the database and notifies the registered callbacks that it was opened.
  @Override
  public void onOpen(SupportSQLiteDatabase _db) {
    // The connection is handed to the database object first, so everything that runs later in this
    // method, including user callbacks, works on this connection.
    database.setDatabase(_db);
    // SQLite leaves foreign-key enforcement off by default and does not store this setting, so it
    // is set on every open; without it the ON DELETE CASCADE rules on attachment and recording
    // would not fire.
    _db.execSQL("PRAGMA foreign_keys = ON");
    // The tracker is initialized after foreign keys are on and before any callback runs, so
    // callbacks receive a fully prepared database.
    database.internalInitInvalidationTracker(_db);
    if (database.getCallbacks() != null) {
      for (int _i = 0, _size = database.getCallbacks().size(); _i < _size; _i++) {
        ((RoomDatabase.Callback) database.getCallbacks().get(_i)).onOpen(_db);
      }
    }
  }

  /**
   * Runs before migration steps and uses the DBUtil helper to drop the sync triggers Room keeps
   * for full-text-search tables.
   */
  @Override
  public void onPreMigrate(SupportSQLiteDatabase _db) {
    androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
  }

  /**
   * Nothing runs after migrations; the schema is checked in validateMigration.
   */
  @Override
  public void onPostMigrate(SupportSQLiteDatabase _db) {
  }

  // Checks that every table matches the expected schema after a migration.
  @Override
  protected void validateMigration(SupportSQLiteDatabase _db) {
    // Every table check follows one recipe: build the expected columns, foreign keys and indices,
    // wrap them in a TableInfo, read the real table with TableInfo.read and compare the two with
    // equals. The map capacity equals the column count, 31 here.
    final HashMap<String, TableInfo.Column> _columnsPlainNote = new HashMap<String, TableInfo.Column>(31);
    // Column arguments are name, declared type, not-null flag and primary-key position; 1 marks
    // the single key column and 0 every other column. The flags mirror the CREATE TABLE text, for
    // example label is TEXT without NOT NULL, so its flag is false.
    _columnsPlainNote.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsPlainNote.put("label", new TableInfo.Column("label", "TEXT", false, 0));
    _columnsPlainNote.put("title", new TableInfo.Column("title", "TEXT", false, 0));
    _columnsPlainNote.put("body", new TableInfo.Column("body", "TEXT", false, 0));
    _columnsPlainNote.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
    _columnsPlainNote.put("color_index", new TableInfo.Column("color_index", "INTEGER", true, 0));
    _columnsPlainNote.put("custom_color", new TableInfo.Column("custom_color", "INTEGER", true, 0));
    _columnsPlainNote.put("locked", new TableInfo.Column("locked", "INTEGER", true, 0));
    _columnsPlainNote.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0));
    _columnsPlainNote.put("checked", new TableInfo.Column("checked", "INTEGER", true, 0));
    _columnsPlainNote.put("theme", new TableInfo.Column("theme", "TEXT", false, 0));
    _columnsPlainNote.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0));
    _columnsPlainNote.put("trashed", new TableInfo.Column("trashed", "INTEGER", true, 0));
    _columnsPlainNote.put("sticky", new TableInfo.Column("sticky", "INTEGER", true, 0));
    _columnsPlainNote.put("sticky_icon", new TableInfo.Column("sticky_icon", "INTEGER", true, 0));
    _columnsPlainNote.put("order", new TableInfo.Column("order", "INTEGER", true, 0));
    _columnsPlainNote.put("key", new TableInfo.Column("key", "TEXT", false, 0));
    _columnsPlainNote.put("searched_string", new TableInfo.Column("searched_string", "TEXT", false, 0));
    _columnsPlainNote.put("reminder_type", new TableInfo.Column("reminder_type", "INTEGER", false, 0));
    _columnsPlainNote.put("reminder_timestamp", new TableInfo.Column("reminder_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("reminder_repeat", new TableInfo.Column("reminder_repeat", "INTEGER", false, 0));
    _columnsPlainNote.put("reminder_end_timestamp", new TableInfo.Column("reminder_end_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("reminder_active_timestamp", new TableInfo.Column("reminder_active_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("reminder_last_timestamp", new TableInfo.Column("reminder_last_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("reminder_repeat_frequency", new TableInfo.Column("reminder_repeat_frequency", "INTEGER", true, 0));
    _columnsPlainNote.put("reminder_day_of_week_bitwise", new TableInfo.Column("reminder_day_of_week_bitwise", "INTEGER", false, 0));
    _columnsPlainNote.put("created_timestamp", new TableInfo.Column("created_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("modified_timestamp", new TableInfo.Column("modified_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("trashed_timestamp", new TableInfo.Column("trashed_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
    _columnsPlainNote.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
    // An empty set means plain_note must have no foreign keys, so a migration that added one would
    // fail the comparison.
    final HashSet<TableInfo.ForeignKey> _foreignKeysPlainNote = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesPlainNote = new HashSet<TableInfo.Index>(5);
    // Index arguments are name, unique flag and column list; all five here are non-unique
    // single-column indices, matching createAllTables.
    _indicesPlainNote.add(new TableInfo.Index("index_plain_note_label", false, Arrays.asList("label")));
    _indicesPlainNote.add(new TableInfo.Index("index_plain_note_archived", false, Arrays.asList("archived")));
    _indicesPlainNote.add(new TableInfo.Index("index_plain_note_trashed", false, Arrays.asList("trashed")));
    _indicesPlainNote.add(new TableInfo.Index("index_plain_note_uuid", false, Arrays.asList("uuid")));
    _indicesPlainNote.add(new TableInfo.Index("index_plain_note_sticky", false, Arrays.asList("sticky")));
    // The name given here must equal the table read below, or the comparison fails on the name
    // alone.
    final TableInfo _infoPlainNote = new TableInfo("plain_note", _columnsPlainNote, _foreignKeysPlainNote, _indicesPlainNote);
    // TableInfo.read inspects the live database, so the comparison reflects whatever the
    // migrations actually left behind.
    final TableInfo _existingPlainNote = TableInfo.read(_db, "plain_note");
    // For example, if a migration leaves plain_note with 32 columns, or declares type as INTEGER
    // NOT NULL, the read TableInfo differs and the exception reports both descriptions. The method
    // stops at the first mismatching table, so tables after it are not checked.
    if (!_infoPlainNote.equals(_existingPlainNote)) {
      throw new IllegalStateException("Migration didn't properly handle plain_note(com.meltevia.wenote.model.PlainNote).\n"
              + " Expected:\n" + _infoPlainNote + "\n"
              + " Found:\n" + _existingPlainNote);
    }
    final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(9);
    _columnsAttachment.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsAttachment.put("path", new TableInfo.Column("path", "TEXT", false, 0));
    _columnsAttachment.put("name", new TableInfo.Column("name", "TEXT", false, 0));
    _columnsAttachment.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
    _columnsAttachment.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
    _columnsAttachment.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
    _columnsAttachment.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
    _columnsAttachment.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0));
    _columnsAttachment.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysAttachment = new HashSet<TableInfo.ForeignKey>(1);
    // ForeignKey arguments are referenced table, ON DELETE action, ON UPDATE action, local columns
    // and referenced columns, matching CASCADE and NO ACTION in the CREATE statement.
    _foreignKeysAttachment.add(new TableInfo.ForeignKey("plain_note", "CASCADE", "NO ACTION",Arrays.asList("plain_note_id"), Arrays.asList("id")));
    final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(2);
    _indicesAttachment.add(new TableInfo.Index("index_attachment_plain_note_id", false, Arrays.asList("plain_note_id")));
    _indicesAttachment.add(new TableInfo.Index("index_attachment_name", false, Arrays.asList("name")));
    final TableInfo _infoAttachment = new TableInfo("attachment", _columnsAttachment, _foreignKeysAttachment, _indicesAttachment);
    final TableInfo _existingAttachment = TableInfo.read(_db, "attachment");
    if (!_infoAttachment.equals(_existingAttachment)) {
      throw new IllegalStateException("Migration didn't properly handle attachment(com.meltevia.wenote.model.Attachment).\n"
              + " Expected:\n" + _infoAttachment + "\n"
              + " Found:\n" + _existingAttachment);
    }
    // recording has 6 columns and uses the same cascading key and two non-unique indices as
    // attachment.
    final HashMap<String, TableInfo.Column> _columnsRecording = new HashMap<String, TableInfo.Column>(6);
    _columnsRecording.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsRecording.put("path", new TableInfo.Column("path", "TEXT", false, 0));
    _columnsRecording.put("name", new TableInfo.Column("name", "TEXT", false, 0));
    _columnsRecording.put("length", new TableInfo.Column("length", "INTEGER", true, 0));
    _columnsRecording.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
    _columnsRecording.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysRecording = new HashSet<TableInfo.ForeignKey>(1);
    _foreignKeysRecording.add(new TableInfo.ForeignKey("plain_note", "CASCADE", "NO ACTION",Arrays.asList("plain_note_id"), Arrays.asList("id")));
    final HashSet<TableInfo.Index> _indicesRecording = new HashSet<TableInfo.Index>(2);
    _indicesRecording.add(new TableInfo.Index("index_recording_plain_note_id", false, Arrays.asList("plain_note_id")));
    _indicesRecording.add(new TableInfo.Index("index_recording_name", false, Arrays.asList("name")));
    final TableInfo _infoRecording = new TableInfo("recording", _columnsRecording, _foreignKeysRecording, _indicesRecording);
    final TableInfo _existingRecording = TableInfo.read(_db, "recording");
    if (!_infoRecording.equals(_existingRecording)) {
      throw new IllegalStateException("Migration didn't properly handle recording(com.meltevia.wenote.model.Recording).\n"
              + " Expected:\n" + _infoRecording + "\n"
              + " Found:\n" + _existingRecording);
    }
    // tab_info is checked with empty foreign-key and index sets because createAllTables gives it
    // neither.
    final HashMap<String, TableInfo.Column> _columnsTabInfo = new HashMap<String, TableInfo.Column>(9);
    _columnsTabInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsTabInfo.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
    _columnsTabInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0));
    _columnsTabInfo.put("color_index", new TableInfo.Column("color_index", "INTEGER", true, 0));
    _columnsTabInfo.put("custom_color", new TableInfo.Column("custom_color", "INTEGER", true, 0));
    _columnsTabInfo.put("icon_index", new TableInfo.Column("icon_index", "INTEGER", true, 0));
    _columnsTabInfo.put("order", new TableInfo.Column("order", "INTEGER", true, 0));
    _columnsTabInfo.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
    _columnsTabInfo.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysTabInfo = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesTabInfo = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoTabInfo = new TableInfo("tab_info", _columnsTabInfo, _foreignKeysTabInfo, _indicesTabInfo);
    final TableInfo _existingTabInfo = TableInfo.read(_db, "tab_info");
    if (!_infoTabInfo.equals(_existingTabInfo)) {
      throw new IllegalStateException("Migration didn't properly handle tab_info(com.meltevia.wenote.model.TabInfo).\n"
              + " Expected:\n" + _infoTabInfo + "\n"
              + " Found:\n" + _existingTabInfo);
    }
    // For trash and for tab_info_trash, uuid is both not-null and primary-key position 1, matching
    // PRIMARY KEY(uuid) with NOT NULL.
    final HashMap<String, TableInfo.Column> _columnsTrash = new HashMap<String, TableInfo.Column>(2);
    _columnsTrash.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
    _columnsTrash.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysTrash = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesTrash = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoTrash = new TableInfo("trash", _columnsTrash, _foreignKeysTrash, _indicesTrash);
    final TableInfo _existingTrash = TableInfo.read(_db, "trash");
    if (!_infoTrash.equals(_existingTrash)) {
      throw new IllegalStateException("Migration didn't properly handle trash(com.meltevia.wenote.model.Trash).\n"
              + " Expected:\n" + _infoTrash + "\n"
              + " Found:\n" + _existingTrash);
    }
    final HashMap<String, TableInfo.Column> _columnsTabInfoTrash = new HashMap<String, TableInfo.Column>(2);
    _columnsTabInfoTrash.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
    _columnsTabInfoTrash.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysTabInfoTrash = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesTabInfoTrash = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoTabInfoTrash = new TableInfo("tab_info_trash", _columnsTabInfoTrash, _foreignKeysTabInfoTrash, _indicesTabInfoTrash);
    final TableInfo _existingTabInfoTrash = TableInfo.read(_db, "tab_info_trash");
    if (!_infoTabInfoTrash.equals(_existingTabInfoTrash)) {
      throw new IllegalStateException("Migration didn't properly handle tab_info_trash(com.meltevia.wenote.model.TabInfoTrash).\n"
              + " Expected:\n" + _infoTabInfoTrash + "\n"
              + " Found:\n" + _existingTabInfoTrash);
    }
    // password's id is the key column with the not-null flag set; type is the only nullable column
    // of the four.
    final HashMap<String, TableInfo.Column> _columnsPassword = new HashMap<String, TableInfo.Column>(4);
    _columnsPassword.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsPassword.put("value", new TableInfo.Column("value", "TEXT", true, 0));
    _columnsPassword.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
    _columnsPassword.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysPassword = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesPassword = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoPassword = new TableInfo("password", _columnsPassword, _foreignKeysPassword, _indicesPassword);
    final TableInfo _existingPassword = TableInfo.read(_db, "password");
    if (!_infoPassword.equals(_existingPassword)) {
      throw new IllegalStateException("Migration didn't properly handle password(com.meltevia.wenote.model.Password).\n"
              + " Expected:\n" + _infoPassword + "\n"
              + " Found:\n" + _existingPassword);
    }
    final HashMap<String, TableInfo.Column> _columnsStickyNoteConfig = new HashMap<String, TableInfo.Column>(7);
    _columnsStickyNoteConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsStickyNoteConfig.put("app_widget_id", new TableInfo.Column("app_widget_id", "INTEGER", true, 0));
    _columnsStickyNoteConfig.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
    _columnsStickyNoteConfig.put("show_title_bar", new TableInfo.Column("show_title_bar", "INTEGER", true, 0));
    _columnsStickyNoteConfig.put("show_control_button", new TableInfo.Column("show_control_button", "INTEGER", true, 0));
    _columnsStickyNoteConfig.put("show_attachments", new TableInfo.Column("show_attachments", "INTEGER", true, 0));
    _columnsStickyNoteConfig.put("alpha", new TableInfo.Column("alpha", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysStickyNoteConfig = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesStickyNoteConfig = new HashSet<TableInfo.Index>(1);
    // The true flag makes this index unique, so a migration that created it as a plain index would
    // fail here.
    _indicesStickyNoteConfig.add(new TableInfo.Index("index_sticky_note_config_app_widget_id", true, Arrays.asList("app_widget_id")));
    final TableInfo _infoStickyNoteConfig = new TableInfo("sticky_note_config", _columnsStickyNoteConfig, _foreignKeysStickyNoteConfig, _indicesStickyNoteConfig);
    final TableInfo _existingStickyNoteConfig = TableInfo.read(_db, "sticky_note_config");
    if (!_infoStickyNoteConfig.equals(_existingStickyNoteConfig)) {
      throw new IllegalStateException("Migration didn't properly handle sticky_note_config(com.meltevia.wenote.model.StickyNoteConfig).\n"
              + " Expected:\n" + _infoStickyNoteConfig + "\n"
              + " Found:\n" + _existingStickyNoteConfig);
    }
    // note_list_config has 11 columns, only name is nullable, and it has its own unique
    // app_widget_id index.
    final HashMap<String, TableInfo.Column> _columnsNoteListConfig = new HashMap<String, TableInfo.Column>(11);
    _columnsNoteListConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsNoteListConfig.put("app_widget_id", new TableInfo.Column("app_widget_id", "INTEGER", true, 0));
    _columnsNoteListConfig.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
    _columnsNoteListConfig.put("name", new TableInfo.Column("name", "TEXT", false, 0));
    _columnsNoteListConfig.put("alpha", new TableInfo.Column("alpha", "INTEGER", true, 0));
    _columnsNoteListConfig.put("font_type", new TableInfo.Column("font_type", "INTEGER", true, 0));
    _columnsNoteListConfig.put("text_size", new TableInfo.Column("text_size", "INTEGER", true, 0));
    _columnsNoteListConfig.put("layout", new TableInfo.Column("layout", "INTEGER", true, 0));
    _columnsNoteListConfig.put("list_view_row", new TableInfo.Column("list_view_row", "INTEGER", true, 0));
    _columnsNoteListConfig.put("visible_attachment_count", new TableInfo.Column("visible_attachment_count", "INTEGER", true, 0));
    _columnsNoteListConfig.put("sort_info", new TableInfo.Column("sort_info", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysNoteListConfig = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesNoteListConfig = new HashSet<TableInfo.Index>(1);
    _indicesNoteListConfig.add(new TableInfo.Index("index_note_list_config_app_widget_id", true, Arrays.asList("app_widget_id")));
    final TableInfo _infoNoteListConfig = new TableInfo("note_list_config", _columnsNoteListConfig, _foreignKeysNoteListConfig, _indicesNoteListConfig);
    final TableInfo _existingNoteListConfig = TableInfo.read(_db, "note_list_config");
    if (!_infoNoteListConfig.equals(_existingNoteListConfig)) {
      throw new IllegalStateException("Migration didn't properly handle note_list_config(com.meltevia.wenote.model.NoteListConfig).\n"
              + " Expected:\n" + _infoNoteListConfig + "\n"
              + " Found:\n" + _existingNoteListConfig);
    }
    // imaginary_uuid is checked last; with one key column and no foreign keys or indices, only a
    // table with exactly that single uuid column matches.
    final HashMap<String, TableInfo.Column> _columnsImaginaryUuid = new HashMap<String, TableInfo.Column>(1);
    _columnsImaginaryUuid.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
    final HashSet<TableInfo.ForeignKey> _foreignKeysImaginaryUuid = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesImaginaryUuid = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoImaginaryUuid = new TableInfo("imaginary_uuid", _columnsImaginaryUuid, _foreignKeysImaginaryUuid, _indicesImaginaryUuid);
    final TableInfo _existingImaginaryUuid = TableInfo.read(_db, "imaginary_uuid");
    if (!_infoImaginaryUuid.equals(_existingImaginaryUuid)) {
      throw new IllegalStateException("Migration didn't properly handle imaginary_uuid(com.meltevia.wenote.model.ImaginaryUuid).\n"
              + " Expected:\n" + _infoImaginaryUuid + "\n"
              + " Found:\n" + _existingImaginaryUuid);
    }
  }
}
