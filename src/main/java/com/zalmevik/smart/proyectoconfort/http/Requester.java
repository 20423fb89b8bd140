/*
 * Wraps each server endpoint in a static method. Each method builds a Volley JsonObjectRequest
 * against URL, adds it to the queue from VolleyUtils.getInstance, and reports back through a
 * Responder. Failures from every endpoint go through onResponserError, which turns the VolleyError
 * into a Spanish message and calls Responder.onError. The login and sign-up calls read uppercase
 * keys from a JSONObject, send them as a form-urlencoded body and, on success, hand over the
 * response's "data" object; the category calls pass the whole response. setRespuestas sends a
 * prepared body string with the token in an AUTHENTICATION header.
 */
package com.zalmevik.smart.proyectoconfort.http;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Requester {

    // The proyectoconfort.api.url system property points the app at another server.
    private static final String URL = System.getProperty("proyectoconfort.api.url", "https://api.example");
    private static final String TAG = Requester.class.getSimpleName();

    /**
     * Builds the message in two parts. The first is a fixed text chosen by error type. The second,
     * present only if the server answered, is the status code followed by the body's "message"
     * field, or by the body with its HTML tags removed. For example, a ServerError with status 500
     * and body {"message":"x"} becomes "Error del servidor\n500: x".
     */
    private static void onResponserError(String SUB_TAG, VolleyError error, Responder mResponder) {
        String errorMessage = "";


        if (error instanceof TimeoutError) {
            errorMessage += "Tiempo de espera agotado";
        } else if (error instanceof NoConnectionError) {
            errorMessage += "No estas conectado a internet";
        } else if (error instanceof AuthFailureError) {
            errorMessage += "Error de autenticaión";
        } else if (error instanceof ServerError) {
            errorMessage += "Error del servidor";
        } else if (error instanceof NetworkError) {
            errorMessage += "Error de red";
        } else if (error instanceof ParseError) {
            errorMessage += "Datos enviados por el servidor no son validos";
        } else
            errorMessage += error.getMessage();

        if (error.networkResponse != null) {
            // The body bytes are decoded with the platform default charset.
            String body = new String(error.networkResponse.data);
            try {


                // The status prefix is appended before parsing, so it stays even when the body
                // turns out not to be JSON or lacks "message".
                errorMessage += "\n" + error.networkResponse.statusCode + ": ";
                JSONObject json = new JSONObject(body);
                errorMessage += json.getString("message");


            } catch (JSONException e) {

                // Bodies that are not JSON, such as an HTML error page, are reduced to plain text
                // because Html.fromHtml drops the tags.
                errorMessage += Html.fromHtml(body).toString();
                e.printStackTrace();
            }

        }
        Log.e(TAG, SUB_TAG + ": \n" + errorMessage);
        mResponder.onError(errorMessage);

    }

    /**
     * GETs all categories; the full response object, not a "data" member, reaches the responder.
     */
    public static void getCategorias(Context mContext, Responder mResponder) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                URL + "/categorias",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mResponder.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponserError("getCategorias()", error, mResponder);
                    }
                });


        VolleyUtils.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * catId goes into the path, so 3 gives URL + "/categorias/3/preguntas", and the full response
     * reaches the responder.
     */
    public static void getPreguntasPorCategoria(Context mContext, Responder mResponder, int catId) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                URL + "/categorias/" + catId + "/preguntas",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mResponder.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponserError("getPreguntasPorCategoria", error, mResponder);
                    }
                });


        VolleyUtils.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * POSTs the login form. On success the responder receives response.data. If that member is
     * missing, the exception is printed and neither responder callback is called.
     */
    public static void setLogin(Context mContext, final Responder mResponder, final JSONObject data) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                URL + "/usuarios/login",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries auth tokens; keep it out of the log
                        Log.d(TAG, "setLogin() ok");
                        try {
                            mResponder.onResponse(response.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponserError("setLogin()", error, mResponder);
                    }
                }
        ) {

            // Builds the device_description, email and password form fields; only email and
            // password are URL-encoded with getParamsEncoding. If a key is missing or encoding
            // fails, the parent's body is returned instead of a partial form.
            @Override
            public byte[] getBody() {
                try {
                    String body = "";

                    body += "device_description=" + data.getString("DEVICE_ID");
                    body += "&";
                    body += "email=" + URLEncoder.encode(data.getString("EMAIL"), getParamsEncoding());
                    body += "&";
                    body += "password=" + URLEncoder.encode(data.getString("PASSWORD"), getParamsEncoding());
                    return body.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                return super.getBody();
            }

            // Declares the body as form fields, matching getBody, so the server reads key=value
            // pairs rather than JSON.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };


        VolleyUtils.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * POSTs account creation for either provider. Success and failure reach the responder the same
     * way as in setLogin, including the case of a missing "data" member.
     */
    public static void setSignIn(Context mContext, final Responder mResponder, final JSONObject data) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                URL + "/usuarios/create",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries auth tokens; keep it out of the log
                        Log.d(TAG, "setSignIn() ok");
                        try {
                            mResponder.onResponse(response.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponserError("setSignIn()", error, mResponder);
                    }
                }
        ) {

            // Each section has its own try block, so a missing key drops only that section and the
            // rest of the form is still sent. The body.equals("") checks keep a leading & off when
            // earlier sections added nothing. A complete NORMAL payload yields provider,
            // device_description, nombre, email, telefono and password. A complete FACEBOOK
            // payload yields provider, device_description, nombre, email, uid, expiration_date,
            // token, sexo and url_imagen.
            @Override
            public byte[] getBody() {
                String body = "";

                try {
                    body += "provider=" + data.getString("PROVIDER");
                    body += "&";
                    body += "device_description=" + data.getString("DEVICE_ID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    body += (body.equals("") ? "" : "&");
                    // nombre, email, url_imagen, telefono and password are URL-encoded; provider,
                    // device_description, uid, token and sexo are sent as they are.
                    body += "nombre=" + URLEncoder.encode(data.getString("NAME"), getParamsEncoding());
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                try {
                    body += (body.equals("") ? "" : "&");
                    body += "email=" + URLEncoder.encode(data.getString("EMAIL"), getParamsEncoding());
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (data.getString("PROVIDER").equals("FACEBOOK")) {
                        body += (body.equals("") ? "" : "&");
                        body += "uid=" + data.getString("FACEBOOK_USER_ID");
                        body += "&";
                        // Sent as the raw epoch-millisecond number that the activity stored.
                        body += "expiration_date=" + data.getLong("FACEBOOK_TOKEN_EXPIRE");
                        body += "&";
                        body += "token=" + data.getString("FACEBOOK_TOKEN");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (data.getString("PROVIDER").equals("FACEBOOK")) {
                        body += (body.equals("") ? "" : "&");
                        body += "sexo=" + data.getString("GENDER");
                        body += "&";
                        body += "url_imagen=" + URLEncoder.encode(data.getString("URL_PICTURE_PROFILE"), getParamsEncoding());
                    } else if (data.getString("PROVIDER").equals("NORMAL")) {
                        body += (body.equals("") ? "" : "&");
                        body += "telefono=" + URLEncoder.encode(data.getString("PHONE"), getParamsEncoding());
                        body += "&";
                        body += "password=" + URLEncoder.encode(data.getString("PASSWORD"), getParamsEncoding());
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }

                // The body holds passwords and tokens; only its size is logged
                Log.d(TAG, "getBody: " + body.length() + " chars");
                try {
                    return body.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };


        VolleyUtils.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Unlike the form calls, data is passed to the request as its body text and the token goes in
     * an AUTHENTICATION header; the responder gets response.data.
     */
    public static void setRespuestas(Context mContext, final Responder mResponder, final String data,final String AUTH_TOKEN) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                URL + "/encuestas/create",
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "setRespuestas()" + "\n" + response.toString());
                        try {
                            mResponder.onResponse(response.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponserError("setRespuestas()", error, mResponder);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("AUTHENTICATION", AUTH_TOKEN);
                return params;
            }
        };


        VolleyUtils.getInstance(mContext).addToRequestQueue(request);
    }

}
