/*
 * Keeps one lazily created Volley RequestQueue per process; callers get it through getInstance and
 * pass their requests to addToRequestQueue.
 */
package com.zalmevik.smart.proyectoconfort.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the application.
 */
public class VolleyUtils {

    private static VolleyUtils mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyUtils(Context context) {
        // The application context keeps the queue from holding any activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create a single queue.
     */
    public static synchronized VolleyUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyUtils(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
