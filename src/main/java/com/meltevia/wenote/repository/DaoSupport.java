package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.AppUtils;

/**
 * The binding and statement plumbing the hand-written DAO implementations share. Values are
 * bound in order: null as NULL, Boolean as 1 or 0, other numbers as long, anything else as text.
 */
final class DaoSupport {
    private DaoSupport() {
    }

    static void bind(SupportSQLiteProgram program, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = i + 1;
            if (arg == null) {
                program.bindNull(index);
            } else if (arg instanceof Boolean) {
                program.bindLong(index, ((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof Number) {
                program.bindLong(index, ((Number) arg).longValue());
            } else {
                program.bindString(index, arg.toString());
            }
        }
    }

    static RoomSQLiteQuery query(String sql, Object... args) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
        bind(statement, args);
        return statement;
    }

    /**
     * Runs a shared UPDATE or DELETE statement in its own transaction (or the caller's) and
     * returns the number of rows changed.
     */
    static int execute(RoomDatabase db, SharedSQLiteStatement statement, Object... args) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = statement.acquire();
        bind(stmt, args);
        db.beginTransaction();
        try {
            int result = stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            statement.release(stmt);
        }
    }

    /**
     * Runs a one-off UPDATE or DELETE statement in its own transaction (or the caller's).
     */
    static int execute(RoomDatabase db, String sql, Object... args) {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = null;
        db.beginTransaction();
        try {
            stmt = db.compileStatement(sql);
            bind(stmt, args);
            int result = stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            AppUtils.closeQuietly(stmt);
        }
    }

    /**
     * The first column of the first row as an int; 0 when there is no row.
     */
    static int queryInt(RoomDatabase db, String sql, Object... args) {
        final RoomSQLiteQuery statement = query(sql, args);
        db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(db, statement, false);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    static boolean queryBoolean(RoomDatabase db, String sql, Object... args) {
        return queryInt(db, sql, args) != 0;
    }

    /**
     * Runs body in one transaction, so the loops of the DAO base classes commit all or nothing.
     */
    static void inTransaction(RoomDatabase db, Runnable body) {
        db.beginTransaction();
        try {
            body.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
