/*
 * Extends SQLiteOpenHelper with helpers that compile, bind and run statements, plus a bulk-write
 * mode that keeps one transaction open across many writes. beginBulk opens it, continueBulk
 * commits the work so far and opens a fresh one, and endBulk commits and closes it. The
 * inTransaction flag makes each of these a no-op when called in the wrong state.
 */
package com.belverex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SQLiteOpenHelperEx extends SQLiteOpenHelper {
    boolean inTransaction = false;

    public SQLiteOpenHelperEx(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Nullable
    SQLiteStatement makeStatement(@NotNull SQLiteDatabase db, String sql) {
        return db.compileStatement(sql);
    }

    /**
     * Statement parameter indexes start at 1.
     */
    void bindParameter(@NotNull SQLiteStatement st, int p, long val) {
        st.bindLong(p, val);
    }

    /**
     * Null values are bound as SQL NULL instead of being passed to bindString or bindBlob.
     */
    void bindParameter(@NotNull SQLiteStatement st, int p, @Nullable String val) {
        if (val != null) {
            st.bindString(p, val);
        } else {
            st.bindNull(p);
        }
    }

    void bindParameter(@NotNull SQLiteStatement st, int p, @Nullable byte[] val) {
        if (val != null) {
            st.bindBlob(p, val);
        } else {
            st.bindNull(p);
        }
    }

    void executeUpdate(@NotNull SQLiteStatement st) {
        st.execute();
    }

    void executeInsert(@NotNull SQLiteStatement st) {
        st.executeInsert();
    }

    /**
     * Returns the number of rows changed.
     */
    int executeDelete(@NotNull SQLiteStatement st) {
        return st.executeUpdateDelete();
    }

    /**
     * Начинает транзакцию БД для массовой вставки данных.
     */
    public synchronized void beginBulk() {
        // Calling this again while a bulk transaction is already open does nothing, so
        // transactions are never nested.
        if (!inTransaction) {
            getWritableDatabase().beginTransaction();
            inTransaction = true;
        }
    }

    /**
     * Фиксирует транзакцию без потери прогресса.
     */
    public synchronized void continueBulk() {
        if (inTransaction) {
            // Commits the rows written so far, then starts a new transaction right away so the
            // bulk run carries on. SQLiteDatabase ties each transaction to the thread that began
            // it.
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
            getWritableDatabase().beginTransaction();
        }
    }

    /**
     * Фиксирует и завершает транзакцию
     */
    public synchronized void endBulk() {
        if (inTransaction) {
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
            inTransaction = false;
        }
    }
}
