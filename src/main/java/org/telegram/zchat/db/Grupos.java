/*
 * Describes the grupos table and carries one row of it. The static constants name the table and
 * its columns and build the CREATE TABLE statement that GruposDbHelper runs; the instance fields,
 * getters and setters hold a single row's values. Every column except id is TEXT, so values like
 * qtd and isgroup travel as strings. A row object is built either all at once through the full
 * constructor or field by field through setters after the empty one.
 */
package org.telegram.zchat.db;

public class Grupos {

    // Table name
    public static final String TABLE_NAME = "grupos";

    // Table column names
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITULO = "titulo";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_DONO_ID = "dono_id";
    public static final String COLUMN_QTD = "qtd";
    public static final String COLUMN_INFORMACOES = "informacoes";
    public static final String COLUMN_ISGROUP = "isgroup";
    public static final String COLUMN_LANG = "lang";
    public static final String COLUMN_LANG_DONO = "lang_dono";

    /**
     * Maps to the INTEGER PRIMARY KEY column, so the table holds at most one row per id.
     */
    private int id;

    private String titulo;
    private String username;
    private String dono_id;
    private String qtd;
    private String informacoes;
    private String isgroup;
    private String lang;
    private String lang_dono;

    // Create table SQL query
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_TITULO + " TEXT,"
                    + COLUMN_USERNAME + " TEXT,"
                    + COLUMN_DONO_ID + " TEXT,"
                    + COLUMN_QTD + " TEXT,"
                    + COLUMN_INFORMACOES + " TEXT,"
                    + COLUMN_ISGROUP + " TEXT,"
                    + COLUMN_LANG + " TEXT,"
                    + COLUMN_LANG_DONO + " TEXT"
                    + ")";

    /**
     * GruposDbHelper.getAllNotes and syncGrupos start from this and fill each field with a setter.
     */
    public Grupos() {
    }

    /**
     * Parameter order follows the column order of CREATE_TABLE and the getGrupo projection;
     * swapping two String arguments still compiles but puts values in the wrong fields.
     */
    public Grupos(int id, String titulo, String username, String dono_id, String qtd,
                  String informacoes, String isgroup, String lang, String lang_dono) {
        this.id = id;
        this.titulo = titulo;
        this.username = username;
        this.dono_id = dono_id;
        this.qtd = qtd;
        this.informacoes = informacoes;
        this.isgroup = isgroup;
        this.lang = lang;
        this.lang_dono = lang_dono;
    }

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getUsername() {
        return username;
    }

    public String getDono_id() {
        return dono_id;
    }

    public String getQtd() {
        return qtd;
    }

    public String getInformacoes() {
        return informacoes;
    }

    public String getIsgroup() {
        return isgroup;
    }

    public String getLang() {
        return lang;
    }

    public String getLang_dono() {
        return lang_dono;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDono_id(String dono_id) {
        this.dono_id = dono_id;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public void setInformacoes(String informacoes) {
        this.informacoes = informacoes;
    }

    public void setIsgroup(String isgroup) {
        this.isgroup = isgroup;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLang_dono(String lang_dono) {
        this.lang_dono = lang_dono;
    }
}
