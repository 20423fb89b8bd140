package com.zalmevik.smart.proyectoconfort;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.zalmevik.smart.proyectoconfort.activity.MainActivity;
import com.zalmevik.smart.proyectoconfort.activity.SplashActivity;
import com.zalmevik.smart.proyectoconfort.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not one of the tests: Robolectric hosts the app. It starts the replacement
 * REST server and points the app at it, launches SplashActivity as the launcher does, follows the
 * Intent it starts into MainActivity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("REST server replacement: " + ApiServer.shared().url());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + main.getClass().getSimpleName());
        String[] topics = {"temperatura", "clima", "humedad", "asoleamiento", "viento"};
        for (String topic : topics) {
            TextView progress = main.findViewById(main.getResources().getIdentifier(topic + "_progress", "id", main.getPackageName()));
            boolean enabled = main.findViewById(main.getResources().getIdentifier(topic + "_btn", "id", main.getPackageName())).isEnabled();
            System.out.println("  " + topic + ": " + progress.getText() + (enabled ? " (button enabled)" : " (button disabled)"));
        }
        System.out.println("  btn_center: " + (main.findViewById(R.id.btn_center).isEnabled() ? "enabled" : "disabled"));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu: " + menu.getItem(i).getTitle());
            }
        }
    }
}
