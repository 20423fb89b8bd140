/*
 * A survey read from JSON by Gson, with an id, a title, a question and its answer options. No
 * setters are declared, so values come only from parsing.
 */
package com.zalmevik.smart.proyectoconfort.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EncuestaModel implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("titulo")
    private String titulo;

    /**
     * Filled from the JSON key interrogante, not from pregunta.
     */
    @SerializedName("interrogante")
    private String pregunta;

    @SerializedName("respuestas")
    private List<RespuestaModel> respuestas;

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getPregunta() {
        return pregunta;
    }

    public List<RespuestaModel> getRespuestas() {
        return respuestas;
    }
}
