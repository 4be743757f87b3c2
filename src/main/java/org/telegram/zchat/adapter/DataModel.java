/*
 * Holds a title, informacoes, foto and members, all as strings set once in the constructor and
 * read only through the getters.
 */
package org.telegram.zchat.adapter;

public class DataModel {
    String titulo;
    String informacoes;
    String foto;
    String members;

    public DataModel(String titulo, String informacoes, String foto, String members) {
        this.titulo = titulo;
        this.informacoes = informacoes;
        this.foto = foto;
        this.members = members;

    }

    public String getMembers() {
        return members;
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
}
