/*
 * Signs a user in either with email and password or through a Facebook login, then opens
 * MainActivity. onCreate builds one JSONObject, mData, seeded with the device's ANDROID_ID.
 * attemptLogin adds the typed credentials and sends it through Requester.setLogin. The Facebook
 * path adds the provider, user id and token, waits for an asynchronous Graph profile request, then
 * sends it through Requester.setSignIn. Both replies store their token fields in the "USER"
 * preferences, which also keep the device id, provider and email across launches; onActivityResult
 * must forward results to the CallbackManager for the Facebook callback to run.
 */
package com.zalmevik.smart.proyectoconfort.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.zalmevik.smart.proyectoconfort.R;
import com.zalmevik.smart.proyectoconfort.http.Requester;
import com.zalmevik.smart.proyectoconfort.http.Responder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request body shared by both sign-in paths; keys accumulate in it for the life of the
     * activity, so a later attempt resends keys from earlier ones, with matching keys overwritten.
     */
    private JSONObject mData;
    private AutoCompleteTextView mEmail;
    private AutoCompleteTextView mPass;
    private CallbackManager mCallbackManager;

    ProgressDialog mProgressDialog;

    /**
     * The private "USER" preferences file; MainActivity opens the same name to read the auth
     * token, user name and email.
     */
    public SharedPreferences mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialised before setContentView so the SDK is ready when the layout's LoginButton is
        // inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Collects Facebook login results; onActivityResult hands them to it, and it in turn calls
        // the callback registered below.
        mCallbackManager = CallbackManager.Factory.create();

        mUser = getSharedPreferences("USER", MODE_PRIVATE);

        // Status bar colouring needs API 21; older devices keep the theme's bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Spinner shown by both send methods and dismissed in each reply branch; a tap outside it
        // does not close it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.sending));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mEmail = (AutoCompleteTextView) findViewById(R.id.input_correo);
        mPass = (AutoCompleteTextView) findViewById(R.id.input_pass);

        mData = new JSONObject();
        try {
            // The same ANDROID_ID goes into the request body and the preferences, so it is sent
            // with every attempt.
            mData.put("DEVICE_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            mUser.edit().putString("DEVICE_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Prefills the address saved by an earlier password login or Facebook profile request, or
        // kept by MainActivity's logout.
        String email = mUser.getString("EMAIL", null);
        if (email != null){
            mEmail.setText(email);
        }

        LoginButton signInWithFacebook = (LoginButton) findViewById(R.id.sign_in_with_facebook);

        // Requests the email permission, which the profile request below relies on for its email
        // field.
        signInWithFacebook.setReadPermissions("email");

        signInWithFacebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onCreatedFacebook (loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Inicio de seccion con FACEBOOK cancelado por el usuario", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(LoginActivity.this, "Error al iniciar seccion", Toast.LENGTH_SHORT).show();
            }
        });

        Button logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView signIn = (TextView) findViewById(R.id.sign_in_label);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(),SigninActivity.class));
                // The sign-up link replaces this screen rather than stacking on it.
                finish();
            }
        });
    }

    /**
     * Records the Facebook identity in both mData and the preferences, then fetches the profile
     * before sending anything. The expiry comes from the current access token as milliseconds
     * since the epoch, so it is stored with putLong, unlike the string keys.
     */
    private void onCreatedFacebook (LoginResult loginResult) {
        SharedPreferences.Editor editor = mUser.edit();
        try {
            mData.put("PROVIDER", "FACEBOOK");
            mData.put("FACEBOOK_USER_ID", loginResult.getAccessToken().getUserId());
            mData.put("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
            mData.put("FACEBOOK_TOKEN_EXPIRE", AccessToken.getCurrentAccessToken().getExpires().getTime());

            editor.putString("PROVIDER", "FACEBOOK");
            editor.putString("FACEBOOK_USER_ID", loginResult.getAccessToken().getUserId());
            editor.putString("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
            editor.putLong("FACEBOOK_TOKEN_EXPIRE", AccessToken.getCurrentAccessToken().getExpires().getTime());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Graph "me" request is asynchronous, and onCreateLoginFacebook is called only from
        // its callback. If one field throws JSONException, the later puts are skipped, but the
        // sign-in is still sent with the keys already in mData; so it is when a failed request
        // hands no object.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) try {
                    mData.put("EMAIL", object.getString("email"));
                    mData.put("NAME", object.getString("name"));
                    mData.put("GENDER", object.getString("gender"));
                    // Reads picture.data.url, the nesting returned for the picture.type(large)
                    // field requested below.
                    mData.put("URL_PICTURE_PROFILE", object.getJSONObject("picture").getJSONObject("data").getString("url"));

                    mUser.edit().putString("USER_NAME", object.getString("name")).apply();
                    mUser.edit().putString("EMAIL", object.getString("email")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onCreateLoginFacebook(mData);

            }
        });

        Bundle parameters = new Bundle();
        // These field names match the keys read back in onCompleted.
        parameters.putString("fields", "id,name,email,gender,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Sends the Facebook sign-in and, on success, stores the returned token fields. A refresh
     * token is read only when the reply's provider, after upper-casing, is NORMAL, so "normal"
     * also qualifies. If any read throws, apply is never reached and none of these keys are saved,
     * but the success toast and the switch to MainActivity still happen.
     */
    private void onCreateLoginFacebook(JSONObject data) {
        mProgressDialog.show();
        Requester.setSignIn(this, new Responder() {
            @Override
            public void onResponse(Object response) {
                mProgressDialog.dismiss();
                JSONObject jsonObject = (JSONObject) response;

                SharedPreferences.Editor editor = mUser.edit();
                try {
                    editor.putString("AUTH_TOKEN", jsonObject.getString("token"));
                    editor.putString("AUTH_TOKEN_EXPIRE", jsonObject.getString("expiration_date"));
                    if (jsonObject.getString("provider").toUpperCase().equals("NORMAL")) {
                        editor.putString("AUTH_TOKEN_REFRESH", jsonObject.getString("refresh_token"));
                    }
                    editor.putString("AUTH_DEVICE", jsonObject.getString("nombre"));
                    editor.putString("AUTH_PROVIDER", jsonObject.getString("provider").toUpperCase());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Seccion Iniciada", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                LoginActivity.this.finish();
            }
            @Override
            public void onError(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }, data);
    }

    /**
     * Same reply handling as onCreateLoginFacebook, except that refresh_token is always read; a
     * reply without it throws before apply, leaving every auth key unsaved.
     */
    private void onCreateLogin(JSONObject data) {
        mProgressDialog.show();
        Requester.setLogin(this, new Responder() {
            @Override
            public void onResponse(Object object) {
                JSONObject jsonObject = (JSONObject) object;

                SharedPreferences.Editor editor = mUser.edit();
                try {
                    editor.putString("AUTH_TOKEN", jsonObject.getString("token"));
                    editor.putString("AUTH_TOKEN_EXPIRE", jsonObject.getString("expiration_date"));
                    editor.putString("AUTH_TOKEN_REFRESH", jsonObject.getString("refresh_token"));
                    editor.putString("AUTH_DEVICE", jsonObject.getString("nombre"));
                    editor.putString("AUTH_PROVIDER", jsonObject.getString("provider").toUpperCase());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Seccion Iniciada", Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                LoginActivity.this.finish();

            }
            @Override
            public void onError(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }, data);
    }

    /**
     * Both validators run before either result is used, so each field shows its own error at once.
     * The email check is applied last, so when both fail focus goes to the email field. Provider
     * and email are saved before the request, so the address is prefilled next time even if the
     * server rejects it.
     */
    private void attemptLogin() {

        String password = mPass.getText().toString();
        String email = mEmail.getText().toString();

        boolean passValid = isPasswordValid(password);

        boolean mailValid = isEmailValid(email);

        View focusView = null;

        if (!passValid) {
            focusView = mPass;
        }

        if (!mailValid) {
            focusView = mEmail;
        }


        if (focusView != null) {
            focusView.requestFocus();
        } else {

            SharedPreferences.Editor editor = mUser.edit();

            editor.putString("PROVIDER", "NORMAL");
            editor.putString("EMAIL", email);
            editor.apply();

            try {
                mData.put("EMAIL", email);
                mData.put("PASSWORD", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            onCreateLogin(mData);
        }

    }

    private boolean isEmailValid(String email) {
        boolean valid = true;
        mEmail.setError(null);

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_invalid_email));
            valid = false;
        }

        return valid;
    }

    /**
     * Empty input gets the required-field error; under 8 characters gets the length error, so
     * "abc1234" (7) fails and "abcd1234" (8) passes.
     */
    private boolean isPasswordValid(String password) {
        boolean valid = true;
        mPass.setError(null);
        if (TextUtils.isEmpty(password)) {
            mPass.setError(getString(R.string.error_field_required));
            valid = false;
        } else if(password.length() < 8){
            mPass.setError(getString(R.string.error_invalid_password_length));
            valid = false;
        }
        return valid;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forward, the FacebookCallback registered in onCreate would never receive
        // the login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
