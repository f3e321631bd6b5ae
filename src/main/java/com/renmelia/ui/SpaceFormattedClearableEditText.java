/*
 * A text field that shows its text split into fixed-length groups separated by spaces while
 * unfocused, and without any whitespace while being edited. The constructor turns the
 * comma-separated lengths attribute into a regex with one capture group per length plus a tail
 * group, and a replacement that puts the space string after each group. Focus and window-focus
 * changes switch between the two forms, and while focused the text is cut to the sum of the
 * lengths.
 */
package com.renmelia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.renmelia.R;
import com.renmelia.utils.StringUtils;

import java.util.Arrays;

public class SpaceFormattedClearableEditText extends ClearableEditText  {
	
	private final String regex;
	private final String replacement;
	private final String spaces;
	/**
	 * Sum of the valid subfield lengths; limits the text while focused.
	 */
	private int maxLength;
	
	public SpaceFormattedClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpaceFormattedClearableEditText);
		String subfieldsLengths = a.getString(R.styleable.SpaceFormattedClearableEditText_subfieldsLength);
		int spacesLength =  a.getInt(R.styleable.SpaceFormattedClearableEditText_spacesLength, 1);

		// A string of spacesLength spaces, one space by default.
		char[] bytes = new char[spacesLength];
		Arrays.fill(bytes, ' ');
		spaces = new String(bytes);
		a.recycle();
		
		StringBuffer bufferRegex = new StringBuffer();
		StringBuffer bufferReplacement = new StringBuffer();
		int i = 0;
		int group = 0;
		if (subfieldsLengths != null) {
			String[] lengths = subfieldsLengths.split(",");	
			while (i < lengths.length) {
				// Entries that are not natural numbers are skipped and add neither a group nor
				// length.
				if(StringUtils.isNaturalNumber(lengths[i])){
					bufferRegex.append("(.{" + lengths[i] + "})");
					bufferReplacement.append("$" +  (++group)  + spaces);	
					maxLength += Integer.valueOf(lengths[i]);
				}
				i++;
			}
		}	
		// Lengths "4,4" give regex (.{4})(.{4})(.*), replacement "$1 $2 $3" and maxLength 8, so
		// 12345678 becomes "1234 5678 "; text shorter than the groups does not match and stays
		// unchanged.
		bufferRegex.append("(.*)");
		bufferReplacement.append("$" +  (group + 1));
		regex = bufferRegex.toString();
		replacement = bufferReplacement.toString();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The nested setText call sees a length equal to maxLength, so it does not cut again.
		if (hasFocus() && hasWindowFocus() && getText().toString().length() > maxLength) {
			setText(getText().toString().substring(0, maxLength));
			setSelection(maxLength);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Losing window focus shows the grouped form; regaining it while this field has focus
		// shows the raw form again.
		if (!hasWindowFocus) {
			setText(getTextWithoutSpaces().toString().replaceFirst(regex, replacement));
		} else if (hasFocus()) {
			setText(getTextWithoutSpaces());
		}
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			setText(getTextWithoutSpaces());
		} else {
			setText(getTextWithoutSpaces().toString().replaceFirst(regex, replacement));
		}
	}
	
	public String getTextWithoutSpaces() {
		// Strips every whitespace character, including ones the user typed, not only the inserted
		// spaces.
		return getText().toString().replaceAll("\\s", "");
	}

}
