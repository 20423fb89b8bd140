/*
 * Runs the account-creation screen. It has a form with name, email, phone, two password fields and
 * a policy checkbox, plus a Facebook login button. Both paths fill the shared mData JSONObject,
 * which starts with the device's ANDROID_ID, and copy selected values into the "USER"
 * SharedPreferences. The form path validates every field and then calls onCreateLogin directly.
 * The Facebook path goes through the LoginButton callback, which fires only because
 * onActivityResult forwards to mCallbackManager, then through a Graph "me" request, and only then
 * reaches onCreateLogin. onCreateLogin posts mData through Requester.setSignIn, saves the returned
 * auth data and opens MainActivity.
 */
package com.zalmevik.smart.proyectoconfort.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.CheckBox;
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

/**
 * A sign in screen that offers sign in via email/password.
 */
public class SigninActivity extends AppCompatActivity {

    private final String TAG = SigninActivity.class.getSimpleName();

    /**
     * Routes Facebook login results from onActivityResult to the callback registered on the
     * LoginButton in onCreate.
     */
    private CallbackManager mCallbackManager;
    /**
     * Request payload with uppercase keys that Requester.setSignIn reads. It lives as long as the
     * activity, so keys from an earlier attempt remain and later puts overwrite keys of the same
     * name.
     */
    private JSONObject mData;

    private AutoCompleteTextView mName;
    private AutoCompleteTextView mEmail;
    private AutoCompleteTextView mPhone;
    private AutoCompleteTextView mPass;
    private AutoCompleteTextView mRepass;
    private CheckBox mPolitica;

    ProgressDialog mProgressDialog;

    /**
     * The "USER" preferences file that holds the device id, the provider, the Facebook data and
     * the server's auth token.
     */
    public SharedPreferences mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialized before setContentView because the inflated layout contains the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mCallbackManager = CallbackManager.Factory.create();


        mUser = getSharedPreferences("USER", Context.MODE_PRIVATE);

        // Status bar colouring uses Window calls that exist only from Lollipop on; older devices
        // keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Set up the signin form.
        mName = (AutoCompleteTextView) findViewById(R.id.input_name);
        mEmail = (AutoCompleteTextView) findViewById(R.id.input_correo);
        mPhone = (AutoCompleteTextView) findViewById(R.id.input_phone);
        mPass = (AutoCompleteTextView) findViewById(R.id.input_pass);
        mRepass = (AutoCompleteTextView) findViewById(R.id.input_repass);
        mPolitica = (CheckBox) findViewById(R.id.politica);

