/*
 * Keeps one shared instance, built on the application context, that holds the auth token in memory
 * and passes the master token to AuthStorage. Saving tokens starts KeepAliveService through
 * PlatformCompat, while logout and revokeToken stop it.
 */
package com.sylalor.colornote.oauth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.data.AuthStorage;

import java.security.SecureRandom;

public class AuthManager {
    static AuthManager instance;

    private final Context context;

    /**
     * Held only in memory, so it is null before saveToken and after logout.
     */
    String token;

    private AuthManager(Context context) {
        this.context = context;
    }

    /**
     * Returns 16 random bytes as URL-safe Base64 with no padding or line breaks, which is 22
     * characters (128 bits at 6 bits per character, rounded up).
     */
    public static String generateState() {
        SecureRandom sr = new SecureRandom();
        byte[] state = new byte[16];
        sr.nextBytes(state);
        return Base64.encodeToString(state, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold on to an Activity.
            Context applicationContext = context.getApplicationContext();
            instance = new AuthManager(applicationContext);
        }
        return instance;
    }

    public void logout() {
        this.token = null;
        AuthStorage.clearMasterToken(this.context);
        stopKeepAliveService();
    }

    public String getToken() {
        return this.token;
    }

    public String getStoredToken() {
        return AuthStorage.getMasterToken(this.context);
    }

    public boolean matchesStoredToken(String masterToken) {
        String storedToken = AuthStorage.getMasterToken(this.context);
        // Returns false whenever nothing is stored, even if the given token is also null.
        return (storedToken != null && storedToken.equals(masterToken));
    }

    public void saveToken(String masterToken, String authToken) {
        this.token = authToken;
        AuthStorage.setMasterToken(this.context, masterToken);
        startKeepAliveService();
    }

    void startKeepAliveService() {
        Intent i = new Intent(this.context, KeepAliveService.class);
        PlatformCompat.startForegroundService(this.context, i);
    }

    /**
     * Clears storage only when the given token matches the stored one, but the service is stopped
     * either way.
     */
    public void revokeToken(String masterToken) {
        if (matchesStoredToken(masterToken))
            AuthStorage.clearMasterToken(this.context);
        stopKeepAliveService();
    }

    public void stopKeepAliveService() {
        Intent i = new Intent(this.context, KeepAliveService.class);
        this.context.stopService(i);
    }
}
