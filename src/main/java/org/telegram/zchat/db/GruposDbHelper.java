/*
 * Manages the groups_db database through SQLiteOpenHelper and offers insert, lookup, list, count,
 * update and delete calls on the table that Grupos defines. Each call gets a database from the
 * helper, then either builds ContentValues from arguments or runs a query and maps cursor rows to
 * Grupos objects by column name. getAllNotes and syncGrupos read every row the same way; the first
 * returns a list with the highest id first, the second turns the rows into a JSON string with
 * Gson. Several calls close the database afterwards, and the next get call reopens it.
 */
package org.telegram.zchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GruposDbHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "groups_db";

    /**
     * Version 1; raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing
     * databases, which drops every stored row before recreating the table.
     */
    public GruposDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created, so edits to Grupos.CREATE_TABLE reach
     * existing installs only through a version bump and onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create grupos table
        db.execSQL(Grupos.CREATE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + Grupos.TABLE_NAME);

        // Create tables again
        onCreate(db);

    }

    /**
     * Returns the rowid of the new row, which equals id because id is the INTEGER PRIMARY KEY, or
     * -1 when SQLiteDatabase.insert fails, for example when a row with that id already exists; it
     * reports that instead of throwing.
     */
    public long insertGrupo(int id, String titulo, String username, String dono_id, String qtd,
                                 String informacoes, String isgroup, String lang, String lang_dono) {
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The caller chooses the id; nothing here assigns one.
        values.put(Grupos.COLUMN_ID, id);
        values.put(Grupos.COLUMN_TITULO, titulo);
        values.put(Grupos.COLUMN_USERNAME, username);
        values.put(Grupos.COLUMN_DONO_ID, dono_id);
        values.put(Grupos.COLUMN_QTD, qtd);
        values.put(Grupos.COLUMN_INFORMACOES, informacoes);
        values.put(Grupos.COLUMN_ISGROUP, isgroup);
        values.put(Grupos.COLUMN_LANG, lang);
        values.put(Grupos.COLUMN_LANG_DONO, lang_dono);

        // insert row
        long id_new = db.insert(Grupos.TABLE_NAME, null, values);

        // close db connection
        db.close();

        // return newly inserted row id
        return id_new;
    }

    /**
     * Looks up one row by primary key. An id with no stored row gives null.
     */
    public Grupos getGrupo(long id) {
        // get readable database as we are not inserting anything
        SQLiteDatabase db = this.getReadableDatabase();

        // Names all nine columns and binds the id as a string argument, so each getColumnIndex
        // call below finds its column.
        Cursor cursor = db.query(Grupos.TABLE_NAME,
                new String[]{Grupos.COLUMN_ID, Grupos.COLUMN_TITULO, Grupos.COLUMN_USERNAME, Grupos.COLUMN_DONO_ID, Grupos.COLUMN_QTD,
                        Grupos.COLUMN_INFORMACOES, Grupos.COLUMN_ISGROUP, Grupos.COLUMN_LANG, Grupos.COLUMN_LANG_DONO},
                Grupos.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // Closing before the early return keeps an empty lookup from leaving the cursor open.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // prepare note object
        Grupos note = new Grupos(
                cursor.getInt(cursor.getColumnIndex(Grupos.COLUMN_ID)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_TITULO)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_USERNAME)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_DONO_ID)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_QTD)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_INFORMACOES)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_ISGROUP)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG)),
                cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG_DONO)));

        // close the cursor
        cursor.close();

        return note;
    }

    /**
     * Each row becomes a fresh Grupos filled by setters, highest id first; an empty table gives an
     * empty list, never null.
     */
    public List<Grupos> getAllNotes() {
        List<Grupos> grupos = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + Grupos.TABLE_NAME + " ORDER BY " +
                Grupos.COLUMN_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Grupos grupo = new Grupos();
                grupo.setId(cursor.getInt(cursor.getColumnIndex(Grupos.COLUMN_ID)));
                grupo.setTitulo(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_TITULO)));
                grupo.setUsername(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_USERNAME)));
                grupo.setDono_id(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_DONO_ID)));
                grupo.setQtd(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_QTD)));
                grupo.setInformacoes(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_INFORMACOES)));
                grupo.setIsgroup(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_ISGROUP)));
                grupo.setLang(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG)));
                grupo.setLang_dono(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG_DONO)));

                grupos.add(grupo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // close db connection
        db.close();

        // return notes list
        return grupos;
    }

    /**
     * Counts by fetching every row and reading the cursor size, so the work grows with the table;
     * an empty table gives 0.
     */
    public int getGroupsCount() {
        String countQuery = "SELECT  * FROM " + Grupos.TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    /**
     * Matches on the object's id and writes all nine columns, id with its unchanged value; returns
     * the number of rows changed, 0 when no row has that id.
     */
    public int updateGrupo(Grupos grupo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Grupos.COLUMN_ID, grupo.getId());
        values.put(Grupos.COLUMN_TITULO, grupo.getTitulo());
        values.put(Grupos.COLUMN_USERNAME, grupo.getUsername());
        values.put(Grupos.COLUMN_DONO_ID, grupo.getDono_id());
        values.put(Grupos.COLUMN_QTD, grupo.getQtd());
        values.put(Grupos.COLUMN_INFORMACOES, grupo.getInformacoes());
        values.put(Grupos.COLUMN_ISGROUP, grupo.getIsgroup());
        values.put(Grupos.COLUMN_LANG, grupo.getLang());
        values.put(Grupos.COLUMN_LANG_DONO, grupo.getLang_dono());

        // updating row
        return db.update(Grupos.TABLE_NAME, values, Grupos.COLUMN_ID + " = ?",
                new String[]{String.valueOf(grupo.getId())});
    }

    /**
     * An id with no row deletes nothing; the count of removed rows is not passed back.
     */
    public void deleteGrupo(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(Grupos.TABLE_NAME, Grupos.COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    public int deleteAllGrupo() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A where clause of "1" matches every row and makes delete return how many it removed, so
        // total is the number of rows cleared.
        int total = db.delete(Grupos.TABLE_NAME, "1", null);
        db.close();
        return total;
    }

    /**
     * Reads rows as getAllNotes does but without ORDER BY, then Gson writes a JSON array whose
     * keys are the Grupos field names such as id, titulo and lang_dono; null fields are left out
     * and an empty table gives "[]".
     */
    public String syncGrupos() {
        List<Grupos> grupos = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + Grupos.TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Grupos grupo = new Grupos();
                grupo.setId(cursor.getInt(cursor.getColumnIndex(Grupos.COLUMN_ID)));
                grupo.setTitulo(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_TITULO)));
                grupo.setUsername(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_USERNAME)));
                grupo.setDono_id(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_DONO_ID)));
                grupo.setQtd(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_QTD)));
                grupo.setInformacoes(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_INFORMACOES)));
                grupo.setIsgroup(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_ISGROUP)));
                grupo.setLang(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG)));
                grupo.setLang_dono(cursor.getString(cursor.getColumnIndex(Grupos.COLUMN_LANG_DONO)));

                grupos.add(grupo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // close db connection
        db.close();

        // return list as JSON
        String json = new Gson().toJson(grupos);
        return json;

    }

}
