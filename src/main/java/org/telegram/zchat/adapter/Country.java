package org.telegram.zchat.adapter;

/**
 * One row of CountryAdapter: a group's title, its text and the username its icon is loaded by.
 */
public class Country {
    String titulo;
    String texto;
    String imagem;

    public Country(String titulo, String texto, String imagem) {
        this.titulo = titulo;
        this.texto = texto;
        this.imagem = imagem;
    }
}
