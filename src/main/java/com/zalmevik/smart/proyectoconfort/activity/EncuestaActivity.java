/*
 * Shows one survey category as a scrolling list of question cards and sends the chosen answers
 * together with the device location. On create it reads the stored DataModel list from the DATA
 * preferences, picks the entry whose id came in the launching intent, colors the toolbar and
 * status bar by its category, and requests that category's questions. The reply fills mDataSet,
 * and a null entry is appended so the adapter renders a send button last. Each card's radio group
 * writes into mQuestions, one Questions entry per question id. The send button checks location and
 * completeness, posts the answers, then marks the model successful and saves the whole list back
 * to preferences before navigating up.
 */
package com.zalmevik.smart.proyectoconfort.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.zalmevik.smart.proyectoconfort.App;
import com.zalmevik.smart.proyectoconfort.R;
import com.zalmevik.smart.proyectoconfort.http.Requester;
import com.zalmevik.smart.proyectoconfort.http.Responder;
import com.zalmevik.smart.proyectoconfort.model.DataModel;
import com.zalmevik.smart.proyectoconfort.model.EncuestaModel;
import com.zalmevik.smart.proyectoconfort.model.RespuestaModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaActivity extends AppCompatActivity {

    String TAG = EncuestaActivity.class.getSimpleName();
    /**
     * Questions from the server in display order, followed by one null sentinel once loaded;
     * adapter positions index straight into this list.
     */
    private List<EncuestaModel> mDataSet = new ArrayList<>();
    /**
     * Answers chosen so far, one entry per question id; its size is compared with the model's
     * question count before sending, and Gson serializes it as the request's items.
     */
    private List<Questions> mQuestions = new ArrayList<>();
    /**
     * Drawable resource ids chosen by category: index backs each card's number badge and action
     * backs the send button.
     */
    private int index;
    private int action;
    private EncuestaAdapter mAdapter;
    /**
     * Preferences holding the JSON array of DataModel under the key DATA; it is read at start and
     * rewritten after a successful send.
     */
    public SharedPreferences mData;
    /**
     * All stored categories, kept whole so the full list can be written back after mModel is
     * changed in place.
     */
    List<DataModel> mDataModel;
    /**
     * The entry of mDataModel for this screen, shared by reference, so setSize and setSuccess
     * change the very list that gets saved.
     */
    private DataModel mModel;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta);

        // The spinner stays up until the question request answers; touches outside cannot dismiss
        // it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        mData = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        mDataModel = new ArrayList<>();
        // A missing key falls back to an empty JSON array, which leaves the list empty.
        mDataModel.addAll(Arrays.asList(new Gson().fromJson(mData.getString("DATA", "[]"), DataModel[].class)));
        // The int extra under DATA selects the category; getData returns null when no stored entry
        // has that id.
        mModel = getData(getIntent().getExtras().getInt("DATA"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Window window = getWindow();
        // setStatusBarColor exists only from Lollipop and needs the window to draw the system bar
        // backgrounds with translucency cleared.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        // Each known category sets a dark status bar color, a toolbar color and the two drawables;
        // any other category keeps the default colors and leaves index and action at zero.
        switch (mModel.getCategory()){
            case "Temperatura":

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(getResources().getColor(R.color.colorTemperaturaDark));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorTemperatura));


                index = R.drawable.index_temperatura;
                action = R.drawable.action_temperatura;

                break;

            case "Clima":

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(getResources().getColor(R.color.colorClimaDark));

                toolbar.setBackgroundColor(getResources().getColor(R.color.colorClima));

                index = R.drawable.index_clima;
                action = R.drawable.action_clima;
                break;

            case "Humedad":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(getResources().getColor(R.color.colorHumedadDark));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorHumedad));

                index = R.drawable.index_humedad;
                action = R.drawable.action_humedad;

                break;

            case "Asoleamiento":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(getResources().getColor(R.color.colorAsoleamientoDark));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorAsoleamiento));

                index = R.drawable.index_asoleamiento;
                action = R.drawable.action_asoleamiento;

                break;

            case "Viento":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    window.setStatusBarColor(getResources().getColor(R.color.colorVientoDark));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorViento));

                index = R.drawable.index_viento;
                action = R.drawable.action_viento;


                break;
        }


        toolbar.setTitle(mModel.getCategory());

        setSupportActionBar(toolbar);
        // The up arrow is enabled here; the success path also calls onSupportNavigateUp to leave
        // this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty and shows rows only after the request below fills mDataSet and
        // notifies it.
        mAdapter = new EncuestaAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Fetches the questions of the category whose id is passed last; each callback below
        // closes the spinner.
        Requester.getPreguntasPorCategoria(this, new Responder() {
            @Override
            public void onResponse(Object object) {

                JSONArray arrayData;

                try {
                    // Without a data array there is no survey to show or send, so the reply is
                    // reported as an error.
                    arrayData = ((JSONObject) object).getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(e.getMessage());
                    return;
                }

                // Gson maps each array element onto an EncuestaModel together with its list of
                // answers.
                mDataSet.addAll(Arrays.asList(new Gson().fromJson(arrayData.toString(), EncuestaModel[].class)));

                // The count is stored before the sentinel is added, so it counts only real
                // questions: with 5 questions, size is 5 while mDataSet then holds 6 items.
                mModel.setSize(mDataSet.size());

                // trailing null entry is rendered as the send button
                mDataSet.add(null);
                mAdapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError: " + error);
                Toast.makeText(EncuestaActivity.this, error, Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        }, mModel.getId());
    }

    /**
     * Linear search by id over the stored list; the first match wins, and null is returned when
     * nothing matches.
     */
    private DataModel getData(int id) {
        DataModel model = null;
        for (DataModel item : mDataModel) {
            if (item.getId() == id){
                model = item;
                break;
            }
        }
        return model;
    }

    /**
     * Two row kinds share one list: question cards for real entries and a single action card for
     * the null sentinel.
     */
    class EncuestaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;

            // Type 0 inflates a question card; any other type gets the action layout.
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_encuesta, parent, false);
                holder = new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_action, parent, false);
                holder = new ViewHolderAction(v);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 questions, positions 0 to 4 return 0 and the sentinel at position 5 returns
            // 1.
            if (mDataSet.get(position) == null)
                return 1;
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.titulo.setText(mDataSet.get(position).getTitulo());
                viewHolder.pregunta.setText(mDataSet.get(position).getPregunta());
                // Badges count from 1, so position 0 shows 1.
                viewHolder.indice.setText(String.valueOf(position + 1));
                viewHolder.indice.setBackgroundResource(index);

                // A recycled card still holds the previous question's listener, check and buttons;
                // the listener goes first so that clearing the check records nothing.
                viewHolder.radioGroup.setOnCheckedChangeListener(null);
                viewHolder.radioGroup.clearCheck();
                viewHolder.radioGroup.removeAllViews();
                // Each radio button takes the answer's id as its view id, so the checked id
                // reported later is the answer id sent to the server.
                for (RespuestaModel respuestaModel : mDataSet.get(position).getRespuestas()) {
                    RadioButton respuesta = new RadioButton(EncuestaActivity.this);
                    respuesta.setText(respuestaModel.getRespuesta());
                    respuesta.setId(respuestaModel.getId());
                    viewHolder.radioGroup.addView(respuesta);

                }
                // The answer already chosen for this question is shown checked again.
                for (Questions question : mQuestions) {
                    if (question.getPregunta_id() == mDataSet.get(position).getId())
                        viewHolder.radioGroup.check(question.getRespuesta_id());
                }

                // Attached only after the saved answer is restored above, so that restore is not
                // recorded again.
                viewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // An existing entry for this question is updated in place so repeated
                        // changes add no duplicates; otherwise a new entry is appended.
                        int preguntaId = mDataSet.get(position).getId();
                        boolean isNew = true;
                        for (Questions question : mQuestions) {
                            if (preguntaId == question.getPregunta_id()) {
                                question.setRespuesta_id(checkedId);
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew)
                            mQuestions.add(new Questions(preguntaId, checkedId));

                        Log.d(TAG, "onCheckedChanged: ");
                    }
                });
            } else {

                ViewHolderAction viewHolderAction = (ViewHolderAction) holder;

                // The send button uses the category's action drawable.
                viewHolderAction.action.setBackgroundResource(action);
                viewHolderAction.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Every tap is reported to analytics with the category as label, before
                        // any of the checks below.
                        App.tracker().send(new HitBuilders.EventBuilder()
                                .setCategory("ui")
                                .setAction("send")
                                .setLabel(mModel.getCategory())
                                .build());

                        // Sending needs a position: with both GPS and network providers off the
                        // user is offered the location settings, and with a provider on but no fix
                        // in MainActivity.mLocation a toast asks to retry.
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EncuestaActivity.this);
                            alertDialogBuilder.setMessage("Debe activar el gps");
                            alertDialogBuilder.setPositiveButton("activar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialog.dismiss();
                                }
                            });

                            alertDialogBuilder.create().show();
                        } else if (MainActivity.mLocation == null)
                            Toast.makeText(EncuestaActivity.this, "No se obtuvo la ubicaci\u00f3n vuelve a intentarlo mas tarde", Toast.LENGTH_SHORT).show();
                        else {
                            // All questions must be answered first: with 5 questions and 4 entries
                            // in mQuestions a toast is shown and nothing is sent.
                            if (mQuestions.size() != mModel.getSize()) {
                                Toast.makeText(EncuestaActivity.this, "Primero complete todas las preguntas", Toast.LENGTH_SHORT).show();
                            } else {
                                // The body holds latitude, longitude and items, the Gson JSON of
                                // mQuestions as objects keyed pregunta_id and respuesta_id.
                                JSONObject data = new JSONObject();

                                try {
                                    data.put("latitude", MainActivity.mLocation.getLatitude());
                                    data.put("longitude", MainActivity.mLocation.getLongitude());
                                    data.put("items", new JSONArray(new Gson().toJson(mQuestions)));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.e(TAG, "onClick: " + data.toString());
                                // The same spinner is reused with a sending message.
                                mProgressDialog.setMessage(getString(R.string.sending));
                                mProgressDialog.show();

                                // The body is posted with the AUTH_TOKEN from the USER
                                // preferences, or an empty string when none is stored.
                                Requester.setRespuestas(getApplication(), new Responder() {
                                    @Override
                                    public void onResponse(Object object) {
                                        Log.d(TAG, "onResponse: " + object);
                                        // The success flag is set on the shared entry, then the
                                        // whole list is saved so the flag persists under DATA.
                                        mModel.setSuccess(true);
                                        mData.edit().putString("DATA", new Gson().toJson(mDataModel)).apply();
                                        mProgressDialog.dismiss();
                                        onSupportNavigateUp();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Log.e(TAG, "onError: " + error);
                                        Toast.makeText(EncuestaActivity.this, error, Toast.LENGTH_SHORT).show();
                                        mProgressDialog.dismiss();
                                    }
                                }, data.toString(), getSharedPreferences("USER", Context.MODE_PRIVATE).getString("AUTH_TOKEN", ""));

                            }
                        }

                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Counts the trailing null too: zero before loading, question count plus one after.
            return mDataSet.size();
        }

        /**
         * Holds the single send button of the last row.
         */
        public class ViewHolderAction extends RecyclerView.ViewHolder {

            private Button action;

            public ViewHolderAction(View itemView) {
                super(itemView);
                this.action = (Button) itemView.findViewById(R.id.action);
            }
        }

        /**
         * Views of one question card; the radio group's buttons are rebuilt on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private Button indice;
            private TextView titulo;
            private TextView pregunta;
            private RadioGroup radioGroup;

            public ViewHolder(View itemView) {
                super(itemView);

                indice = (Button) itemView.findViewById(R.id.index);
                titulo = (TextView) itemView.findViewById(R.id.titulo);
                pregunta = (TextView) itemView.findViewById(R.id.pregunta);
                radioGroup = (RadioGroup) itemView.findViewById(R.id.respuestas);
            }
        }


    }

    /**
     * One answer record; Gson turns its two field names into the keys sent to the server, and only
     * respuesta_id can change after creation.
     */
    class Questions implements Serializable {
        private int pregunta_id;
        private int respuesta_id;

        public Questions(int pregunta_id, int respuesta_id) {
            this.pregunta_id = pregunta_id;
            this.respuesta_id = respuesta_id;
        }

        public int getPregunta_id() {
            return pregunta_id;
        }

        public int getRespuesta_id() {
            return respuesta_id;
        }

        public void setRespuesta_id(int respuesta_id) {
            this.respuesta_id = respuesta_id;
        }




    }
}
