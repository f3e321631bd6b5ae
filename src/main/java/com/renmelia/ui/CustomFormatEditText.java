/*
 * Extends the clearable edit text with a character mask. Each mask position holding '#' takes user
 * input; any other mask character is a literal, inserted as the user types and removed along with
 * the input before it. Optional per-position colors and a length cap are applied after each
 * change.
 */
package com.renmelia.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Pair;

public class CustomFormatEditText extends ClearableEditText {

    private static final String TAG = CustomFormatEditText.class.getSimpleName();

    /**
     * Cleared while the field rewrites its own text, so the resulting onTextChanged call does not
     * reformat again.
     */
    private boolean updateText = true;
    private char[] textMask;
    private int[] colorMask;
    private int lastTextLength;
    private int maxLength = -1;

    public CustomFormatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextMask(String textMask) {
        this.textMask = textMask.toCharArray();
    }

    public void setTextColor(int[] colorMask) {
        this.colorMask = colorMask;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    private void updateText(CharSequence text, int pos) {
        Pair<CharSequence, Integer> pIndexNewText = divideDigits(text, pos);

        // Text and cursor are replaced only when both the content and the cursor position differ
        // from what divideDigits returned.
        if (!text.equals(pIndexNewText.first) && pos != pIndexNewText.second) {
            updateText = false;
            setText(pIndexNewText.first);
            setSelection(pIndexNewText.second);
            updateText = true;
        }

        Spannable spannable = getText();
        // A colorMask entry of -1 leaves that position uncolored.
        for (int i = 0; colorMask != null && i < pIndexNewText.first.length() && i < colorMask.length; i++) {
            if (colorMask[i] != -1) {
                spannable.setSpan(new ForegroundColorSpan(colorMask[i]), i, i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        lastTextLength = pIndexNewText.first.length();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        int pos = getSelectionStart();
        if (updateText) {
            updateText(text, pos);
        }
    }

    private Pair<CharSequence, Integer> divideDigits(CharSequence text, int pos) {
        StringBuilder newText = new StringBuilder(text);

        // Comparing against the previous formatted length decides between inserting literals and
        // trimming them.
        boolean textIsBeeingAdded = text.length() > lastTextLength;

        if (textIsBeeingAdded) {
            for (int i = 0; textMask != null &&
                    i < newText.length() &&
                    i < textMask.length; i++) {
                // For mask "##/##" and typed "123", position 2 holds '3' rather than '/', so '/'
                // is inserted, giving "12/3".
                if (textMask[i] != '#' && newText.charAt(i) != textMask[i]) {
                    newText.insert(i, textMask[i]);
                }
            }
        } else if (textMask != null &&
                textMask.length >= newText.length() &&
                newText.length() > 0 &&
                textMask[newText.length() - 1] != '#') {
            newText.deleteCharAt(newText.length() - 1);
        }

        // The cursor always goes to the end of the formatted text, capped by maxLength when one is
        // set.
        int newPos = newText.length();
        if (maxLength > 0 && newPos > maxLength) {
            newPos = maxLength;
            newText = new StringBuilder(newText.subSequence(0, newPos));
        }
        return new Pair<CharSequence, Integer>(newText.toString(), newPos);
    }
}
