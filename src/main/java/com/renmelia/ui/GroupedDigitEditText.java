/*
 * An edit text that keeps its content split into space-separated groups. The groups are either of
 * a fixed size from the groupSize attribute (default 3) or of a listed size per group. Every text
 * change is stripped of spaces, regrouped and written back, with the cursor shifted to stay beside
 * the same character. A listener may observe the text before each regrouping.
 */
package com.renmelia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;

import com.renmelia.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedDigitEditText extends EditText {

    /**
     * False while updateText rewrites the field, so the nested onTextChanged calls from setText do
     * not regroup again.
     */
    private boolean updateText = true;
    private int mGroupSize;
    /**
     * When set, replaces the fixed group size; once its entries run out, no further spaces are
     * added.
     */
    private List<Integer> groupsSizes;

    public GroupedDigitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitEditText);
        mGroupSize = a.getInteger(R.styleable.DigitEditText_groupSize, 3);
        a.recycle();
    }

    private OnPreDigitsGroupingListener onPreDigitsGroupingListener;
    public void setOnPreDigitsGroupingListener(OnPreDigitsGroupingListener onPreDigitsGroupingListener) {
        this.onPreDigitsGroupingListener = onPreDigitsGroupingListener;
    }

    private void updateText(CharSequence digits, int pos) {
        updateText = false;

        if (onPreDigitsGroupingListener != null) {
            onPreDigitsGroupingListener.onPreDigitsGrouping(digits);
        }

        Pair<CharSequence, Integer> pIndexNewText = divideDigits(digits, pos);
        // Skipping setText when the grouped text already matches avoids a needless rewrite and
        // cursor reset.
        if (!getText().toString().equals(pIndexNewText.first.toString())) {
            setText(pIndexNewText.first);
            setSelection(pIndexNewText.second);
        }
        if (pos != pIndexNewText.second) {
            setSelection(pIndexNewText.second);
        }
        updateText = true;
    }

    public void setMaxLength(int maxLength) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        int pos = getSelectionStart();
        if (updateText)
            updateText(text, pos);
    }

    public void setDigits(String digits) {
        if (digits == null) digits = "";
        updateText(digits, digits.length());
    }

    public void setGroupsSizes(List<Integer> groupsSizes) {
        this.groupsSizes = groupsSizes;
        // Regroups the current content right away unless a regrouping is already in progress.
        if (updateText) updateText(getText(), getSelectionStart());
    }

    public void setGroupsSizes(int... groupsSizes) {
        List<Integer> listGroupsSizes = new ArrayList<>(groupsSizes.length);
        for (int size : groupsSizes) {
            listGroupsSizes.add(size);
        }
        setGroupsSizes(listGroupsSizes);
    }

    public String getDigits() {
        return getDigits(getText().toString());
    }

    /**
     * Strips only spaces; any other character counts as a digit.
     */
    public static String getDigits(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ') digits.append(ch);
        }
        return digits.toString();
    }

    /**
     * For "12345", group size 3 and cursor 5, a space follows "123" and, since 5 > 2, the cursor
     * moves to 6, giving "123 45". Old spaces are dropped, and each one that sat before the cursor
     * moves it one place left.
     */
    private Pair<CharSequence, Integer> divideDigits(CharSequence digits, int pos) {
        int countDigits = 0;
        int countGroupDigits = 0;
        int groupIndex = 0;
        StringBuilder newText = new StringBuilder();
        int newPos = pos;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            if (ch != ' ') {
                newText.append(ch);
                countDigits++;
                countGroupDigits++;
                if ((groupsSizes == null && countDigits % mGroupSize == 0) ||
                        (groupsSizes != null && groupIndex < groupsSizes.size() && countGroupDigits % groupsSizes.get(groupIndex) == 0)) {
                    // No space is added after the final character, so a separator never follows
                    // the last input.
                    if (i < digits.length() - 1) {
                        newText.append(' ');
                        groupIndex++;
                        countGroupDigits = 0;
                        if (pos > i) {
                            newPos++;
                        }
                    }
                }
            } else {
                if (pos > i) {
                    newPos--;
                }
            }
        }
        // Trailing spaces left from the input are removed, then the cursor is moved off any spot
        // just after a space so it sits behind a grouped character.
        while (newText.length() > 0 && newText.charAt(newText.length() - 1) == ' ') {
            newText.deleteCharAt(newText.length() - 1);
        }
        newPos = Math.min(newPos, newText.length());
        while (newPos > 0 && newText.charAt(newPos - 1) == ' ') {
            newPos--;
        }
        return new Pair<>(newText.toString(), newPos);
    }

    public interface OnPreDigitsGroupingListener {
        void onPreDigitsGrouping(CharSequence digits);
    }
}
