package com.renmelia;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Base of every activity of the app.
 */
public abstract class HailoBaseActivity extends AppCompatActivity {

    /**
     * Colours the status bar. Before Lollipop the status bar cannot be coloured, so nothing
     * changes there.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
