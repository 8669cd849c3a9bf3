/*
 * Stores purchased product ids in purchase.db, in one table whose only column is a TEXT primary
 * key. The constructor opens the database for writing at once, and every query, insert and delete
 * uses that one handle until close closes it through the helper.
 */
package ru.prinoto.stickman.bullying;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite table of the ids of purchased (unlocked) products.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";

    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "purchased";

    static final String COLUMN_ID = "_id";

    private final DatabaseHelper mHelper;

    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context ctx) {
        mHelper = new DatabaseHelper(ctx);
        // On first use this creates the file and runs onCreate to make the table.
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * All purchased ids, one row each, in column "_id".
     */
    public Cursor queryAllPurchasedItems() {
        // Rows come sorted by id; the caller has to close the returned cursor.
        return mDb.query(TABLE, new String[]{COLUMN_ID}, null, null, null, null, COLUMN_ID);
    }

    public boolean isPurchased(String id) {
        Cursor c = mDb.query(TABLE, new String[]{COLUMN_ID}, COLUMN_ID + "=?",
                new String[]{id}, null, null, null);
        try {
            // moveToFirst is true exactly when at least one row matches; the cursor is closed in
            // every case.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Adds the id; adding an id that is already there changes nothing.
     */
    public void insertPurchase(String id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        // With the primary key, CONFLICT_IGNORE turns a duplicate insert into a no-op instead of
        // an error.
        mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deletePurchase(String id) {
        // Deleting an id that is not stored changes nothing.
        mDb.delete(TABLE, COLUMN_ID + "=?", new String[]{id});
    }

    public void close() {
        mHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY)");
        }

        /**
         * Runs only when DATABASE_VERSION is raised, and then it does nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
