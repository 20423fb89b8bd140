/*
 * Robolectric tests of login, sign-up, Facebook sign-in, the main screen's account menu and
 * Requester's error text. The helpers build an activity through setup, fill its fields with type
 * and click its button. Where a request goes out, awaitStarted waits for the Intent the screen
 * starts once the server has answered. Results are read back from field errors, focus, toasts, the
 * latest dialog and the "USER" preferences that hold the session. register, login and
 * facebookSignIn chain, so a test can create an account, sign in and then open MainActivity with
 * the Intent that sign-in started.
 */
package com.zalmevik.smart.proyectoconfort;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.facebook.AccessToken;
import com.zalmevik.smart.proyectoconfort.activity.LoginActivity;
import com.zalmevik.smart.proyectoconfort.activity.MainActivity;
import com.zalmevik.smart.proyectoconfort.activity.SigninActivity;
import com.zalmevik.smart.proyectoconfort.activity.SplashActivity;
import com.zalmevik.smart.proyectoconfort.http.Requester;
import com.zalmevik.smart.proyectoconfort.http.Responder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import static com.zalmevik.smart.proyectoconfort.TestSupport.await;
import static com.zalmevik.smart.proyectoconfort.TestSupport.awaitStarted;
import static com.zalmevik.smart.proyectoconfort.TestSupport.menu;
import static com.zalmevik.smart.proyectoconfort.TestSupport.newEmail;
import static com.zalmevik.smart.proyectoconfort.TestSupport.prefs;
import static com.zalmevik.smart.proyectoconfort.TestSupport.signUp;
import static com.zalmevik.smart.proyectoconfort.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; SurveyTest keeps the ApiServer this returns, while these tests
        // only need the call made.
        TestSupport.server();
    }

    /**
     * Reads the error text that validation set on a field; null means the field has no error,
     * which lets a test check that fixing a field cleared it.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Built through setup, so onCreate, onStart and onResume have run before typing; the activity
     * is returned so callers can inspect its errors or wait for the Intent it starts.
     */
    private static LoginActivity login(String email, String pass) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.input_correo, email);
        type(activity, R.id.input_pass, pass);
        activity.findViewById(R.id.log_in).performClick();
        return activity;
    }

    /**
     * Signs up with a fixed name, phone and password "secreto123" and waits until sign-up opens
     * the next screen. It then clears "USER", so the session that sign-up saved does not count for
     * the login the caller tests next.
     */
    private static String register(String email) throws InterruptedException {
        awaitStarted(signUp("Ana Perez", email, "+51987654321", "secreto123", "secreto123", true));
        prefs("USER").edit().clear().apply();
        return email;
    }

    /**
     * Works from LoginActivity or SigninActivity, since both carry a sign_in_with_facebook button;
     * returns the Intent started once sign-in finishes.
     */
    private static Intent facebookSignIn(Class<? extends Activity> screen) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(R.id.sign_in_with_facebook).performClick();
        return awaitStarted(activity);
    }

    @Test
    public void loginWithEmptyEmailAsksForItAndSendsNothing() {
        // An empty address stops the attempt before any request: the field gets the required error
        // and focus, no dialog is shown and no activity starts.
        LoginActivity activity = login("", "secreto123");
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.input_correo));
        assertTrue(activity.findViewById(R.id.input_correo).isFocused());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginWithShortPasswordShowsLengthError() {
        // The five-letter "corta" fails the length rule, while the ten-letter "secreto123" used
        // elsewhere passes it.
        LoginActivity activity = login("ana@correo.com", "corta");
        assertEquals(activity.getString(R.string.error_invalid_password_length), error(activity, R.id.input_pass));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginSavesSessionAndOpensMain() throws Exception {
        // Capitals, a plus sign, a digit and a hyphen are all allowed in an address.
        String email = register("Ana.Perez+" + newEmail().replace("@correo", "@Correo-1"));
        // The login's Intent is awaited before the stored session is read, so the checks below see
        // what the response saved.
        Intent next = awaitStarted(login(email, "secreto123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Seccion Iniciada", ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"AUTH_TOKEN", "AUTH_TOKEN_EXPIRE", "AUTH_TOKEN_REFRESH"}) {
            assertFalse(key, prefs("USER").getString(key, "").isEmpty());
        }
        // AUTH_DEVICE must equal the device value TestSupport uses, and AUTH_PROVIDER marks an
        // email login as NORMAL.
        assertEquals(TestSupport.DEVICE, prefs("USER").getString("AUTH_DEVICE", ""));
        assertEquals("NORMAL", prefs("USER").getString("AUTH_PROVIDER", ""));
        // The server's refresh tokens are lower-case UUIDs; they are kept as issued.
        assertTrue(prefs("USER").getString("AUTH_TOKEN_REFRESH", "").matches("[0-9a-f-]{36}"));
    }

    @Test
    public void loginWithWrongPasswordShowsServerMessage() throws Exception {
        String email = register(newEmail());
        login(email, "equivocada");
        // The toast joins a heading, the HTTP status and the server's message, and must match the
        // app's text character for character; await polls because the answer arrives after the
        // click returns.
        await(() -> "Error de autenticaión\n401: Correo o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves no AUTH_TOKEN key at all, not even an empty one.
        assertFalse(prefs("USER").contains("AUTH_TOKEN"));
    }

    @Test
    public void loginPrefillsKeptEmail() {
        // Stored before the activity is built, so the activity finds the kept address when it is
        // created and fills the email field.
        prefs("USER").edit().putString("EMAIL", "ana@correo.com").apply();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ana@correo.com", ((TextView) activity.findViewById(R.id.input_correo)).getText().toString());
    }

    @Test
    public void signUpShowsEachErrorAndFocusesTopmost() {
        // Each argument breaks one rule: a digit in the name, an address without a domain, a
        // two-digit phone, a short password and a repeat that differs. All five errors therefore
        // appear in one pass, and focus goes to the topmost field.
        SigninActivity activity = signUp("Ana 1", "ana@", "12", "corta", "otra", true);
        assertEquals(activity.getString(R.string.error_invalid_name), error(activity, R.id.input_name));
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.input_correo));
        assertEquals(activity.getString(R.string.error_invalid_phone), error(activity, R.id.input_phone));
        assertEquals(activity.getString(R.string.error_invalid_password_length), error(activity, R.id.input_pass));
        assertEquals(activity.getString(R.string.error_incorrect_password), error(activity, R.id.input_repass));
        assertTrue(activity.findViewById(R.id.input_name).isFocused());

        // Fixing only the first two fields and sending again clears the name error and moves focus
        // to the phone, now the topmost invalid field; no dialog shows because nothing was sent.
        type(activity, R.id.input_name, "Ana");
        type(activity, R.id.input_correo, "ana@correo.com");
        activity.findViewById(R.id.sign_in).performClick();
        assertNull(error(activity, R.id.input_name));
        assertTrue(activity.findViewById(R.id.input_phone).isFocused());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpWithoutPolicyShowsErrorOnBoxAndSendsNothing() {
        // Every field is valid and only the policy box is unchecked, so the required error lands
        // on the box itself.
        SigninActivity activity = signUp("Ana", newEmail(), "987654321", "secreto123", "secreto123", false);
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.politica));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpSavesSessionAndOpensMain() throws Exception {
        // A phone with the +51 prefix is accepted here, while SurveyTest signs up with nine bare
        // digits.
        Intent next = awaitStarted(signUp("Ana Perez", newEmail(), "+51987654321", "secreto123", "secreto123", true));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NORMAL", prefs("USER").getString("AUTH_PROVIDER", ""));
        assertFalse(prefs("USER").getString("AUTH_TOKEN", "").isEmpty());
        assertTrue(prefs("USER").getString("AUTH_TOKEN_REFRESH", "").matches("[0-9a-f-]{36}"));
    }

    @Test
    public void signUpWithRegisteredEmailShowsServerMessage() throws Exception {
        String email = register(newEmail());
        // A second sign-up with an address that register already used gets the server's 409
        // message, and no session is stored.
        signUp("Ana Perez", email, "+51987654321", "secreto123", "secreto123", true);
        await(() -> "Error del servidor\n409: El correo ya está registrado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs("USER").contains("AUTH_TOKEN"));
    }

    @Test
    public void facebookSignInFromBothScreensOpensMain() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(LoginActivity.class, SigninActivity.class)) {
            // Cleared at the start of each round, so the second screen's checks cannot pass on the
            // first screen's session.
            prefs("USER").edit().clear().apply();
            Intent next = facebookSignIn(screen);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("FACEBOOK", prefs("USER").getString("AUTH_PROVIDER", ""));
            assertFalse(prefs("USER").getString("AUTH_TOKEN", "").isEmpty());
            // The profile name and address are stored alongside the session, and FACEBOOK_USER_ID
            // must match the user id of the current access token.
            assertEquals("Ana Perez", prefs("USER").getString("USER_NAME", ""));
            assertEquals("ana.perez@example.com", prefs("USER").getString("EMAIL", ""));
            assertEquals(AccessToken.getCurrentAccessToken().getUserId(), prefs("USER").getString("FACEBOOK_USER_ID", ""));
        }
    }

    @Test
    public void labelsLinkLoginAndSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each screen's sign_in_label opens the other screen, linking login and sign-up both ways.
        login.findViewById(R.id.sign_in_label).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.sign_in_label).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuSignedOutShowsOnlyLoginWhichOpensLogin() {
        // Nothing is stored in "USER" here, so MainActivity treats the user as signed out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_login));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuAfterEmailLoginHidesProfile() throws Exception {
        String email = register(newEmail());
        // MainActivity is built from the Intent that the login started, as the system would launch
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(login(email, "secreto123"))).setup().get();
        Menu menu = menu(main);
        assertFalse(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
    }

    @Test
    public void menuAfterFacebookShowsNameAndLogoutKeepsOnlyEmail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, facebookSignIn(LoginActivity.class)).setup().get();
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
        assertEquals("Ana Perez", menu.findItem(R.id.action_profile).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_logout).isVisible());

        // Logout keeps only EMAIL in "USER", which is what LoginActivity prefills next time. It
        // also drops the Facebook token, starts SplashActivity and finishes MainActivity.
        main.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertEquals(Collections.singletonMap("EMAIL", "ana.perez@example.com"), prefs("USER").getAll());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void requesterMessageForBodyThatIsNotJson() throws Exception {
        String[] message = new String[1];
        // onResponserError is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method onError = Requester.class.getDeclaredMethod("onResponserError", String.class,
                com.android.volley.VolleyError.class, Responder.class);
        onError.setAccessible(true);
        // A 502 whose body is HTML rather than JSON: the tags are stripped, so "<html><b>Bad</b>
        // gateway</html>" becomes "Bad gateway" after the "Error del servidor" heading and the
        // status.
        onError.invoke(null, "test", new ServerError(new NetworkResponse(502, "<html><b>Bad</b> gateway</html>".getBytes(),
                Collections.<String, String>emptyMap(), false)), new Responder() {
            @Override
            public void onError(String messageError) {
                message[0] = messageError;
            }

            @Override
            public void onResponse(Object response) {
            }
        });
        assertEquals("Error del servidor\n502: Bad gateway", message[0]);
    }
}
