package com.telmerex.bleplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the mapping between a filename and its wallet customer app id plus qualifier.
 */
public final class AliasDatabase extends SQLiteOpenHelper
{
    /**
     * Schema version 1. onUpgrade does nothing, so raising the version leaves the table unchanged.
     */
    AliasDatabase(Context context)
    {
        super(context, "bleplugin.db", null, 1);
    }

    /**
     * Looks for the filename in the database and returns a project instance if found
     *
     * @param filename the filename to look up
     * @return the stored entry, or null if not found
     */
    public final ProjectFile findByFilename(String filename)
    {
        // Each method opens and closes the database itself, so no returned object holds a cursor.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("alias",
                new String[]{"wcaid", "qualifier"},
                "filename=?",
                new String[]{filename}, null, null, null);
        if (cursor.moveToFirst())
        {
            // The filename is kept as the entry's fileId.
            ProjectFile data = new ProjectFile();
            data.setFileId(filename);
            data.setWalletCustomerAppId(cursor.getString(0));
            data.setQualifier(cursor.getInt(1));

            cursor.close();
            db.close();
            return data;
        }

        cursor.close();
        db.close();
        return null;
    }

    public final ProjectFile findByWcaidAndQualifier(String wcaid, int qualifier)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("alias",
                new String[]{"filename"},
                "wcaid=? AND qualifier=?",
                new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);
        if (cursor.moveToFirst())
        {
            ProjectFile data = new ProjectFile();
            data.setFileId(cursor.getString(0));
            data.setWalletCustomerAppId(wcaid);
            data.setQualifier(qualifier);

            cursor.close();
            db.close();
            return data;
        }

        cursor.close();
        db.close();
        return null;
    }

    /**
     * Saves the given alias in combination with the filename
     *
     * @param filename the filename
     * @param wcaid the wallet customer app id
     * @param qualifier the qualifier
     */
    public final void saveAlias(String filename, String wcaid, int qualifier)
    {
        // A filename may map to only one wcaid and qualifier pair; saving the same pair again is
        // accepted.
        ProjectFile existing = this.findByFilename(filename);
        if (existing != null)
        {
            if (existing.getWalletCustomerAppId().equals(wcaid) && existing.getQualifier() == qualifier)
            {
                // ok, already stored with the same values
            }
            else
            {
                throw new PluginException(-103,
                        "filename already exist with a different walletCustomerAppId + qualifier");
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("wcaid", wcaid);
        values.put("qualifier", qualifier);

        // If the pair is already stored under another filename, that row is rewritten with this
        // filename, so each pair keeps a single row.
        Cursor cursor = db.query("alias",
                new String[]{"filename"},
                "wcaid=? AND qualifier=?",
                new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);

        if (cursor.moveToFirst())
        {
            // The row comes from the query just above, so zero updated rows means it disappeared
            // between the two calls.
            if (db.update("alias", values, "filename=?", new String[]{cursor.getString(0)}) == 0)
            {
                throw new PluginException(-100, "file not found in database");
            }
        }
        else
        {
            // No row holds this pair yet, so a new one is added with the created column left
            // empty.
            db.insert("alias", null, values);
        }

        cursor.close();
        db.close();
    }

    /**
     * Removes the filename from the database if it was previously stored
     *
     * @param filename the filename to remove
     */
    public final void deleteAlias(String filename)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("alias", "filename=?", new String[]{filename});

        db.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // id is the row key. This class never writes the created column.
        db.execSQL("CREATE TABLE alias (id INTEGER PRIMARY KEY, filename TEXT, wcaid TEXT, qualifier INTEGER, created INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
