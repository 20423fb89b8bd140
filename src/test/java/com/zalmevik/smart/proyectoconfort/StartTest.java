/*
 * Checks the launch path as the launcher runs it. SplashActivity starts an Intent for
 * MainActivity, and MainActivity built from that Intent shows 0% in all five topic progress views
 * and stores the topics as a five-element JSON array under "DATA".
 */
package com.zalmevik.smart.proyectoconfort;

import android.content.Intent;
import android.widget.TextView;

import com.zalmevik.smart.proyectoconfort.activity.MainActivity;
import com.zalmevik.smart.proyectoconfort.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWithFiveTopicsAtZero() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Under Robolectric the started Intent is only recorded, so MainActivity is built from it
        // here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[]{R.id.temperatura_progress, R.id.clima_progress, R.id.humedad_progress,
                R.id.asoleamiento_progress, R.id.viento_progress}) {
            assertEquals("0%", ((TextView) main.findViewById(id)).getText().toString());
        }
        // Mode 0 is MODE_PRIVATE; of the seeded data, only the array's length of five is checked.
        String data = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).getString("DATA", "");
        assertEquals(5, new com.google.gson.JsonParser().parse(data).getAsJsonArray().size());
    }
}
