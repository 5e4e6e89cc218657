package com.calrolix.lokplatform.persistence;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Each call opens the database for one table, works, then closes it in finally. All calls hold
 * lock, so the shared db field is used by one thread at a time.
 */
public final class PersistentStore {

    private RecordDatabase db;
    private Object lock;
    private Context context;

    public PersistentStore(Context context) {
        lock = new Object();
        this.context = context;
    }

    /**
     * Replaces db. The caller must hold lock and close the database afterwards.
     */
    private void openDatabase(Context context, String table) {
        db = new RecordDatabase(context, table);
        db.open();
    }

    private void closeDatabase() {
        db.close();
        db = null;
    }


    /**
     * Gets all records of the current table/storage.
     * @return An enumeration of all the records in the store, or null if the store is empty
     * @throws PersistentStoreException Unable to access store
     */
    public final Enumeration<byte[]> getAllRecords(String table)
            throws PersistentStoreException {

        Vector<byte[]> recordVector = new Vector<byte[]>();

        synchronized (lock) {
            openDatabase(context, table);
            Cursor cursor = null;
            try {
                // load current record identifiers
                Uri.Builder urib = new Uri.Builder();
                // Authority and path must match the patterns in RecordDatabase. Any other URI
                // throws IllegalArgumentException.
                urib.authority("com.calrolix");
                urib.path("id");
                Uri uri = urib.build();
                cursor = db.queryRecord(uri);

                // An empty table returns null, not an empty enumeration.
                if (cursor.getCount() > 0) {
                    int recordColumnIndex = cursor.getColumnIndex("record");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Blobs are copied into the vector, so the enumeration stays usable after
                        // the database closes.
                        recordVector.add(cursor.getBlob(recordColumnIndex));
                        cursor.moveToNext();
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new PersistentStoreException(e.getMessage());
            }
            finally {
                closeDatabase();
            }
        }

        // Records come in descending id order, as queryRecord sorts them.
        return recordVector.elements();
    }


    /**
     * Remove all records and the store and close it.
     * @throws PersistentStoreException Unable to access store
     */
    public final void destroy()
            throws PersistentStoreException {
        synchronized (lock) {
            // No table is needed here because destroy deletes the whole file. It also closes the
            // connection itself.
            openDatabase(context, null);

            try {
                db.destroy();
            } catch (Exception e) {
                // Failures are only printed, not thrown.
                e.printStackTrace();
            } finally {
                // The reference is dropped even if deletion failed.
                db = null;
            }
        }
    }


    /**
     * Add a record to the store. This will replace a any record that
     * exists with the same name.
     * @param table the table holding the record
     * @param uid Identifier for the record
     * @param record Byte array with the information to store
     * @throws PersistentStoreException Unable to access store
     */
    public final void putRecord(String table, String uid, byte[] record)
            throws PersistentStoreException {
        synchronized (lock) {
            openDatabase(context, table);

            try {
                // load current identifiers
                Uri.Builder urib = new Uri.Builder();
                urib.authority("com.calrolix");
                urib.path("id/" + uid);
                Uri uri = urib.build();
                // Updates a row with this uid or inserts one, so a put replaces.
                db.saveRecord(uri, record);

            } catch (Exception e) {

                e.printStackTrace();
                throw new PersistentStoreException(e.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }


    /**
     * Retreives a record.
     * @param table the table holding the record
     * @param recordId recordId The name of the record
     * @throws PersistentStoreException Unable to access store
     */
    public final byte[] getRecord(String table, String recordId)
            throws PersistentStoreException {

        synchronized (lock) {
            openDatabase(context, table);

            byte[] recordByte = null;
            try {
                Uri.Builder urib = new Uri.Builder();
                urib.authority("com.calrolix");
                urib.path("id/" + recordId);
                Uri uri = urib.build();
                Cursor cursor = db.queryRecord(uri);

                // Both zero rows and duplicate ids return null.
                if (cursor.getCount() != 1) {
                    // Missing or ambiguous record
                    cursor.close();
                    return null;
                }
                int recordColumnIndex = cursor.getColumnIndex("record");
                cursor.moveToFirst();
                recordByte = cursor.getBlob(recordColumnIndex);

                cursor.close();

            } catch (Exception e) {
                throw new PersistentStoreException(e.getMessage());
            } finally {
                closeDatabase();
            }

            return recordByte;
        }

    }


    /**
     * Delete all the records in the current table/storage.
     * @throws PersistentStoreException Unable to access store
     */
    public final void clear(String table)
            throws PersistentStoreException {

        synchronized (lock) {
            openDatabase(context, table);
            try {
                // Deletes all rows but keeps the table.
                db.clearTable();
            } catch (Exception e) {
                throw new PersistentStoreException(e.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }


    /**
     * Delete a specific record in the current table/storage.
     * @param uid the name of the record to be deleted.
     * @throws PersistentStoreException Unable to access store
     */
    public final void deleteRecord(String table, String uid)
            throws PersistentStoreException {

        synchronized (lock) {
            openDatabase(context, table);
            try {
                Uri.Builder urib = new Uri.Builder();
                urib.authority("com.calrolix");
                urib.path("id/" + uid);
                Uri uri = urib.build();
                // Deleting an absent uid is not an error.
                db.deleteRecord(uri);

            } catch (Exception e) {
                e.printStackTrace();
                throw new PersistentStoreException(e.getMessage());
            } finally {
                closeDatabase();
            }
        }

    }

    /**
     * @return the record count in the current storage.
     */
    public final int count(String table) throws PersistentStoreException {
        synchronized (lock) {
            int result = 0;
            openDatabase(context, table);
            try {
                Uri.Builder urib = new Uri.Builder();
                urib.authority("com.calrolix");
                urib.path("id");
                Uri uri = urib.build();
                Cursor cursor = db.queryRecord(uri);
                // Counts every row through the "id" URI; a new or empty table gives 0.
                result = cursor.getCount();
                try {
                    // A close failure is ignored so that the count is still returned.
                    cursor.close();
                }
                catch (Exception e) {

                }
            } catch (Exception e) {
                throw new PersistentStoreException(e.getMessage());
            } finally {
                closeDatabase();
            }

            return result;
        }
    }

}
