/*
 * One survey answer option, with an id and its text, filled by Gson from JSON.
 */
package com.zalmevik.smart.proyectoconfort.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RespuestaModel implements Serializable {

    @SerializedName("id")
    private int id;

    /**
     * Read from the JSON key texto.
     */
    @SerializedName("texto")
    private String respuesta;

    public int getId() {
        return id;
    }

    public String getRespuesta() {
        return respuesta;
    }
}
