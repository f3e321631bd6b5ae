/*
 * Numeric fare input that treats each typed digit as the lowest decimal place of an amount,
 * reformats the text after a change, rejects values above an optional maximum, and keeps the
 * cursor pinned to the end. Outside listeners are collected in watcherList, and the internal
 * watcher decides which changes reach them. lockedState mutes that forwarding during programmatic
 * edits. ignoreTextChanged guards the reformat against the nested change its own setText causes.
 * currentValue and maxValue survive recreation through SavedState.
 */
package com.renmelia.driver.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FareEditText extends AppCompatEditText {
  private final String TAG = getClass().getSimpleName();

  /**
   * Upper bound on the parsed amount; 0 means there is no bound.
   */
  private double maxValue;
  private boolean ignoreTextChanged;
  /**
   * The last accepted formatted text. Typed text that equals it is not reformatted again.
   */
  private String currentValue;
  private boolean lockedState;
  private List<TextWatcher> watcherList;

  public FareEditText(Context context) {
    super(context);
    initView();
  }

  public FareEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public FareEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  private void initView() {
    // addTextChangedListener also creates the list when it is null, so whichever of the two runs
    // first finds a list.
    if (watcherList == null) {
      watcherList = new LinkedList<TextWatcher>();
    }

    // The initial zero value is set only outside the layout editor preview.
    if (!isInEditMode()) {
      resetValue();

    }
    setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    setLongClickable(false);
    setCursorVisible(false);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // the cursor was "moved"
          v.post(new Runnable() {
            public void run() {
              resetCursorPosition();
            }
          });
          break;
        }
        return false;
      }
    });

    setCustomSelectionActionModeCallback(new ActionMode.Callback() {
      // Long click disable
      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {

      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }
    });

    super.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable editable) {
        // Unlike the other two callbacks, this one is forwarded even while lockedState is set.
        if (watcherList != null) {
          for (TextWatcher watcher : watcherList) {
            watcher.afterTextChanged(editable);
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (!lockedState) {
          for (TextWatcher watcher : watcherList) {
            watcher.beforeTextChanged(charSequence, start, count, after);
          }
        }
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (!lockedState) {
          // Empty text, text already equal to currentValue, and the nested call caused by setText
          // below all fall through to listener forwarding, so listeners see the reformatted text
          // rather than the raw keystroke.
          if (!"".equals(charSequence.toString())
              && !charSequence.toString().equals(currentValue) && !ignoreTextChanged) {
            ignoreTextChanged = true;

            final double tmpVal = FareEditText.this.getValue(charSequence.toString());
            final String newValue = TextUtils.formatAmount(tmpVal);
            // Example with 2 currency decimals: if the field shows 12.50 and the user types 3, the
            // text is 12.503. getValue turns that into 12503 / 100 = 125.03, which is accepted
            // unless a nonzero maxValue is below it; in that case the previous text is put back.
            currentValue =
                (maxValue == 0 || tmpVal <= maxValue) ? newValue : FareEditText.this.currentValue;

            // This setText re-enters onTextChanged. Because the text now matches currentValue and
            // ignoreTextChanged is true, the nested call goes to the forwarding branch.
            setText(currentValue);
            if (currentValue != null) {
              setSelection(currentValue.length());
            }
            ignoreTextChanged = false;
          } else if (watcherList != null) {
            for (TextWatcher watcher : watcherList) {
              watcher.onTextChanged(charSequence, start, before, count);
            }
          }
        }
      }
    });
  }

  private void resetCursorPosition() {
    lockedState = true;
    // lockedState keeps this selection move and the empty append from being forwarded to
    // beforeTextChanged and onTextChanged listeners.
    setSelection(getText().length());
    append("");
    lockedState = false;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      resetCursorPosition();
    }
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    return new SavedState(superState, ignoreTextChanged, currentValue, maxValue);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The cast assumes the state came from onSaveInstanceState above; any other Parcelable throws
    // ClassCastException.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    this.ignoreTextChanged = savedState.isIgnoreTextChanged();
    this.currentValue = savedState.getCurrentValue();
    this.maxValue = savedState.getMaxValue();
  }

  private static class SavedState extends BaseSavedState {
    private double maxValue;
    private boolean ignoreTextChanged;
    private String currentValue;

    SavedState(Parcelable superState, boolean ignoreTextChanged, String currentValue,
        double maxValue) {
      super(superState);
      this.ignoreTextChanged = ignoreTextChanged;
      this.currentValue = currentValue;
      this.maxValue = maxValue;
    }

    private SavedState(Parcel in) {
      super(in);
      // Fields are read in the same order writeToParcel writes them: the byte flag, then the
      // string, then the double.
      ignoreTextChanged = (in.readByte() == 1);
      currentValue = in.readString();
      maxValue = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeByte((byte) (ignoreTextChanged ? 1 : 0));
      out.writeString(currentValue);
      out.writeDouble(maxValue);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    public double getMaxValue() {
      return maxValue;
    }

    public String getCurrentValue() {
      return currentValue;
    }

    public boolean isIgnoreTextChanged() {
      return ignoreTextChanged;
    }
  }

  public void resetValue() {
    setValue(0f);
  }

  public void setMaxValue(double maxValue) {
    this.maxValue = maxValue;
  }

  public double getValue() {
    return FareEditText.this.getValue(getText().toString());
  }

  /**
   * Outside listeners do not see beforeTextChanged or onTextChanged for this change. Updating
   * currentValue keeps later edits comparing against this value.
   */
  public void setValue(double value) {
    lockedState = true;
    final String newValue = TextUtils.formatAmount(value);
    currentValue = newValue;
    setText(newValue);
    setSelection(newValue.length());
    lockedState = false;
  }

  /**
   * Turns displayed text into an amount. It strips the default locale's decimal and grouping
   * separators and any comma, parses the remaining digits, then divides by 10 to the power of the
   * city's currency decimals. For example, 1,234.56 with 2 decimals becomes 123456 and then
   * 1234.56. Unparseable text is logged and gives 0.
   */
  private double getValue(String text) {
    double result = 0;
    final DecimalFormatSymbols decSymbols = new DecimalFormatSymbols();
    final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());

    try {
      text = text.replaceAll(
          "[" + decSymbols.getDecimalSeparator() + "," + decSymbols.getGroupingSeparator() + "]",
          "");
      result = df.parse(text).doubleValue();

      result = result / (int) Math.pow(10, I18nManager.getCity().getCurrencyNumDecimals());
    } catch (ParseException e) {
      Log.e(TAG, "Failed to parse fare number", e);
    }
    return result;
  }

  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    if (watcherList == null) {
      watcherList = new LinkedList<TextWatcher>();
    }
    watcherList.add(watcher);
  }

  @Override
  public void removeTextChangedListener(TextWatcher watcher) {
    watcherList.remove(watcher);
  }

}
