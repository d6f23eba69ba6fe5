/*
 * Creates, drops, opens and checks the schema of the note database for Room's open helper.
 * createAllTables builds ten entity tables with their indexes, plus room_master_table, and
 * dropAllTables removes those ten tables. onCreate and onOpen pass the events on to the
 * RoomDatabase callbacks registered on the shared WeNoteNamedRoomDatabase_Impl. Before those
 * callbacks run, onOpen gives that object the connection, enables foreign keys and sets up the
 * invalidation tracker. Around migrations, onPreMigrate removes FTS sync triggers, and
 * validateMigration compares each live table with a hard-coded expected definition, throwing on
 * the first mismatch. The SQL in createAllTables and the TableInfo definitions in
 * validateMigration must describe the same columns, nullability, keys and indexes.
 */
package com.meltevia.wenote.repository;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.room.util.TableInfo;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

class WeNoteSchemaOpenCallback extends RoomOpenHelper.Delegate {
    /**
     * The shared database object: onOpen gives it the connection and the invalidation tracker
     * setup, and both callback loops read its registered callback list.
     */
    final WeNoteNamedRoomDatabase_Impl database;

    WeNoteSchemaOpenCallback(WeNoteNamedRoomDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    /**
     * Builds the whole schema with plain execSQL calls. Each CREATE TABLE has IF NOT EXISTS, but
     * no CREATE INDEX does, so the method expects the indexes to be absent; if one exists, execSQL
     * throws. Each index is created after its table because it depends on that table.
     */
    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT on id stops SQLite from reusing the ids of deleted notes. The columns
        // marked NOT NULL here are exactly the ones validateMigration expects with notNull true.
        // For example, color_index is NOT NULL, while type, theme, key and uuid may hold NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `plain_note` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT, `title` TEXT, `body` TEXT, `type` INTEGER, `color_index` INTEGER NOT NULL, `custom_color` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `theme` TEXT, `archived` INTEGER NOT NULL, `trashed` INTEGER NOT NULL, `sticky` INTEGER NOT NULL, `sticky_icon` INTEGER NOT NULL, `order` INTEGER NOT NULL, `key` TEXT, `searched_string` TEXT, `reminder_type` INTEGER, `reminder_timestamp` INTEGER NOT NULL, `reminder_repeat` INTEGER, `reminder_end_timestamp` INTEGER NOT NULL, `reminder_active_timestamp` INTEGER NOT NULL, `reminder_last_timestamp` INTEGER NOT NULL, `reminder_repeat_frequency` INTEGER NOT NULL, `reminder_day_of_week_bitwise` INTEGER, `created_timestamp` INTEGER NOT NULL, `modified_timestamp` INTEGER NOT NULL, `trashed_timestamp` INTEGER NOT NULL, `synced_timestamp` INTEGER NOT NULL, `uuid` TEXT)");
        // This is one of five single-column, non-unique indexes on plain_note, keyed on label,
        // archived, trashed, uuid and sticky. Because the uuid index is not unique, the database
        // does not stop two notes from sharing a uuid.
        _db.execSQL("CREATE  INDEX `index_plain_note_label` ON `" + "plain_note" + "` (`" + "label" + "`)");
        _db.execSQL("CREATE  INDEX `index_plain_note_archived` ON `" + "plain_note" + "` (`" + "archived" + "`)");
        _db.execSQL("CREATE  INDEX `index_plain_note_trashed` ON `" + "plain_note" + "` (`" + "trashed" + "`)");
        _db.execSQL("CREATE  INDEX `index_plain_note_uuid` ON `" + "plain_note" + "` (`" + "uuid" + "`)");
        _db.execSQL("CREATE  INDEX `index_plain_note_sticky` ON `" + "plain_note" + "` (`" + "sticky" + "`)");
        // With ON DELETE CASCADE, deleting a plain_note row also deletes its attachment rows, but
        // only while foreign keys are enforced on the connection; onOpen turns that on.
        // plain_note_id is NOT NULL, so every attachment must name a note.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `attachment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER, `mime_type` TEXT, `plain_note_id` INTEGER NOT NULL, FOREIGN KEY(`plain_note_id`) REFERENCES `plain_note`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The index on plain_note_id serves lookups of a note's attachments and the cascade's
        // search for child rows; the name index serves lookups by name.
        _db.execSQL("CREATE  INDEX `index_attachment_plain_note_id` ON `" + "attachment" + "` (`" + "plain_note_id" + "`)");
        _db.execSQL("CREATE  INDEX `index_attachment_name` ON `" + "attachment" + "` (`" + "name" + "`)");
        // recording follows the same rule as attachment: each row belongs to one note through
        // plain_note_id and is deleted by cascade with that note.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recording` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `length` INTEGER NOT NULL, `size` INTEGER NOT NULL, `plain_note_id` INTEGER NOT NULL, FOREIGN KEY(`plain_note_id`) REFERENCES `plain_note`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_recording_plain_note_id` ON `" + "recording" + "` (`" + "plain_note_id" + "`)");
        _db.execSQL("CREATE  INDEX `index_recording_name` ON `" + "recording" + "` (`" + "name" + "`)");
        // tab_info has no indexes and no foreign keys, and its uuid column is nullable, unlike the
        // uuid keys of the trash tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER, `name` TEXT, `color_index` INTEGER NOT NULL, `custom_color` INTEGER NOT NULL, `icon_index` INTEGER NOT NULL, `order` INTEGER NOT NULL, `synced_timestamp` INTEGER NOT NULL, `uuid` TEXT)");
        // trash and tab_info_trash each hold only a uuid and a sync timestamp. The TEXT primary
        // key allows at most one row per uuid, and that uuid may not be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trash` (`uuid` TEXT NOT NULL, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_info_trash` (`uuid` TEXT NOT NULL, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        // password uses a plain INTEGER primary key without AUTOINCREMENT, so a second row with
        // the same id conflicts with the first. value is NOT NULL and type may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `password` (`id` INTEGER NOT NULL, `value` TEXT NOT NULL, `type` INTEGER, `synced_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // sticky_note_config stores plain_note_id without a foreign key, so deleting a note does
        // not remove its row here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sticky_note_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_widget_id` INTEGER NOT NULL, `plain_note_id` INTEGER NOT NULL, `show_title_bar` INTEGER NOT NULL, `show_control_button` INTEGER NOT NULL, `show_attachments` INTEGER NOT NULL, `alpha` INTEGER NOT NULL)");
        // The unique index allows at most one sticky_note_config row per app_widget_id. A second
        // insert with the same widget id fails unless the statement resolves the conflict.
        _db.execSQL("CREATE UNIQUE INDEX `index_sticky_note_config_app_widget_id` ON `" + "sticky_note_config" + "` (`" + "app_widget_id" + "`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `note_list_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_widget_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `alpha` INTEGER NOT NULL, `font_type` INTEGER NOT NULL, `text_size` INTEGER NOT NULL, `layout` INTEGER NOT NULL, `list_view_row` INTEGER NOT NULL, `visible_attachment_count` INTEGER NOT NULL, `sort_info` INTEGER NOT NULL)");
        // As with sticky_note_config, each app_widget_id can have at most one note_list_config
        // row.
        _db.execSQL("CREATE UNIQUE INDEX `index_note_list_config_app_widget_id` ON `" + "note_list_config" + "` (`" + "app_widget_id" + "`)");
        // imaginary_uuid has a single TEXT primary key column; ImaginaryUuidInsertAdapter writes
        // to it with INSERT OR REPLACE.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `imaginary_uuid` (`uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
        // room_master_table is created here but is neither dropped by dropAllTables nor checked by
        // validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Because of OR REPLACE and the fixed id, the table keeps one row, and each run overwrites
        // the stored identity_hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c498cfa70644f4e871414371e4ec80d4\")");
    }

