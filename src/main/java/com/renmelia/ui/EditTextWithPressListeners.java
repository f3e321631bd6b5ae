/*
 * An edit text whose soft-keyboard connection is wrapped, so an optional listener hears of key
 * releases and of surrounding-text deletions before the default handling runs. The listener cannot
 * block either action.
 */
package com.renmelia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class EditTextWithPressListeners extends EditText {

    private OnPressListener listener;

    public EditTextWithPressListeners(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextWithPressListeners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressListener(OnPressListener listener) {
        this.listener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the keyboard opens goes through the wrapper, so the listener is called
        // in each input session.
        return new HailoInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public interface OnPressListener {
        boolean onKeyPress(KeyEvent event);

        void deleteSurroundingText(int beforeLength, int afterLength);
    }

    private class HailoInputConnection extends InputConnectionWrapper {

        public HailoInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (listener != null)
                listener.deleteSurroundingText(beforeLength, afterLength);
            // The deletion always proceeds whatever the listener does, because the listener only
            // observes it.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_UP is forwarded, so each key press reaches the listener once; its
            // boolean result is ignored.
            if (listener != null && event.getAction() == KeyEvent.ACTION_UP)
                listener.onKeyPress(event);
            return super.sendKeyEvent(event);
        }
    }
}
