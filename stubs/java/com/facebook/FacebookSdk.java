// Stand-in for the Facebook SDK, a sign-in service that can't be had here: it only lets the
// app's code run. No network; the stand-in's own account signs in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Nothing to set up in the stand-in. */
    public static void sdkInitialize(Context context) {
    }
}
