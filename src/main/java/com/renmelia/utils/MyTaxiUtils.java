package com.renmelia.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * What this app shares with the partner app at the other end of the migration intents: the token
 * encoding both sides use and a readable form of the intents for the logs.
 */
public class MyTaxiUtils {

    private static final String TAG = MyTaxiUtils.class.getSimpleName();

    private static final String CHARSET = "UTF-8";

    /**
     * Encodes the API token for the TOKEN extra: Base64 of its UTF-8 bytes, on one line. The
     * partner app reverses it with the same scheme. Null stays null.
     */
    public static String encryptToken(String token) {
        if (token == null) {
            return null;
        }
        try {
            return Base64.encodeToString(token.getBytes(CHARSET), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encryptToken. Null gives null, and so does text that the Base64 decoder rejects.
     */
    public static String decryptToken(String encryptedToken) {
        if (encryptedToken == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encryptedToken, Base64.NO_WRAP), CHARSET);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "The token is not Base64 encoded");
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Action, target component and extras of the intent on one line, for the logs. Like
     * Log.obfuscateApiToken does for JSON, a TOKEN extra shows only as "xxxxx".
     */
    public static String getIntentAsString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("Intent{action=").append(intent.getAction());
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        text.append(" extras={");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            boolean first = true;
            for (String key : extras.keySet()) {
                if (!first) {
                    text.append(", ");
                }
                first = false;
                Object value = extras.get(key);
                text.append(key).append('=').append(
                        key.endsWith(".TOKEN") && value != null ? "xxxxx" : value);
            }
        }
        return text.append("}}").toString();
    }
}
