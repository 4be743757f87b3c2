/*
 * Holds one record of seven values: the ints id and update plus the strings nome, sobrenome, fone,
 * username and regid, each with a getter and setter. An instance is filled either at once through
 * the full constructor, whose parameters follow the field order, or step by step through setters
 * after the empty constructor. Nothing here checks or stores the values, so null strings and any
 * int are kept as given.
 */
package org.telegram.zchat.db;

public class Usuarios {

    private int id;
    private String nome;
    private String sobrenome;
    private String fone;
    private String username;
    private String regid;
    private int update;

    public Usuarios() {
    }

    public Usuarios(int id, String nome, String sobrenome, String fone, String username, String regid, int update) {
        this.id = id;
        this.nome = nome;
        this.sobrenome = sobrenome;
        this.fone = fone;
        this.username = username;
        this.regid = regid;
        this.update = update;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getSobrenome() {
        return sobrenome;
    }

    public String getFone() {
        return fone;
    }

    public String getUsername() {
        return username;
    }

    public String getRegid() {
        return regid;
    }

    public int getUpdate() {
        return update;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setSobrenome(String sobrenome) {
        this.sobrenome = sobrenome;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }

    public void setUpdate(int update) {
        this.update = update;
    }
}
