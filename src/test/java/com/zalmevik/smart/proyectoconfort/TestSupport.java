package com.zalmevik.smart.proyectoconfort;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalmevik.smart.proyectoconfort.activity.SigninActivity;
import com.zalmevik.smart.proyectoconfort.http.VolleyUtils;
import com.zalmevik.smart.proyectoconfort.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the REST server replacement, waiting for Volley, the sign-up form. */
final class TestSupport {

    static final String DEVICE = "robolectric-device";

    private TestSupport() {
    }

    /**
     * Points the app at the replacement server and gives the device its ANDROID_ID. Each test gets
     * its own Volley queue: a request left in flight by an earlier test would hold back the later
     * ones to the same URL, since its delivery went with that test's main looper.
     */
    static ApiServer server() throws Exception {
        Field volley = VolleyUtils.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        volley.set(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return ApiServer.shared();
    }

    /** Runs the main looper until done holds, while Volley's answer comes back in real time. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits for the activity to start another one and gives that Intent. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@correo.com";
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills SigninActivity's form and presses sign_in. */
    static SigninActivity signUp(String name, String email, String phone, String pass, String repass, boolean politica) {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(activity, R.id.input_name, name);
        type(activity, R.id.input_correo, email);
        type(activity, R.id.input_phone, phone);
        type(activity, R.id.input_pass, pass);
        type(activity, R.id.input_repass, repass);
        ((CheckBox) activity.findViewById(R.id.politica)).setChecked(politica);
        activity.findViewById(R.id.sign_in).performClick();
        return activity;
    }

    /** The options menu that MainActivity's toolbar holds. */
    static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }
}
