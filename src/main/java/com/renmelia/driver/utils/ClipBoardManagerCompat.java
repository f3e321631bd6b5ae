/*
 * Copies text to the system clipboard as plain text, using the text as both label and content.
 * Returns false only if an Error is thrown.
 */
package com.renmelia.driver.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipBoardManagerCompat {

    public static boolean copyText(Context context, String text) {
        boolean result = true;
        try {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(text, text);
            clipboard.setPrimaryClip(clip);
        } catch (Error e) {
            result = false;
        }

        return result;
    }
}
