/*
 * Shows the survey menu: five sections, each with a progress label and a button that opens
 * EncuestaActivity for its id. Progress comes from a JSON array of DataModel stored under key
 * "DATA" in the "DATA" preferences; onCreate reads it with Gson, starts a fresh five-entry list
 * when none exists or all entries report success, and saves the new list back. The options menu
 * reflects the "USER" preferences written by LoginActivity, and logout clears them except for the
 * email. While the activity lives it receives location updates from the GPS and network providers
 * and keeps the latest fix in mLocation.
 */
package com.zalmevik.smart.proyectoconfort.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.zalmevik.smart.proyectoconfort.App;
import com.zalmevik.smart.proyectoconfort.R;
import com.zalmevik.smart.proyectoconfort.model.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The location requests run only after the permission check in onCreate; the annotation silences
 * the lint warning on those calls.
 */
@SuppressWarnings("MissingPermission")
public class MainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Latest fix from either provider, null until the first update; being static, it is shared
     * across MainActivity instances and readable without one.
     */
    public static Location mLocation;
    String TAG = MainActivity.class.getSimpleName();
    public SharedPreferences mData;
    /**
     * Entries in stored order; isSuccess looks them up by id.
     */
    List<DataModel> mDataModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setTitle(" ");
        setSupportActionBar(toolbar);

        mData = this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        mDataModel = new ArrayList<>();

        // A missing key yields "[]" and so an empty list. Arrays.asList returns a fixed-size list,
        // so its items are copied into the ArrayList, which the clear and add calls below need.
        mDataModel.addAll(Arrays.asList(new Gson().fromJson(mData.getString("DATA", "[]"), DataModel[].class)));

        // isComplete stays true only if every entry reports success, which an empty list also
        // satisfies.
        boolean isComplete = true;
        for (DataModel d: mDataModel){
            if (!d.isSuccess()){
                isComplete = false;
            }
        }
        // An empty list means no survey has been started yet
        if (isComplete && !mDataModel.isEmpty()){
            Toast.makeText(this, "Encuesta completada", Toast.LENGTH_LONG).show();
            mDataModel.clear();
        }

        // Reached on first run and right after a completed survey was cleared. The list is saved
        // at once so the next onCreate reads these ids instead of seeding again.
        if (mDataModel.size() == 0) {
            mDataModel.add(new DataModel(4, "Temperatura"));
            mDataModel.add(new DataModel(3, "Clima"));
            mDataModel.add(new DataModel(2, "Humedad"));
            mDataModel.add(new DataModel(1, "Asoleamiento"));
            mDataModel.add(new DataModel(9, "Viento"));

            mData.edit().putString("DATA", new Gson().toJson(mDataModel)).apply();
        }

        ImageButton center = (ImageButton) findViewById(R.id.btn_center);
        center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.tracker().send(new HitBuilders.EventBuilder("ui", "click")
                        .setLabel("Center")
                        .build());
            }
        });

        TextView progressTemperatura = (TextView) findViewById(R.id.temperatura_progress);
        // A section is either done or not, so the label is only 100% or 0%; a done section's
        // button is disabled and gets no listener.
        progressTemperatura.setText(isSuccess(4) ? "100%": "0%");
        ImageButton temperatura = (ImageButton) findViewById(R.id.temperatura_btn);
        if (isSuccess(4)) {
            temperatura.setEnabled(false);
        } else {
            temperatura.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.tracker().send(new HitBuilders.EventBuilder("ui", "open")
                            .setLabel("Temperatura")
                            .build());

                    Intent intent = new Intent(MainActivity.this, EncuestaActivity.class);
                    // EncuestaActivity receives the section id under the extra key "DATA", the
                    // same id isSuccess checks here.
                    intent.putExtra("DATA", 4);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        TextView progressClima = (TextView) findViewById(R.id.clima_progress);
        // Same pattern as the first section, with id 3; the following three sections use ids 2, 1
        // and 9.
        progressClima.setText(isSuccess(3) ? "100%": "0%");
        ImageButton clima = (ImageButton) findViewById(R.id.clima_btn);
        if (isSuccess(3)) {
            clima.setEnabled(false);
        } else {
            clima.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.tracker().send(new HitBuilders.EventBuilder("ui", "open")
                            .setLabel("Clima")
                            .build());

                    Intent intent = new Intent(MainActivity.this, EncuestaActivity.class);
                    intent.putExtra("DATA", 3);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        TextView progressHumedad = (TextView) findViewById(R.id.humedad_progress);
        progressHumedad.setText(isSuccess(2) ? "100%": "0%");
        ImageButton humedad = (ImageButton) findViewById(R.id.humedad_btn);
        if (isSuccess(2)) {
            humedad.setEnabled(false);
        } else {
            humedad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.tracker().send(new HitBuilders.EventBuilder("ui", "open")
                            .setLabel("Humedad")
                            .build());

                    Intent intent = new Intent(MainActivity.this, EncuestaActivity.class);
                    intent.putExtra("DATA", 2);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        TextView progressAsoleamiento = (TextView) findViewById(R.id.asoleamiento_progress);
        progressAsoleamiento.setText(isSuccess(1) ? "100%": "0%");
        ImageButton sol = (ImageButton) findViewById(R.id.asoleamiento_btn);
        if (isSuccess(1)) {
            sol.setEnabled(false);
        } else {
            sol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.tracker().send(new HitBuilders.EventBuilder("ui", "open")
                            .setLabel("Asoleamiento")
                            .build());

                    Intent intent = new Intent(MainActivity.this, EncuestaActivity.class);
                    intent.putExtra("DATA", 1);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        TextView progressViento = (TextView) findViewById(R.id.viento_progress);
        progressViento.setText(isSuccess(9) ? "100%": "0%");
        ImageButton viento = (ImageButton) findViewById(R.id.viento_btn);
        if (isSuccess(9)) {
            viento.setEnabled(false);
        } else {
            viento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.tracker().send(new HitBuilders.EventBuilder("ui", "open")
                            .setLabel("Viento")
                            .build());

                    Intent intent = new Intent(MainActivity.this, EncuestaActivity.class);
                    intent.putExtra("DATA", 9);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either permission is enough to request updates; with neither, no updates start and the
        // settings dialog is never shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Minimum interval 500 ms and distance 0, so each fix a provider reports reaches
            // onLocationChanged; both providers feed the same listener.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, this);

            // The dialog appears only when both providers are off; its button opens the system
            // location settings, and nothing here checks again on return.
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // Setting Dialog Message
                alertDialogBuilder.setMessage("Debe activar el gps");

                alertDialogBuilder.setPositiveButton("activar",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                // Showing Alert Message
                alertDialogBuilder.create().show();
            }
        }
    }

    /**
     * Returns the flag of the first entry with the given id, or false when no entry has it.
     */
    private Boolean isSuccess(int tipo){
        for (DataModel d: mDataModel){
            if (d.getId() == tipo){
                return d.isSuccess();
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem loginMenu = menu.findItem(R.id.action_login);
        MenuItem profileMenu = menu.findItem(R.id.action_profile);
        MenuItem logoutMenu = menu.findItem(R.id.action_logout);

        // A non-empty AUTH_TOKEN, written by LoginActivity after a successful reply, marks the
        // user as logged in.
        String token = getSharedPreferences("USER",MODE_PRIVATE).getString("AUTH_TOKEN", "");

        if (!token.equals("")){
            loginMenu.setVisible(false);
            String name = getSharedPreferences("USER",MODE_PRIVATE).getString("USER_NAME", "");
            // With no stored name the profile item is hidden; setTitle still runs but has no
            // visible effect.
            if (name.equals("")) {
                profileMenu.setVisible(false);
            }
            profileMenu.setTitle(name);
        }else {
            logoutMenu.setVisible(false);
            profileMenu.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Ends any Facebook session as well as the app's stored one.
                LoginManager.getInstance().logOut();
                // Everything in "USER" is cleared except the email, which LoginActivity reads back
                // to prefill its field; DEVICE_ID and the provider are dropped too.
                String mail = getSharedPreferences("USER", MODE_PRIVATE).getString("EMAIL", "");
                getSharedPreferences("USER", Context.MODE_PRIVATE).edit().clear().putString("EMAIL", mail).apply();
                startActivity(new Intent(this, SplashActivity.class));
                this.finish();
                return true;
            case R.id.action_login:
                startActivity(new Intent(this, LoginActivity.class));
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The updates requested in onCreate end with this screen, so no finished one keeps them.
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the previous fix whichever provider sent it, so a network fix can replace a
        // GPS one.
        mLocation = location;
        Log.i(TAG, "onLocationChanged: "+ new Gson().toJson(location));
    }

    /**
     * Provider status changes are ignored; the settings prompt is only checked in onCreate.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
