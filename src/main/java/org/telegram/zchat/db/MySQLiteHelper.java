/*
 * Keeps a second database, GruposDB, whose grupos table pairs an autoincrementing ordem key with a
 * separate id, and converts its rows to and from dataGrupos. addBook appends rows, getBook and
 * getAllBooks read them newest ordem first, updateBook and deleteBook match on id, and
 * deleteAllBook empties the table. Reads pick columns by position in COLUMNS, so that array, the
 * CREATE statement and the setter calls must stay in the same order. Most calls log their input or
 * result through FileLog under the FIREBASE tag.
 */
package org.telegram.zchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

import org.telegram.messenger.FileLog;

public class MySQLiteHelper extends SQLiteOpenHelper {
    private String TAG = "FIREBASE";

    //Database Version
    private static final int DATABASE_VERSION = 7;

    //Database Name
    private static final String DATABASE_NAME = "GruposDB";

    //table names
    private static final String TABLE_GRUPOS = "grupos";

    //grupos Table Columns names
    private static final String KEY_ORDER = "ordem";
    /**
     * id has no uniqueness rule in this schema, so several rows can share one id, each with its
     * own ordem.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITULO = "titulo";
    private static final String KEY_INFORMACOES = "informacoes";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FOTO = "foto";
    private static final String KEY_ISGROUP = "isGroup";
    private static final String KEY_LANG = "lang";
    private static final String KEY_QTD = "qtd";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * getBook and getAllBooks read cursor positions 0 to 9 against this order, so ordem must stay
     * at index 0 and timestamp at index 9.
     */
    private static final String[] COLUMNS = {KEY_ORDER, KEY_ID, KEY_TITULO, KEY_INFORMACOES, KEY_USERNAME, KEY_FOTO, KEY_ISGROUP, KEY_LANG, KEY_QTD, KEY_TIMESTAMP};

    /**
     * Version 7; opening a database stored with a lower version runs onUpgrade.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each insert an ordem larger than any used before, even after
        // deletes, which is what the DESC ordering in the reads relies on.
        String CREATE_GRUPOS_TABLE = "CREATE TABLE " + TABLE_GRUPOS + " ( " + KEY_ORDER + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ID + " INTEGER, " + KEY_TITULO + " TEXT, " + KEY_INFORMACOES + " TEXT, " + KEY_USERNAME + " TEXT, " + KEY_FOTO + " TEXT, " + KEY_ISGROUP + " TEXT, " + KEY_LANG + " TEXT, "
                + KEY_QTD + " TEXT, " + KEY_TIMESTAMP + " TEXT " + ")";

        //create grupos table
        db.execSQL(CREATE_GRUPOS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all stored rows and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS grupos");
        onCreate(db);
    }

    /**
     * Adds a new row rather than replacing one: adding id 5 twice leaves two rows with id 5 and
     * different ordem values. ordem is left out so SQLite assigns it.
     */
    public void addBook(dataGrupos grupo) {
        //for logging
        FileLog.e(TAG, "addBook: " + grupo.toString());

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, grupo.getId());
        values.put(KEY_TITULO, grupo.getTitulo());
        values.put(KEY_INFORMACOES, grupo.getInformacoes());
        values.put(KEY_USERNAME, grupo.getUsername());
        values.put(KEY_FOTO, grupo.getFoto());
        values.put(KEY_ISGROUP, grupo.getIsGroup());
        values.put(KEY_LANG, grupo.getLang());
        values.put(KEY_QTD, grupo.getQtd());
        values.put(KEY_TIMESTAMP, grupo.getTimestamp());

