/*
 * Callback pair through which Requester delivers a parsed result or readable error text.
 */
package com.zalmevik.smart.proyectoconfort.http;

public interface Responder {
    void onError(String messageError);
    void onResponse(Object response);
}
