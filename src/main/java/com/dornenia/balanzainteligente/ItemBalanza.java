/*
 * Holds one row of the result list: its label, its formatted value text and an icon resource id.
 */
package com.dornenia.balanzainteligente;

public class ItemBalanza {

    public String nombreItem = "";
    public String valorItem = "";
    public int imagenItem = R.mipmap.ic_grasa;

    public ItemBalanza(String nombre, String valor, int imagen){
        this.nombreItem = nombre;
        this.valorItem = valor;
        this.imagenItem = imagen;
    }
}
