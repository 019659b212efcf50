// Stand-in for the sign-in service, which is not rebuilt: the web token is the one kept in the
// app's preferences ("webToken"), null when nobody signed in.
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public String getWebToken() {
        return SlitteApp.getAppContext().getSharedPreferences("login", Context.MODE_PRIVATE).getString("webToken", null);
    }
}