        db.insert(TABLE_GRUPOS, null, values);
        //close database
        db.close();
    }

    /**
     * Rows can share an id, so sorting by ordem descending makes the first cursor row the most
     * recently added one with that id.
     */
    public dataGrupos getBook(int id) {
        //build query
        SQLiteDatabase db = this.getReadableDatabase();

        // query
        Cursor cursor = db.query(TABLE_GRUPOS,
                //column names
                COLUMNS,
                // selections
                " id = ?",
                // selection arguments
                new String[]{String.valueOf(id)},
                // group by
                null,
                // having
                null,
                // order by
                KEY_ORDER + " DESC",
                // limit
                null);
        //if we got results, get first one; an id with no stored row gives null
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        //build book object
        dataGrupos grupo = new dataGrupos();
        // Integer columns are read as strings and parsed; a NULL id comes back as a null string,
        // which Integer.parseInt rejects with a NumberFormatException.
        grupo.setOrder(Integer.parseInt(cursor.getString(0)));
        grupo.setId(Integer.parseInt(cursor.getString(1)));
        grupo.setTitulo(cursor.getString(2));
        grupo.setInformacoes(cursor.getString(3));
        grupo.setUsername(cursor.getString(4));
        grupo.setFoto(cursor.getString(5));
        grupo.setIsGroup(cursor.getString(6));
        grupo.setLang(cursor.getString(7));
        grupo.setQtd(cursor.getString(8));
        grupo.setTimestamp(cursor.getString(9));
        cursor.close();

        //log
        FileLog.e(TAG, "getBook(" + id + "): " + grupo.toString());

        //return book
        return grupo;
    }

    //get All books
    public List<dataGrupos> getAllBooks() {
        // Collects every row, newest ordem first; an empty table gives an empty list.
        List<dataGrupos> grupos = new LinkedList<dataGrupos>();
        //build the query
        SQLiteDatabase db = this.getWritableDatabase();

        //select * from grupos
        Cursor cursor = db.query(TABLE_GRUPOS,
                //colums
                COLUMNS,
                //filters
                null,
                //filter's args
                null,
                //group by
                null,
                //having
                null,
                //order by
                KEY_ORDER + " DESC",
                //limit
                null);

        //parse all results
        dataGrupos grupo = null;
        if (cursor.moveToFirst()) {
            do {
                grupo = new dataGrupos();
                grupo.setOrder(Integer.parseInt(cursor.getString(0)));
                grupo.setId(Integer.parseInt(cursor.getString(1)));
                grupo.setTitulo(cursor.getString(2));
                grupo.setInformacoes(cursor.getString(3));
                grupo.setUsername(cursor.getString(4));
                grupo.setFoto(cursor.getString(5));
                grupo.setIsGroup(cursor.getString(6));
                grupo.setLang(cursor.getString(7));
                grupo.setQtd(cursor.getString(8));
                grupo.setTimestamp(cursor.getString(9));
                //add to grupos list
                grupos.add(grupo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Logs the whole list, one toString summary per row.
        FileLog.e(TAG, "getAllBooks() : " + grupos.toString());
        //return books
        return grupos;
    }

    /**
     * Matches rows by id, not by ordem. Neither id nor ordem is among the values, so both stay
     * unchanged. Returns the number of rows changed.
     */
    public int updateBook(dataGrupos book) {
        SQLiteDatabase db = this.getWritableDatabase();

        //values to update
        ContentValues values = new ContentValues();
        values.put(KEY_TITULO, book.getTitulo());
        values.put(KEY_INFORMACOES, book.getInformacoes());
        values.put(KEY_USERNAME, book.getUsername());
        values.put(KEY_FOTO, book.getFoto());
        values.put(KEY_ISGROUP, book.getIsGroup());
        values.put(KEY_LANG, book.getLang());
        values.put(KEY_QTD, book.getQtd());
        values.put(KEY_TIMESTAMP, book.getTimestamp());

        // updating row
        int i = db.update(TABLE_GRUPOS,
                //column to update
                values,
                // selection
                KEY_ID + " = ?",
                // selection arg
                new String[]{String.valueOf(book.getId())});

        //close
        db.close();

        return i;
    }

    // Deleting single book
    public void deleteBook(dataGrupos book) {
        // get writable database
        SQLiteDatabase db = this.getWritableDatabase();

        //delete book
        db.delete(TABLE_GRUPOS,
                KEY_ID + " = ?",
                new String[]{String.valueOf(book.getId())});

        //close database
        db.close();

        // The log uses the object passed in; by now every row sharing its id is gone, not only
        // one.
        FileLog.e(TAG, "deleteBook: " + book.toString());

    }

    /**
     * A null where clause deletes every row; ordem values keep climbing after this because
     * AUTOINCREMENT never reuses them.
     */
    public void deleteAllBook() {
        // get writable database
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_GRUPOS, null, null);

        //close database
        db.close();

        FileLog.e(TAG, "deleteAllBook");

    }

}
