package com.calrolix.lokplatform.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stores byte records keyed by string id, in any number of tables inside one database file. Tables
 * are created on first use, not in onCreate.
 */
public final class RecordDatabase extends SQLiteOpenHelper {

    /** The database name. */
    private static final String DATABASE_NAME = "helix.db";

    private static final UriMatcher uriMatcher;

    private static final int ROOT_URI_MATCH = 1;

    private static final int RESOURCE_URI_MATCH = 2;

    private static final int COLLECTION_URI_MATCH = 3;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.calrolix", "id", ROOT_URI_MATCH);
        uriMatcher.addURI("com.calrolix", "id/*", RESOURCE_URI_MATCH);
        uriMatcher.addURI("com.calrolix", "record", COLLECTION_URI_MATCH);
    }

    /** The database. */
    private SQLiteDatabase database = null;

    /** The context. */
    private Context context;

    /** The current table. */
    private String table;

    /**
     * Constructor.
     */
    RecordDatabase(Context context, String table) {
        // Version 1. Raising it runs onUpgrade, which drops only this instance's table.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        this.table = table;
    }

    /**
     * Ensure table. Ensure the table is created and available for operations.
     */
    private void ensureTable() {
        String testQuery =
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor;
        boolean tableExists = false;
        // The lookup binds the name as a parameter, but CREATE below concatenates it, so table
        // must be a valid SQL identifier.
        if ((cursor = database.rawQuery(testQuery, new String[] {table})) != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                tableExists = true;
            }
            cursor.close();
        }

        if (tableExists == false) {
            String createSql =
                    "CREATE TABLE " + table + " (id STRING, record BLOB);";
            database.execSQL(createSql);
        }
    }

    /**
     * Save the entity (object) into the current table.
     * @param uri the record identifier.
     * @param record the record itself.
     * @return the number if records affected.
     */
    public final int saveRecord(Uri uri, byte[] record) {
        if (uriMatcher.match(uri) != RESOURCE_URI_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Segment 1 is the uid after "id".
        String id = uri.getPathSegments().get(1);

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("record", record);

        ensureTable();
        // Updates first and inserts only when no row had this id, so ids stay unique as long as
        // all writes go through here.
        int affected = database.update(table, contentValues, "id=?", new String[] {id});

        if (affected <= 0) {
            long entryId = database.insert(table, "id", contentValues);
            // insert returns -1 on failure, which leaves affected at 0.
            if (entryId >= 0) {
                affected = 1;
            }
        }

        return affected;
    }

    /**
     * Query a table and return a cursor.
     * @param uri the record identifier.
     * @return the requested cursor over the queried table.
     */
    public final Cursor queryRecord(Uri uri) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(table);

        switch (uriMatcher.match(uri)) {
            case ROOT_URI_MATCH:
                break;

            case RESOURCE_URI_MATCH:
                String id = uri.getPathSegments().get(1);
                queryBuilder.appendWhere("id=");
                // The id is escaped as a string literal, so quotes in it cannot alter the WHERE
                // clause.
                queryBuilder.appendWhereEscapeString(id);
                break;

            case COLLECTION_URI_MATCH:
                break;

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        ensureTable();
        Cursor cursor = queryBuilder.query(
                database, null, null, null, null, null, "id DESC");
        // Registers change notifications for this uri through the context's content resolver.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Open the database connection.
     * @throws SQLiteException in case of a database error.
     */
    public final void open() throws SQLiteException {
        // Reuses an open connection. getWritableDatabase creates the file if it is missing.
        if (database == null) {
            database = getWritableDatabase();
        }
        if (database == null) {
            throw new SQLiteException("Error opening database");
        }
    }

    /**
     * Clear the table.
     * @return the record number deleted.
     */
    public final int clearTable() {
        ensureTable();
        return database.delete(table, null, null);
    }

    /**
     * Delete the record identified by the uri.
     * @param uri the record's identifier.
     * @return the total records deleted.
     */
    public final int deleteRecord(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case RESOURCE_URI_MATCH:
                String id = uri.getPathSegments().get(1);
                ensureTable();
                return database.delete(table, "id=?", new String[] {id});

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Close the connection and delete the database file.
     */
    public final void destroy() {
        // Does nothing if the database was never opened.
        if (database != null) {
            try {
                database.close();
                // Deletes the whole file, so every table goes, not only this one.
                this.context.deleteDatabase(DATABASE_NAME);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close the current connection.
     */
    @Override
    public final void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.
     * SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.
     * SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only this instance's table is dropped. onCreate is empty, and ensureTable recreates
        // tables later.
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }
}