    /**
     * Drops the ten entity tables created above, and SQLite removes each table's indexes with it,
     * so no DROP INDEX is needed. IF EXISTS lets this run on a partly built database without
     * error.
     */
    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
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

    /**
     * Calls onCreate on each registered RoomDatabase.Callback in list order, passing the same
     * connection. A null callback list skips notification.
     */
    @Override
    protected void onCreate(SupportSQLiteDatabase _db) {
        // Notify the registered database callbacks that the database was created.
        if (this.database.getCallbacks() != null) {
            // The size is read once before the loop, so the loop assumes the callback list does
            // not change while it runs.
            int size = this.database.getCallbacks().size();

            for(int i = 0; i < size; ++i) {
                ((RoomDatabase.Callback) this.database.getCallbacks().get(i)).onCreate(_db);
            }
        }

    }

    /**
     * Order matters here. The connection is stored on the database object, foreign keys are
     * enabled and the invalidation tracker is set up before any callback's onOpen, so every
     * callback receives a connection already set up this way.
     */
    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        this.database.setDatabase(_db);
        // SQLite turns foreign key enforcement off by default for each connection, so it must be
        // enabled on every open. Without it, the ON DELETE CASCADE clauses on attachment and
        // recording would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares Room's invalidation tracker on this connection; the tracker records which
        // tables change.
        this.database.internalInitInvalidationTracker(_db);
        // Notify the registered database callbacks that the database was opened.
        if (this.database.getCallbacks() != null) {
            // As in onCreate, the callbacks run in list order and the size is captured before the
            // loop.
            int size = this.database.getCallbacks().size();

            for(int i = 0; i < size; ++i) {
                ((RoomDatabase.Callback) this.database.getCallbacks().get(i)).onOpen(_db);
            }
        }

    }

    /**
     * Does nothing after migrations; in particular, it does not recreate the FTS sync triggers
     * that onPreMigrate dropped.
     */
    @Override
    public void onPostMigrate(SupportSQLiteDatabase _db) {
    }

    /**
     * Runs before migrations and removes any FTS sync triggers from the database. createAllTables
     * defines no FTS tables.
     */
    @Override
    public void onPreMigrate(SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
    }

    // Checks that every table in the database matches the schema expected by its entity.
    @Override
    protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity of 31 equals the number of plain_note columns. Each Column takes the name,
        // the SQL type, whether it is NOT NULL, and its position in the primary key, where 0 means
        // it is not part of the key. For example, id is INTEGER, true, 1: not null and the first
        // key column. label is TEXT, false, 0: nullable and outside the key.
        HashMap<String, TableInfo.Column> columns = new HashMap<>(31);
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        columns.put("label", new TableInfo.Column("label", "TEXT", false, 0));
        columns.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        columns.put("body", new TableInfo.Column("body", "TEXT", false, 0));
        columns.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        columns.put("color_index", new TableInfo.Column("color_index", "INTEGER", true, 0));
        columns.put("custom_color", new TableInfo.Column("custom_color", "INTEGER", true, 0));
        columns.put("locked", new TableInfo.Column("locked", "INTEGER", true, 0));
        columns.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0));
        columns.put("checked", new TableInfo.Column("checked", "INTEGER", true, 0));
        columns.put("theme", new TableInfo.Column("theme", "TEXT", false, 0));
        columns.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0));
        columns.put("trashed", new TableInfo.Column("trashed", "INTEGER", true, 0));
        columns.put("sticky", new TableInfo.Column("sticky", "INTEGER", true, 0));
        columns.put("sticky_icon", new TableInfo.Column("sticky_icon", "INTEGER", true, 0));
        columns.put("order", new TableInfo.Column("order", "INTEGER", true, 0));
        columns.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        columns.put("searched_string", new TableInfo.Column("searched_string", "TEXT", false, 0));
        columns.put("reminder_type", new TableInfo.Column("reminder_type", "INTEGER", false, 0));
        columns.put("reminder_timestamp", new TableInfo.Column("reminder_timestamp", "INTEGER", true, 0));
        columns.put("reminder_repeat", new TableInfo.Column("reminder_repeat", "INTEGER", false, 0));
        columns.put("reminder_end_timestamp", new TableInfo.Column("reminder_end_timestamp", "INTEGER", true, 0));
        columns.put("reminder_active_timestamp", new TableInfo.Column("reminder_active_timestamp", "INTEGER", true, 0));
        columns.put("reminder_last_timestamp", new TableInfo.Column("reminder_last_timestamp", "INTEGER", true, 0));
        columns.put("reminder_repeat_frequency", new TableInfo.Column("reminder_repeat_frequency", "INTEGER", true, 0));
        columns.put("reminder_day_of_week_bitwise", new TableInfo.Column("reminder_day_of_week_bitwise", "INTEGER", false, 0));
        columns.put("created_timestamp", new TableInfo.Column("created_timestamp", "INTEGER", true, 0));
        columns.put("modified_timestamp", new TableInfo.Column("modified_timestamp", "INTEGER", true, 0));
        columns.put("trashed_timestamp", new TableInfo.Column("trashed_timestamp", "INTEGER", true, 0));
        // synced_timestamp is expected with notNull true, so a migration that adds it as a
        // nullable column would fail the check below.
        columns.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
        columns.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        // plain_note must have no foreign keys, so any foreign key a migration adds to it causes a
        // mismatch.
        HashSet<TableInfo.ForeignKey> plainNoteForeignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> indices = new HashSet<>(5);
        indices.add(new TableInfo.Index("index_plain_note_label", false, Arrays.asList("label")));
        indices.add(new TableInfo.Index("index_plain_note_archived", false, Arrays.asList("archived")));
        indices.add(new TableInfo.Index("index_plain_note_trashed", false, Arrays.asList("trashed")));
        indices.add(new TableInfo.Index("index_plain_note_uuid", false, Arrays.asList("uuid")));
        indices.add(new TableInfo.Index("index_plain_note_sticky", false, Arrays.asList("sticky")));
        // TableInfo.read loads the live columns, foreign keys and indexes of plain_note, and
        // equals compares them with this expected definition.
        TableInfo expected = new TableInfo("plain_note", columns, plainNoteForeignKeys, indices);
        TableInfo existing = TableInfo.read(_db, "plain_note");
        String expectedDescription;
        StringBuilder message;
        // On a mismatch, the message contains both the expected and the found descriptions so they
        // can be compared. The throw ends validation, and no later table is checked.
        if (!expected.equals(existing)) {
            message = new StringBuilder();
            expectedDescription = expected.toString();
            message.append("Migration didn't properly handle plain_note(com.meltevia.wenote.model.PlainNote).\n Expected:\n");
            message.append(expectedDescription);
            message.append("\n Found:\n");
            message.append(existing);
            throw new IllegalStateException(message.toString());
        } else {
            // Each later table is checked only in the else branch of the previous check, so tables
            // are validated in the same order as createAllTables and only the first mismatch is
            // reported. For example, if a migration created attachment without
            // index_attachment_name, the indices differ and the attachment message is thrown
            // before recording is checked.
            HashMap<String, TableInfo.Column> attachmentColumns = new HashMap<>(9);
            attachmentColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
            attachmentColumns.put("path", new TableInfo.Column("path", "TEXT", false, 0));
            attachmentColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
            attachmentColumns.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
            attachmentColumns.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
            attachmentColumns.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
            attachmentColumns.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
            attachmentColumns.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0));
            attachmentColumns.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
            HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(1);
            // ForeignKey takes the parent table, the ON DELETE action, the ON UPDATE action, the
            // child columns and the parent columns. Here it matches the CASCADE and NO ACTION
            // clauses that createAllTables uses for attachment.
            foreignKeys.add(new TableInfo.ForeignKey("plain_note", "CASCADE", "NO ACTION", Arrays.asList("plain_note_id"), Arrays.asList("id")));
            // A new set is assigned for each table, so the entries from plain_note's indexes do
            // not carry over into attachment's expected definition.
            indices = new HashSet<>(2);
            indices.add(new TableInfo.Index("index_attachment_plain_note_id", false, Arrays.asList("plain_note_id")));
            indices.add(new TableInfo.Index("index_attachment_name", false, Arrays.asList("name")));
            expected = new TableInfo("attachment", attachmentColumns, foreignKeys, indices);
            existing = TableInfo.read(_db, "attachment");
            if (!expected.equals(existing)) {
                message = new StringBuilder();
                expectedDescription = expected.toString();
                message.append("Migration didn't properly handle attachment(com.meltevia.wenote.model.Attachment).\n Expected:\n");
                message.append(expectedDescription);
                message.append("\n Found:\n");
                message.append(existing);
                throw new IllegalStateException(message.toString());
            } else {
                // From here on, the columns map is reassigned for each table. recording expects
                // six columns and the same cascade foreign key as attachment.
                columns = new HashMap<>(6);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columns.put("path", new TableInfo.Column("path", "TEXT", false, 0));
                columns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                columns.put("length", new TableInfo.Column("length", "INTEGER", true, 0));
                columns.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                columns.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
                foreignKeys = new HashSet<>(1);
                // The recording table's foreign key must match attachment's exactly, with CASCADE
                // on delete and NO ACTION on update.
                foreignKeys.add(new TableInfo.ForeignKey("plain_note", "CASCADE", "NO ACTION", Arrays.asList("plain_note_id"), Arrays.asList("id")));
                indices = new HashSet<>(2);
                indices.add(new TableInfo.Index("index_recording_plain_note_id", false, Arrays.asList("plain_note_id")));
                indices.add(new TableInfo.Index("index_recording_name", false, Arrays.asList("name")));
                expected = new TableInfo("recording", columns, foreignKeys, indices);
                existing = TableInfo.read(_db, "recording");
                if (!expected.equals(existing)) {
                    message = new StringBuilder();
                    expectedDescription = expected.toString();
                    message.append("Migration didn't properly handle recording(com.meltevia.wenote.model.Recording).\n Expected:\n");
                    message.append(expectedDescription);
                    message.append("\n Found:\n");
                    message.append(existing);
                    throw new IllegalStateException(message.toString());
                } else {
                    // tab_info expects nine columns and empty foreign key and index sets, so an
                    // index or foreign key that a migration adds to tab_info makes validation
                    // fail.
                    columns = new HashMap<>(9);
                    columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                    columns.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
                    columns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                    columns.put("color_index", new TableInfo.Column("color_index", "INTEGER", true, 0));
                    columns.put("custom_color", new TableInfo.Column("custom_color", "INTEGER", true, 0));
                    columns.put("icon_index", new TableInfo.Column("icon_index", "INTEGER", true, 0));
                    columns.put("order", new TableInfo.Column("order", "INTEGER", true, 0));
                    columns.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
                    columns.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
                    foreignKeys = new HashSet<>(0);
                    indices = new HashSet<>(0);
                    expected = new TableInfo("tab_info", columns, foreignKeys, indices);
                    existing = TableInfo.read(_db, "tab_info");
                    if (!expected.equals(existing)) {
                        message = new StringBuilder();
                        expectedDescription = expected.toString();
                        message.append("Migration didn't properly handle tab_info(com.meltevia.wenote.model.TabInfo).\n Expected:\n");
                        message.append(expectedDescription);
                        message.append("\n Found:\n");
                        message.append(existing);
                        throw new IllegalStateException(message.toString());
                    } else {
                        // uuid is expected as NOT NULL with primary key position 1, matching
                        // PRIMARY KEY(uuid) in createAllTables.
                        columns = new HashMap<>(2);
                        columns.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
                        columns.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
                        foreignKeys = new HashSet<>(0);
                        indices = new HashSet<>(0);
                        expected = new TableInfo("trash", columns, foreignKeys, indices);
                        existing = TableInfo.read(_db, "trash");
                        if (!expected.equals(existing)) {
                            message = new StringBuilder();
                            expectedDescription = expected.toString();
                            message.append("Migration didn't properly handle trash(com.meltevia.wenote.model.Trash).\n Expected:\n");
                            message.append(expectedDescription);
                            message.append("\n Found:\n");
                            message.append(existing);
                            throw new IllegalStateException(message.toString());
                        } else {
                            // tab_info_trash must have exactly the same layout as trash.
                            columns = new HashMap<>(2);
                            columns.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
                            columns.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
                            foreignKeys = new HashSet<>(0);
                            indices = new HashSet<>(0);
                            expected = new TableInfo("tab_info_trash", columns, foreignKeys, indices);
                            existing = TableInfo.read(_db, "tab_info_trash");
                            if (!expected.equals(existing)) {
                                message = new StringBuilder();
                                expectedDescription = expected.toString();
                                message.append("Migration didn't properly handle tab_info_trash(com.meltevia.wenote.model.TabInfoTrash).\n Expected:\n");
                                message.append(expectedDescription);
                                message.append("\n Found:\n");
                                message.append(existing);
                                throw new IllegalStateException(message.toString());
                            } else {
                                // The password id is key position 1 and value must be NOT NULL,
                                // matching the CREATE TABLE for password.
                                columns = new HashMap<>(4);
                                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                                columns.put("value", new TableInfo.Column("value", "TEXT", true, 0));
                                columns.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
                                columns.put("synced_timestamp", new TableInfo.Column("synced_timestamp", "INTEGER", true, 0));
                                foreignKeys = new HashSet<>(0);
                                indices = new HashSet<>(0);
                                expected = new TableInfo("password", columns, foreignKeys, indices);
                                existing = TableInfo.read(_db, "password");
                                if (!expected.equals(existing)) {
                                    message = new StringBuilder();
                                    expectedDescription = expected.toString();
                                    message.append("Migration didn't properly handle password(com.meltevia.wenote.model.Password).\n Expected:\n");
                                    message.append(expectedDescription);
                                    message.append("\n Found:\n");
                                    message.append(existing);
                                    throw new IllegalStateException(message.toString());
                                } else {
                                    // sticky_note_config expects seven NOT NULL columns,
                                    // plain_note_id among them, and no foreign keys.
                                    columns = new HashMap<>(7);
                                    columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                                    columns.put("app_widget_id", new TableInfo.Column("app_widget_id", "INTEGER", true, 0));
                                    columns.put("plain_note_id", new TableInfo.Column("plain_note_id", "INTEGER", true, 0));
                                    columns.put("show_title_bar", new TableInfo.Column("show_title_bar", "INTEGER", true, 0));
                                    columns.put("show_control_button", new TableInfo.Column("show_control_button", "INTEGER", true, 0));
                                    columns.put("show_attachments", new TableInfo.Column("show_attachments", "INTEGER", true, 0));
                                    columns.put("alpha", new TableInfo.Column("alpha", "INTEGER", true, 0));
                                    foreignKeys = new HashSet<>(0);
                                    indices = new HashSet<>(1);
                                    // The true flag marks the index unique, matching CREATE UNIQUE
                                    // INDEX. A migration that creates it without UNIQUE fails the
                                    // check.
                                    indices.add(new TableInfo.Index("index_sticky_note_config_app_widget_id", true, Arrays.asList("app_widget_id")));
                                    expected = new TableInfo("sticky_note_config", columns, foreignKeys, indices);
                                    existing = TableInfo.read(_db, "sticky_note_config");
                                    if (!expected.equals(existing)) {
                                        message = new StringBuilder();
                                        expectedDescription = expected.toString();
                                        message.append("Migration didn't properly handle sticky_note_config(com.meltevia.wenote.model.StickyNoteConfig).\n Expected:\n");
                                        message.append(expectedDescription);
                                        message.append("\n Found:\n");
                                        message.append(existing);
                                        throw new IllegalStateException(message.toString());
                                    } else {
                                        // note_list_config expects eleven columns. Unlike type in
                                        // the other tables, its type column is NOT NULL, and only
                                        // name may hold NULL.
                                        columns = new HashMap<>(11);
                                        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                                        columns.put("app_widget_id", new TableInfo.Column("app_widget_id", "INTEGER", true, 0));
                                        columns.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                                        columns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                                        columns.put("alpha", new TableInfo.Column("alpha", "INTEGER", true, 0));
                                        columns.put("font_type", new TableInfo.Column("font_type", "INTEGER", true, 0));
                                        columns.put("text_size", new TableInfo.Column("text_size", "INTEGER", true, 0));
                                        columns.put("layout", new TableInfo.Column("layout", "INTEGER", true, 0));
                                        columns.put("list_view_row", new TableInfo.Column("list_view_row", "INTEGER", true, 0));
                                        columns.put("visible_attachment_count", new TableInfo.Column("visible_attachment_count", "INTEGER", true, 0));
                                        columns.put("sort_info", new TableInfo.Column("sort_info", "INTEGER", true, 0));
                                        foreignKeys = new HashSet<>(0);
                                        indices = new HashSet<>(1);
                                        // app_widget_id must again have a unique index, as for
                                        // sticky_note_config.
                                        indices.add(new TableInfo.Index("index_note_list_config_app_widget_id", true, Arrays.asList("app_widget_id")));
                                        expected = new TableInfo("note_list_config", columns, foreignKeys, indices);
                                        existing = TableInfo.read(_db, "note_list_config");
                                        if (!expected.equals(existing)) {
                                            message = new StringBuilder();
                                            expectedDescription = expected.toString();
                                            message.append("Migration didn't properly handle note_list_config(com.meltevia.wenote.model.NoteListConfig).\n Expected:\n");
                                            message.append(expectedDescription);
                                            message.append("\n Found:\n");
                                            message.append(existing);
                                            throw new IllegalStateException(message.toString());
                                        } else {
                                            // imaginary_uuid expects a single NOT NULL uuid column
                                            // at primary key position 1.
                                            columns = new HashMap<>(1);
                                            columns.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
                                            foreignKeys = new HashSet<>(0);
                                            indices = new HashSet<>(0);
                                            expected = new TableInfo("imaginary_uuid", columns, foreignKeys, indices);
                                            existing = TableInfo.read(_db, "imaginary_uuid");
                                            // This is the last check; if it passes, the method
                                            // returns without throwing.
                                            if (!expected.equals(existing)) {
                                                message = new StringBuilder();
                                                expectedDescription = expected.toString();
                                                message.append("Migration didn't properly handle imaginary_uuid(com.meltevia.wenote.model.ImaginaryUuid).\n Expected:\n");
                                                message.append(expectedDescription);
                                                message.append("\n Found:\n");
                                                message.append(existing);
                                                throw new IllegalStateException(message.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
