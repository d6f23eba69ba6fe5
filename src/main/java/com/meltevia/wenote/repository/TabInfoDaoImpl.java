/*
 * Implements TabInfoDao over Room: tab rows in tab_info, uuids of deleted tabs in tab_info_trash,
 * and relabelling of notes in plain_note. All tab reads share one cursor mapper, readTabInfos, and
 * list tabs by `order` then id. Writes use insertion adapters, prepared shared statements or
 * DaoSupport.execute. The composite operations inherited from TabInfoDao are overridden only to
 * run the parent's sequence of calls inside one transaction, so that, for example, a rename and
 * the relabelling of its notes commit or roll back together.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoTrash;
import com.meltevia.wenote.model.TabTypeConverter;

import java.util.ArrayList;
import java.util.List;

public final class TabInfoDaoImpl extends TabInfoDao {
    private static final String SELECT_TABS = "SELECT * FROM tab_info";
    /**
     * Ties on `order` fall back to id, so tabs with equal order still come back in a stable
     * sequence; `order` is quoted because it is an SQL keyword.
     */
    private static final String ORDERED = " ORDER BY `order` ASC, id ASC";

    final RoomDatabase database;

    /**
     * Writes whole TabInfo rows with INSERT OR REPLACE, so an existing row with the same id is
     * overwritten rather than rejected.
     */
    private final EntityInsertionAdapter<TabInfo> insertionAdapter;
    private final EntityInsertionAdapter<TabInfoTrash> trashInsertionAdapter;
    /**
     * Prepared statements reused across calls; each update method binds its arguments into one of
     * these through DaoSupport.execute.
     */
    private final SharedSQLiteStatement colorStatement;
    private final SharedSQLiteStatement nameStatement;
    private final SharedSQLiteStatement orderStatement;
    private final SharedSQLiteStatement trashPurgeStatement;

    public TabInfoDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<TabInfo>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid to an
                // unsaved tab, while a non-zero id replaces that row: a tab with id 0 gets the
                // next free id, one with id 7 replaces row 7.
                return "INSERT OR REPLACE INTO `tab_info`(`id`,`type`,`name`,`color_index`,`custom_color`,`icon_index`,`order`,`synced_timestamp`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TabInfo tabInfo) {
                // The type is stored as its TabTypeConverter code, or NULL when absent; the
                // argument order must match the column list in createQuery.
                DaoSupport.bind(statement, tabInfo.getId(),
                        tabInfo.getType() == null ? null : TabTypeConverter.toCode(tabInfo.getType()),
                        tabInfo.getName(), tabInfo.getColorIndex(), tabInfo.getCustomColor(), tabInfo.getIconIndex(),
                        tabInfo.getOrder(), tabInfo.getSyncedTimestamp(), tabInfo.getUuid());
            }
        };
        this.trashInsertionAdapter = new EntityInsertionAdapter<TabInfoTrash>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `tab_info_trash`(`uuid`,`synced_timestamp`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TabInfoTrash tabInfoTrash) {
                // Bound in the order uuid, synced_timestamp, matching the column list above.
                DaoSupport.bind(statement, tabInfoTrash.getUuid(), tabInfoTrash.getSyncedTimestamp());
            }
        };
        this.colorStatement = new TabInfoColorUpdate(this, database);
        this.nameStatement = new TabInfoNameUpdate(this, database);
        this.orderStatement = new TabInfoOrderUpdate(this, database);
        this.trashPurgeStatement = new TabInfoTrashPurge(this, database);
    }

    /**
     * One-shot query on the caller's thread; the cursor is closed and the pooled statement
     * released even when mapping throws.
     */
    private List<TabInfo> queryTabInfos(RoomSQLiteQuery statement) {
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, statement, false);
        try {
            return readTabInfos(cursor);
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * A NULL type column maps to a null type. id, order and synced_timestamp are not constructor
     * arguments, so they are set after the tab is built.
     */
    private static List<TabInfo> readTabInfos(Cursor cursor) {
        final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int colorIndexIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color_index");
        final int customColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "custom_color");
        final int iconIndexIndex = CursorUtil.getColumnIndexOrThrow(cursor, "icon_index");
        final int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
        final int syncedTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "synced_timestamp");
        final int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
        final List<TabInfo> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            TabInfo tabInfo = new TabInfo(
                    cursor.isNull(typeIndex) ? null : TabTypeConverter.fromCode(cursor.getInt(typeIndex)),
                    cursor.getString(nameIndex),
                    cursor.getInt(colorIndexIndex),
                    cursor.getInt(customColorIndex),
                    cursor.getInt(iconIndexIndex),
                    cursor.getString(uuidIndex));
            tabInfo.setId(cursor.getLong(idIndex));
            tabInfo.setOrder(cursor.getInt(orderIndex));
            tabInfo.setSyncedTimestamp(cursor.getLong(syncedTimestampIndex));
            result.add(tabInfo);
        }
        return result;
    }

    @Override
    public List<TabInfo> getTabInfos() {
        return queryTabInfos(RoomSQLiteQuery.acquire(SELECT_TABS + ORDERED, 0));
    }

    @Override
    public LiveData<List<TabInfo>> observeTabInfos() {
        // The LiveData re-runs this same statement whenever tab_info changes while it has
        // observers.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(SELECT_TABS + ORDERED, 0);
        return database.getInvalidationTracker().createLiveData(new String[]{"tab_info"}, false, () -> {
            final Cursor cursor = DBUtil.query(database, statement, false);
            try {
                return readTabInfos(cursor);
            } finally {
                cursor.close();
            }
        });
    }

    @Override
    public List<TabInfo> getTabInfosByType(int code) {
        // Filters on the stored type code and keeps tab order; a code no row has yields an empty
        // list.
        return queryTabInfos(DaoSupport.query(SELECT_TABS + " WHERE type = ?" + ORDERED, code));
    }

    @Override
    public boolean existsByName(String name) {
        database.assertNotSuspendingTransaction();
        // EXISTS yields 0 or 1; a null result is treated as false.
        Boolean exists = new BooleanQuery(this, DaoSupport.query("SELECT EXISTS(SELECT 1 FROM tab_info WHERE name = ? LIMIT 1)", name)).call();
        return exists != null && exists;
    }

    @Override
    public long insertTabInfo(TabInfo tabInfo) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Returns the row id that was assigned or replaced.
            long id = insertionAdapter.insertAndReturnId(tabInfo);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertTabInfos(List<TabInfo> tabInfos) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // All tabs are written in one transaction, so a failure part-way leaves none of them
            // inserted.
            insertionAdapter.insert(tabInfos);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteTabInfo(TabInfo tabInfo) {
        // Deletes by id only; unlike trashTabInfo, nothing is recorded in tab_info_trash.
        DaoSupport.execute(database, "DELETE FROM tab_info WHERE id = ?", tabInfo.getId());
    }

    @Override
    public void deleteTabInfos(List<TabInfo> tabInfos) {
        // The deletes share one transaction, so the batch applies entirely or not at all.
        DaoSupport.inTransaction(database, () -> {
            for (TabInfo tabInfo : tabInfos) {
                deleteTabInfo(tabInfo);
            }
        });
    }

    @Override
    public void deleteTabInfoByUuid(String uuid) {
        // Matches the uuid column rather than the local id; an unknown uuid deletes nothing.
        DaoSupport.execute(database, "DELETE FROM tab_info WHERE uuid = ?", uuid);
    }

    @Override
    public void updateColor(long id, int colorIndex, int customColor, long syncedTimestamp) {
        // id is passed after the new values; this order must match the placeholders of
        // TabInfoColorUpdate.
        DaoSupport.execute(database, colorStatement, colorIndex, customColor, syncedTimestamp, id);
    }

    @Override
    public void updateName(long id, String name, long syncedTimestamp) {
        DaoSupport.execute(database, nameStatement, name, syncedTimestamp, id);
    }

    @Override
    public void updateOrder(long id, int order) {
        DaoSupport.execute(database, orderStatement, order, id);
    }

    @Override
    public void relabelNotes(String oldName, String newName, long syncedTimestamp) {
        // Every note whose label equals oldName gets newName, which may be null to clear the
        // label, and a new synced_timestamp. A null oldName matches no rows, because = never
        // matches NULL in SQL.
        DaoSupport.execute(database, "UPDATE plain_note SET label = ?, synced_timestamp = ? WHERE label = ?", newName, syncedTimestamp, oldName);
    }

    @Override
    public List<TabInfoTrash> getTabInfoTrashes() {
        // Runs on the caller's thread; the statement is released after the cursor closes, even
        // when mapping throws.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM tab_info_trash", 0);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, statement, false);
        try {
            final int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            final int syncedTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "synced_timestamp");
            final List<TabInfoTrash> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new TabInfoTrash(cursor.getString(uuidIndex), cursor.getLong(syncedTimestampIndex)));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void insertTabInfoTrash(TabInfoTrash tabInfoTrash) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            trashInsertionAdapter.insert(tabInfoTrash);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertTabInfoTrashes(List<TabInfoTrash> tabInfoTrashes) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            trashInsertionAdapter.insert(tabInfoTrashes);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAllTabInfoTrashes() {
        // Empties tab_info_trash entirely, whatever the timestamps.
        DaoSupport.execute(database, "DELETE FROM tab_info_trash");
    }

    @Override
    public void deleteTabInfoTrashesBefore(long syncedTimestamp) {
        DaoSupport.execute(database, trashPurgeStatement, syncedTimestamp);
    }

    @Override
    public void updateOrders(List<TabOrderEntry> tabOrderEntries) {
        // Wraps the parent's loop so all order updates commit together: entries (tab 3 → 0, tab 5
        // → 1) are either both written or neither.
        DaoSupport.inTransaction(database, () -> super.updateOrders(tabOrderEntries));
    }

    @Override
    public void trashTabInfo(TabInfo tabInfo) {
        // Deleting the row and recording its uuid share one transaction, so a failure between them
        // leaves neither change.
        DaoSupport.inTransaction(database, () -> super.trashTabInfo(tabInfo));
    }

    @Override
    public void insertTabInfoWithOrders(TabInfo tabInfo, List<TabOrderEntry> tabOrderEntries) {
        // The new tab and the reordering of all tabs commit together.
        DaoSupport.inTransaction(database, () -> super.insertTabInfoWithOrders(tabInfo, tabOrderEntries));
    }

    @Override
    public void renameTabInfo(long id, String newName, String oldName, long syncedTimestamp) {
        // The tab's new name and the relabelling of its notes commit together, so a failure leaves
        // tab and notes on the old name.
        DaoSupport.inTransaction(database, () -> super.renameTabInfo(id, newName, oldName, syncedTimestamp));
    }

    @Override
    public void deleteTabWithLabel(TabInfo tabInfo, long syncedTimestamp) {
        // Trashing the tab and clearing its notes' label commit together; the notes lose the label
        // only if the tab is gone too.
        DaoSupport.inTransaction(database, () -> super.deleteTabWithLabel(tabInfo, syncedTimestamp));
    }
}
