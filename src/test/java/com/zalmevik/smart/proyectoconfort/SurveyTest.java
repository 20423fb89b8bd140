/*
 * Robolectric tests of the survey flow: topic progress on MainActivity, location fixes, the
 * question cards of EncuestaActivity and the sending of answers. The tests share three pieces of
 * state. The "DATA" preferences hold the topics as a JSON array of DataModel. The static
 * MainActivity.mLocation is what a send checks for a fix. The ApiServer's encuestas() list records
 * posted surveys. openSurvey must run before card, answer and send, because it opens the survey
 * from a topic button, waits for the questions and lays out the RecyclerView so that every card
 * has a view holder.
 */
package com.zalmevik.smart.proyectoconfort;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalmevik.smart.proyectoconfort.activity.EncuestaActivity;
import com.zalmevik.smart.proyectoconfort.activity.MainActivity;
import com.zalmevik.smart.proyectoconfort.http.Requester;
import com.zalmevik.smart.proyectoconfort.http.Responder;
import com.zalmevik.smart.proyectoconfort.model.DataModel;
import com.zalmevik.smart.proyectoconfort.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.zalmevik.smart.proyectoconfort.TestSupport.await;
import static com.zalmevik.smart.proyectoconfort.TestSupport.awaitStarted;
import static com.zalmevik.smart.proyectoconfort.TestSupport.newEmail;
import static com.zalmevik.smart.proyectoconfort.TestSupport.prefs;
import static com.zalmevik.smart.proyectoconfort.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Parallel arrays in the order the seeded data lists the topics: view id prefix, category
     * label and category id share an index, so index 2 gives "humedad", "Humedad" and 2.
     */
    private static final String[] TOPICS = {"temperatura", "clima", "humedad", "asoleamiento", "viento"};
    private static final String[] LABELS = {"Temperatura", "Clima", "Humedad", "Asoleamiento", "Viento"};
    private static final int[] IDS = {4, 3, 2, 1, 9};

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // mLocation is static, so it is reset here; otherwise a fix set by an earlier test could
        // satisfy the location check of the next one.
        MainActivity.mLocation = null;
        // Fine location is granted in every test so that MainActivity may register for fixes; the
        // location tests below rely on those listeners.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Writes the five topics in IDS order and marks as done those whose id is given: storeDone(2)
     * marks only Humedad, and ids outside IDS are ignored.
     */
    private static void storeDone(int... doneIds) {
        List<DataModel> models = new ArrayList<>();
        for (int i = 0; i < IDS.length; i++) {
            models.add(new DataModel(IDS[i], LABELS[i]));
            for (int done : doneIds) {
                if (done == IDS[i]) {
                    models.get(i).setSuccess(true);
                }
            }
        }
        prefs("DATA").edit().putString("DATA", new Gson().toJson(models)).apply();
    }

    /**
     * Resolves a view by its resource name, so loops can build names such as "viento_progress"
     * from TOPICS.
     */
    private static View find(MainActivity main, String name) {
        return main.findViewById(main.getResources().getIdentifier(name, "id", main.getPackageName()));
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /**
     * Longitude is always -77.03, the value the posted survey is checked for; the latitude varies
     * so that tests can tell fixes apart.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-77.03);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Opens the topic's survey from MainActivity and waits for its questions to be laid out. */
    private static EncuestaActivity openSurvey(MainActivity main, String topic) throws InterruptedException {
        find(main, topic + "_btn").performClick();
        EncuestaActivity survey = Robolectric.buildActivity(EncuestaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView recycler = survey.findViewById(R.id.recycler);
        // The questions arrive from the server after the activity starts, so the adapter is polled
        // until it holds items.
        await(() -> recycler.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 480 by 8000 pixels gives each card room on screen, so
        // findViewHolderForAdapterPosition returns a holder rather than null, the last card
        // included.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 8000);
        return survey;
    }

    /**
     * Only valid after openSurvey's layout; for a position without a laid-out holder, this throws.
     */
    private static View card(EncuestaActivity survey, int position) {
        return ((RecyclerView) survey.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void answer(EncuestaActivity survey, int position, int respuestaId) {
        ((RadioButton) card(survey, position).findViewById(R.id.respuestas).findViewById(respuestaId)).performClick();
    }

    /**
     * The send button lives on the last card, so the item count picks that card.
     */
    private static void send(EncuestaActivity survey) {
        RecyclerView recycler = survey.findViewById(R.id.recycler);
        card(survey, recycler.getAdapter().getItemCount() - 1).findViewById(R.id.action).performClick();
    }

    /**
     * Idling the main looper delivers the simulated GPS fix to MainActivity's listener before the
     * test goes on.
     */
    private MainActivity mainWithFix() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, -12.04));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstRunSeedsTopicsAndDoneTopicShowsFullAndDisabled() {
        // The first MainActivity writes the five topics to "DATA", in IDS order and with their
        // labels.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DataModel[] seeded = new Gson().fromJson(prefs("DATA").getString("DATA", ""), DataModel[].class);
        for (int i = 0; i < IDS.length; i++) {
            assertEquals(IDS[i], seeded[i].getId());
            assertEquals(LABELS[i], seeded[i].getCategory());
        }

        // With Humedad marked done, a new MainActivity shows 100% for it and disables its button,
        // while the other four stay at 0% and enabled.
        storeDone(2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < TOPICS.length; i++) {
            assertEquals(IDS[i] == 2 ? "100%" : "0%", ((TextView) find(main, TOPICS[i] + "_progress")).getText().toString());
            assertEquals(IDS[i] != 2, find(main, TOPICS[i] + "_btn").isEnabled());
        }
    }

    @Test
    public void allTopicsDoneShowsCompletedAndStartsFreshRound() {
        // When every topic is done, MainActivity announces the completed survey and starts a new
        // round: all five show 0%, every button is enabled and no stored topic keeps success.
        storeDone(4, 3, 2, 1, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Encuesta completada", ShadowToast.getTextOfLatestToast());
        for (String topic : TOPICS) {
            assertEquals("0%", ((TextView) find(main, topic + "_progress")).getText().toString());
            assertTrue(find(main, topic + "_btn").isEnabled());
        }
        for (DataModel model : new Gson().fromJson(prefs("DATA").getString("DATA", ""), DataModel[].class)) {
            assertFalse(model.isSuccess());
        }
    }

    @Test
    public void topicButtonsOpenTheirSurveyAndSendEvents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < TOPICS.length; i++) {
            // Each topic button starts EncuestaActivity with the topic id as the int extra "DATA".
            find(main, TOPICS[i] + "_btn").performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(EncuestaActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(IDS[i], intent.getIntExtra("DATA", -1));
        }
        main.findViewById(R.id.btn_center).performClick();
        StringBuilder hits = new StringBuilder();
        // Each Tracker log line is kept from after its first space, so only the event part, such
        // as "ui/open Temperatura", is compared, in click order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg.substring(item.msg.indexOf(' ') + 1)).append(';');
        }
        assertEquals("ui/open Temperatura;ui/open Clima;ui/open Humedad;ui/open Asoleamiento;ui/open Viento;ui/click Center;",
                hits.toString());
    }

    @Test
    public void fixesFromEitherProviderReachMainActivityUntilItIsDestroyed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Using provider.length() as the latitude gives 3 for "gps" and 7 for "network", so
            // the second check cannot pass on the first fix.
            Location location = fix(provider, provider.length());
            shadowOf(locationManager()).simulateLocation(location);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(provider, MainActivity.mLocation.getProvider());
            assertEquals(location.getLatitude(), MainActivity.mLocation.getLatitude(), 0);
        }
        // Destroying MainActivity must remove every location listener it registered.
        main.destroy();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bothProvidersOffAsksToTurnOnLocation() {
        // With both providers off, MainActivity asks for location at once, and the positive button
        // opens the system's location settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Debe activar el gps", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void surveyShowsTopicQuestionsAsCards() throws Exception {
        EncuestaActivity survey = openSurvey(Robolectric.buildActivity(MainActivity.class).setup().get(), "temperatura");
        Toolbar toolbar = survey.findViewById(R.id.toolbar);
        assertEquals("Temperatura", toolbar.getTitle().toString());
        // The toolbar takes the topic's label as its title and the topic's colour resource as its
        // background.
        assertEquals(survey.getResources().getColor(R.color.colorTemperatura), ((ColorDrawable) toolbar.getBackground()).getColor());
        // The temperature topic has three cards, and the last one holds the send button checked
        // below.
        assertEquals(3, ((RecyclerView) survey.findViewById(R.id.recycler)).getAdapter().getItemCount());

        View first = card(survey, 0);
        assertEquals("1", ((TextView) first.findViewById(R.id.index)).getText().toString());
        assertEquals("Sensación térmica", ((TextView) first.findViewById(R.id.titulo)).getText().toString());
        assertEquals("¿Cómo sientes la temperatura en este momento?", ((TextView) first.findViewById(R.id.pregunta)).getText().toString());
        RadioGroup respuestas = first.findViewById(R.id.respuestas);
        assertEquals(3, respuestas.getChildCount());
        // Answer ids double as radio button view ids, so 411 is both the first answer's id and its
        // view's id, as the answer helper assumes.
        assertEquals(411, respuestas.getChildAt(0).getId());
        assertEquals("Frío", ((RadioButton) respuestas.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) card(survey, 1).findViewById(R.id.index)).getText().toString());
        assertTrue(card(survey, 2).findViewById(R.id.action) != null);

        // A recycled card shows only the answers of the question it is bound to, and the one chosen.
        RecyclerView recycler = survey.findViewById(R.id.recycler);
        // holder and respuestas belong to the same card. Rebinding that holder to position 1
        // replaces the group's children with the second question's answers, led by 421, and clears
        // the check. Binding back to 0 restores 411 as the chosen answer.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
        answer(survey, 0, 411);
        adapter.bindViewHolder(holder, 1);
        assertEquals(3, respuestas.getChildCount());
        assertEquals(421, respuestas.getChildAt(0).getId());
        assertEquals(-1, respuestas.getCheckedRadioButtonId());
        adapter.bindViewHolder(holder, 0);
        assertEquals(411, respuestas.getCheckedRadioButtonId());
    }

    @Test
    public void surveyOfUnknownTopicShowsRequesterMessage() throws Exception {
        // Topic 7 is stored locally so that EncuestaActivity opens for it, but the server does not
        // know it and answers 404.
        prefs("DATA").edit().putString("DATA", "[{\"id\":7,\"category\":\"Otro\"}]").apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncuestaActivity.class).putExtra("DATA", 7);
        Robolectric.buildActivity(EncuestaActivity.class, intent).setup();
        await(() -> "Error del servidor\n404: Categoría no encontrada".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendChecksLocationAndAnswersFirst() throws Exception {
        EncuestaActivity survey = openSurvey(Robolectric.buildActivity(MainActivity.class).setup().get(), "clima");
        // Sent with no fix and no answers, the location check is the one that speaks.
        send(survey);
        assertEquals("No se obtuvo la ubicación vuelve a intentarlo mas tarde", ShadowToast.getTextOfLatestToast());

        // With a fix and only the first question answered, the answers check fails, and the latest
        // dialog is not left showing.
        MainActivity.mLocation = fix(LocationManager.GPS_PROVIDER, -12.04);
        answer(survey, 0, 311);
        send(survey);
        assertEquals("Primero complete todas las preguntas", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Turning both providers off brings up the gps dialog although the answers are still
        // incomplete, so the provider check runs before the answer check.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send(survey);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Debe activar el gps", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sendPostsAnswersWithLocationAndMarksTopicDone() throws Exception {
        // Signs up first so that a session is stored for the survey post.
        awaitStarted(signUp("Ana Perez", newEmail(), "987654321", "secreto123", "secreto123", true));
        // Counting the recorded surveys first makes index before point at the one this test posts.
        int before = server.encuestas().size();
        EncuestaActivity survey = openSurvey(mainWithFix(), "humedad");
        answer(survey, 0, 211);
        answer(survey, 1, 222);
        // 211 and 213 answer the same question, so the later 213 replaces 211, as the items list
        // below shows.
        answer(survey, 0, 213);
        send(survey);
        // await is needed because the topic is marked done only after the server's answer arrives;
        // the check looks for Humedad stored with success true.
        await(() -> prefs("DATA").getString("DATA", "").contains("\"id\":2,\"category\":\"Humedad\",\"size\":2,\"success\":true"));

        JsonObject sent = server.encuestas().get(before);
        assertEquals(-12.04, sent.get("latitude").getAsDouble(), 0);
        assertEquals(-77.03, sent.get("longitude").getAsDouble(), 0);
        // Items go in question order, one per question, each pairing pregunta_id with the chosen
        // respuesta_id.
        assertEquals("[{\"pregunta_id\":21,\"respuesta_id\":213},{\"pregunta_id\":22,\"respuesta_id\":222}]",
                sent.get("items").toString());
        // Up goes to the parent that the manifest names; Robolectric does not carry out navigateUpTo.
        Intent up = survey.getSupportParentActivityIntent();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // MainActivity rebuilt from the Up Intent shows Humedad done: 100%, with its button
        // disabled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, up).setup().get();
        assertEquals("100%", ((TextView) find(main, "humedad_progress")).getText().toString());
        assertFalse(find(main, "humedad_btn").isEnabled());
    }

    @Test
    public void sendWithRefusedTokenShowsServerMessage() throws Exception {
        // The server refuses this token, so the send ends in the 401 toast and no topic is marked
        // done.
        prefs("USER").edit().putString("AUTH_TOKEN", "caducado").apply();
        EncuestaActivity survey = openSurvey(mainWithFix(), "viento");
        answer(survey, 0, 911);
        answer(survey, 1, 921);
        send(survey);
        await(() -> "Error de autenticaión\n401: Sesión no válida".equals(ShadowToast.getTextOfLatestToast()));
        for (DataModel model : new Gson().fromJson(prefs("DATA").getString("DATA", ""), DataModel[].class)) {
            assertFalse(model.isSuccess());
        }
    }

    @Test
    public void getCategoriasHandsTheTopicList() throws Exception {
        Object[] answer = new Object[1];
        // Called directly, outside any activity: onResponse receives a JSONObject whose "data"
        // array lists the five topics in IDS order, with the labels as "nombre".
        Requester.getCategorias(RuntimeEnvironment.getApplication(), new Responder() {
            @Override
            public void onError(String messageError) {
                answer[0] = messageError;
            }

            @Override
            public void onResponse(Object response) {
                answer[0] = response;
            }
        });
        // Either callback fills answer[0], so await also ends on an error, and the cast below then
        // fails.
        await(() -> answer[0] != null);
        JSONArray data = ((JSONObject) answer[0]).getJSONArray("data");
        assertEquals(5, data.length());
        for (int i = 0; i < IDS.length; i++) {
            assertEquals(IDS[i], data.getJSONObject(i).getInt("id"));
            assertEquals(LABELS[i], data.getJSONObject(i).getString("nombre"));
        }
    }
}
