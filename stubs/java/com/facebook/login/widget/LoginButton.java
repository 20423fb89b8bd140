// Stand-in for the Facebook SDK (see com.facebook.FacebookSdk): a plain Button whose click signs
// in the stand-in's own Facebook account, with no sign-in screen and no network.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginButton extends Button {

    /** The user id of the stand-in's account. */
    public static final String ACCOUNT_USER_ID = "1000000000000001";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), ACCOUNT_USER_ID,
                    new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /** The stand-in's account grants every permission. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
