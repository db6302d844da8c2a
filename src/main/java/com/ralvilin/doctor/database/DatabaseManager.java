/*
 * Shares one writable SQLiteDatabase among callers through a static singleton and a reference
 * count. initializeInstance2 must run before getInstance, which throws otherwise. Each getDatabase
 * call must be matched by one closeDatabase call. When the count climbs from zero back to one, the
 * database is opened again from the helper.
 */
package com.ralvilin.doctor.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private AtomicInteger refCount = new AtomicInteger();

    private static DatabaseManager instance;
    private SQLiteDatabase database;
    private static SQLiteOpenHelper helper;

    public static synchronized DatabaseManager getInstance() {
        if(instance == null)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance2(..) method first.");

        return instance;
    }

    /**
     * Calls after the first are ignored, so the first helper passed stays in use.
     */
    public static synchronized void initializeInstance2(SQLiteOpenHelper openHelper) {
        if(instance == null) {
            instance = new DatabaseManager();
            helper = openHelper;
        }
    }

    // Opens the database on the first reference; later callers share it
    public synchronized SQLiteDatabase getDatabase() {
        if(refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    // Closes the database once the last reference is released
    public synchronized void closeDatabase() {
        if(refCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