        // Touching outside does not dismiss it, so it stays up until the response or error handler
        // in onCreateLogin dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.sending));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mData = new JSONObject();
        try {
            // The same ANDROID_ID goes into the payload, where setSignIn sends it as
            // device_description, and into preferences.
            mData.put("DEVICE_ID", Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            mUser.edit().putString("DEVICE_ID",Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginButton signInWithFacebook = (LoginButton) findViewById(R.id.sign_in_with_facebook);
        // Asks for the email permission so the Graph request in onCreatedFacebook can return the
        // user's email.
        signInWithFacebook.setReadPermissions("email");
        signInWithFacebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onCreatedFacebook(loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(SigninActivity.this, "Inicio de seccion con FACEBOOK cancelado por el usuario", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(SigninActivity.this, "Error al iniciar seccion", Toast.LENGTH_SHORT).show();
            }
        });

        Button signIn = (Button) findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView logIn = (TextView) findViewById(R.id.sign_in_label);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish removes this screen, so pressing Back on the login screen does not return
                // here.
                startActivity(new Intent(view.getContext(), LoginActivity.class));
                finish();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forward, the Facebook callback registered in onCreate never receives the
        // login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * Runs on Facebook success. It records the provider, user id, token and token expiry (epoch
     * milliseconds from Date.getTime) in both mData and preferences, then asks the Graph API for
     * profile fields asynchronously. onCreateLogin runs from that request's callback, not from
     * here.
     */
    private void onCreatedFacebook(LoginResult loginResult) {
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

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A missing field, for example email when that permission is refused,
                        // throws here. The remaining puts are skipped, but onCreateLogin below
                        // still runs with whatever was collected; a failed request hands no
                        // object, and then none are made.
                        if (object != null) try {
                            mData.put("EMAIL", object.getString("email"));
                            mData.put("NAME", object.getString("name"));
                            mData.put("GENDER", object.getString("gender"));
                            mData.put("URL_PICTURE_PROFILE", object.getJSONObject("picture").getJSONObject("data").getString("url"));

                            // Only name and email are copied into preferences; gender and picture
                            // URL are sent to the server only.
                            mUser.edit().putString("USER_NAME", object.getString("name")).apply();
                            mUser.edit().putString("EMAIL", object.getString("email")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        onCreateLogin(mData);
                    }
                });
        Bundle parameters = new Bundle();
        // picture.type(large) makes the picture field a nested object, which is read above as
        // picture.data.url.
        parameters.putString("fields", "id,name,email,gender,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows the spinner and posts data to the create endpoint. setSignIn hands this responder the
     * response's "data" object, so result holds token, expiration_date, provider, nombre and, for
     * NORMAL, refresh_token.
     */
    private void onCreateLogin(JSONObject data) {
        mProgressDialog.show();

        Requester.setSignIn(this, new Responder() {
            @Override
            public void onResponse(Object object) {
                JSONObject result = (JSONObject) object;
                mProgressDialog.dismiss();

                SharedPreferences.Editor editor = mUser.edit();


                // All puts and apply share one try block. A missing key therefore skips apply and
                // saves none of these values, yet the toast and the move to MainActivity still
                // happen.
                try {
                    editor.putString("AUTH_TOKEN", result.getString("token"));
                    editor.putString("AUTH_TOKEN_EXPIRE", result.getString("expiration_date"));
                    // Only NORMAL sign-ins store a refresh token, kept exactly as the server
                    // issued it.
                    if (result.getString("provider").toUpperCase().equals("NORMAL"))
                        editor.putString("AUTH_TOKEN_REFRESH", result.getString("refresh_token"));
                    editor.putString("AUTH_DEVICE", result.getString("nombre"));
                    // The provider is stored upper-cased, so a response of "normal" is saved as
                    // NORMAL.
                    editor.putString("AUTH_PROVIDER", result.getString("provider").toUpperCase());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                Toast.makeText(getApplicationContext(), "Seccion Iniciada", Toast.LENGTH_SHORT).show();
                // finish keeps Back on MainActivity from returning to the sign-up form.
                startActivity(new Intent(SigninActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(SigninActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }, data);
    }

    /**
     * Every validator runs, with no short-circuit, so each bad field shows its own error at once.
     * They run from the last field to the first, and each failure overwrites focusView, so the
     * earliest failing field ends up focused. With a bad name and a bad phone, mPhone is set first
     * and mName then replaces it.
     */
    private void attemptLogin() {
        AutoCompleteTextView focusView = null;

        // Store values at the time of the login attempt.
        String name = mName.getText().toString();
        String pass = mPass.getText().toString();
        String repass = mRepass.getText().toString();
        String phone = mPhone.getText().toString();
        String email = mEmail.getText().toString();


        if (!isConfirmPasswordValid(pass, repass)) {
            focusView = mRepass;
        }

        if (!isPasswordValid(pass)) {
            focusView = mPass;
        }

        if (!isPhoneValid(phone)) {
            focusView = mPhone;
        }

        if (!isEmailValid(email)) {
            focusView = mEmail;
        }

        if (!isNameValid(name)) {
            focusView = mName;
        }


        if (focusView != null) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The policy checkbox is checked only after every text field passes. Its error is
            // reset first, so a box that is now ticked loses an old error.
            mPolitica.setError(null);
            if (!mPolitica.isChecked()) {
                mPolitica.setError(getString(R.string.error_field_required));
                mPolitica.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.

                mUser.edit().clear().putString("PROVIDER","NORMAL").apply();

                // Preferences were just cleared, which drops every earlier key, including Facebook
                // data, the previous auth token and the DEVICE_ID saved in onCreate. mData still
                // holds DEVICE_ID, and setSignIn sends it along with these fields.
                try {
                    mData.put("PROVIDER","NORMAL");
                    mData.put("NAME", name);
                    mData.put("EMAIL", email);
                    mData.put("PHONE", phone);
                    mData.put("PASSWORD", pass);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onCreateLogin(mData);

            }
        }
    }

    /**
     * Each validator clears its field's error first. On empty or malformed input it sets an error
     * and returns false; otherwise it returns true. Names allow only ASCII letters and whitespace:
     * "Ana Maria" passes, and "José" fails because é is outside a-z.
     */
    private boolean isNameValid(String name) {
        mName.setError(null);

        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
        } else if (!name.matches("[a-zA-Z\\s]+")) {
            mName.setError(getString(R.string.error_invalid_name));
        } else return true;
        return false;
    }

    /**
     * The format check uses Android's Patterns.EMAIL_ADDRESS, matched against the whole string.
     */
    private boolean isEmailValid(String email) {
        mEmail.setError(null);

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_invalid_email));
        } else return true;
        return false;
    }

    /**
     * Accepts an optional leading + followed by 7 to 15 digits and nothing else. "+5215512345678"
     * (13 digits) passes, and "555-1234" fails on the hyphen.
     */
    private boolean isPhoneValid(String phone) {
        mPhone.setError(null);

        if (TextUtils.isEmpty(phone)) {
            mPhone.setError(getString(R.string.error_field_required));
        } else if (!phone.matches("\\+?[0-9]{7,15}")) {
            mPhone.setError(getString(R.string.error_invalid_phone));
        } else return true;
        return false;
    }

    /**
     * Only length is checked: "abc1234" has 7 characters and fails, while "abcd1234" passes.
     */
    private boolean isPasswordValid(String password) {
        mPass.setError(null);

        if (TextUtils.isEmpty(password)) {
            mPass.setError(getString(R.string.error_field_required));
        } else if (password.length() < 8) {
            mPass.setError(getString(R.string.error_invalid_password_length));
        } else return true;

        return false;
    }

    /**
     * Emptiness of the repeated password is checked before equality. The comparison is exact and
     * case-sensitive, so "Secret12" and "secret12" do not match.
     */
    private boolean isConfirmPasswordValid(String password, String rePassword) {
        mRepass.setError(null);
        if (TextUtils.isEmpty(rePassword)) {
            mRepass.setError(getString(R.string.error_field_required));
        } else if (!password.equals(rePassword)) {
            mRepass.setError(getString(R.string.error_incorrect_password));
        } else return true;


        return false;
    }

}
