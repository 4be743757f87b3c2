/*
 * Carries one row of MySQLiteHelper's grupos table, with order holding the table's ordem key and
 * the other fields its columns. The nine-argument constructor sets everything except order, which
 * fits new rows whose ordem SQLite assigns on insert; rows read back get it through setOrder.
 * toString gives the one-line summary that the helper's log calls print.
 */
package org.telegram.zchat.db;

public class dataGrupos {
    /**
     * Stays 0 on objects from either constructor until setOrder runs; addBook and updateBook never
     * write it, and updates and deletes match on id instead.
     */
    private int order;
    private int id;
    private String titulo;
    private String informacoes;
    private String username;
    private String foto;
    private String isGroup;
    private String lang;
    private String qtd;
    private String timestamp;

    public dataGrupos() {
    }

    public dataGrupos(int id, String titulo, String informacoes, String username, String foto, String isGroup, String lang, String qtd, String timestamp) {
        this.id = id;
        this.titulo = titulo;
        this.informacoes = informacoes;
        this.username = username;
        this.foto = foto;
        this.isGroup = isGroup;
        this.lang = lang;
        this.qtd = qtd;
        this.timestamp = timestamp;
    }

    public String getQtd() {
        return qtd;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getOrder() {
        return order;
    }

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getInformacoes() {
        return informacoes;
    }

    public String getFoto() {
        return foto;
    }

    public String getUsername() {
        return username;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public String getLang() {
        return lang;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setInformacoes(String informacoes) {
        this.informacoes = informacoes;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Leaves out informacoes and foto, so log lines show only the fields listed here, and null
     * fields print as the text null.
     */
    @Override
    public String toString() {
        return "Book [qtd=" + qtd + ", timestamp=" + timestamp + ", order=" + order + ", id=" + id + ", titulo=" + titulo
                + ", username=" + username + ", isGroup=" + isGroup + ", lang=" + lang + "]";
    }
}
