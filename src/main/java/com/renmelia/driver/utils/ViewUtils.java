/*
 * Measures vertical gaps, in pixels, between a view and a container layout found under the same
 * root, and fades a view in or out before setting its final visibility. Both distance methods look
 * up views by id under root and use the private helper for the container's screen top. A missing
 * root or button gives 0, and a missing container gives a 0 offset.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.renmelia.driver.R;

public class ViewUtils {

    /**
     * Returns the screen Y of the layout with rootLayoutId, or 0 when root has no such view, so
     * the distances then fall back to raw screen coordinates.
     */
    private static int getRootTopPosition(View root, int rootLayoutId) {
        View rootLayout = root.findViewById(rootLayoutId);
        if (rootLayout == null) {
            return 0;
        }
        int[] rootLayoutPos = new int[2];
        rootLayout.getLocationOnScreen(rootLayoutPos);
        return rootLayoutPos[1];
    }

    /**
     * Distance between the button bottom and the top of the root layout.
     */
    public static int getViewDistanceToTop(View root, int buttonId, int rootLayoutId) {
        int result = 0;
        if (root != null) {
            View button = root.findViewById(buttonId);
            if (button != null) {
                int[] btnPos = new int[2];
                button.getLocationOnScreen(btnPos);
                // Example: a button top at 300 on screen with height 50 and a layout top at 100
                // gives 300 + 50 - 100 = 250.
                result = btnPos[1] + button.getHeight() - getRootTopPosition(root, rootLayoutId);
            }
        }
        return result;
    }

    /**
     * Distance between the button top and the bottom of the root layout.
     */
    public static int getViewDistanceToBottom(View root, int buttonId, int rootLayoutId) {
        int result = 0;
        if (root != null) {
            int[] btnPos = new int[2];
            View button = root.findViewById(buttonId);
            if (button != null) {
                button.getLocationOnScreen(btnPos);

                View bck = root.findViewById(rootLayoutId);
                if (bck != null) {
                    // Layout height plus its screen top is its screen bottom: with height 800, top
                    // 100 and button top 700, the result is 800 - 700 + 100 = 200.
                    result = (bck.getHeight() - btnPos[1]) + getRootTopPosition(root, rootLayoutId);
                }
            }
        }
        return result;
    }

    public static void fadeVisibleInvisibleAnimation(Context context, final View view,
        final boolean buttonVisible) {
        Animation fadeAnim = AnimationUtils.loadAnimation(context, buttonVisible ? R.anim.fadein
                : R.anim.fadeout);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the fade ends, and INVISIBLE keeps the view's
                // layout space.
                view.setVisibility(buttonVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
        view.startAnimation(fadeAnim);
    }
}
