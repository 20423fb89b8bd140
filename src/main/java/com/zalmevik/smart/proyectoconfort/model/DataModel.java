/*
 * Holds an item's id and category with a size and a success flag. Gson maps each field to the JSON
 * key of the same name, and the class is Java-serializable.
 */
package com.zalmevik.smart.proyectoconfort.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataModel implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("category")
    private String category;

    @SerializedName("size")
    private int size;

    @SerializedName("success")
    private boolean success;

    /**
     * Size and success start at 0 and false. Only the two setters change them afterwards.
     */
    public DataModel(int id, String category) {
        this.id = id;
        this.category = category;
        this.size = 0;
        this.success = false;
    }

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public int getSize() {
        return size;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
