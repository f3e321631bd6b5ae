package com.renmelia.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

    /**
     * Runs a piece of code for a view, either at once or, when deferred, right after the view's
     * next layout pass, when its size is known. For example:
     * {@code Action.create(view).deferred().action(runnable).execute()}.
     */
    public static class Action {

        private final View view;
        private Runnable action;
        private boolean deferred;

        private Action(View view) {
            this.view = view;
        }

        public static Action create(View view) {
            return new Action(view);
        }

        public Action action(Runnable action) {
            this.action = action;
            return this;
        }

        /**
         * Waits for the next layout of the view before running the action.
         */
        public Action deferred() {
            this.deferred = true;
            return this;
        }

        /**
         * Runs the action now, or after the next layout when deferred. Without an action nothing
         * happens.
         */
        public void execute() {
            if (action == null) {
                return;
            }
            if (!deferred) {
                action.run();
                return;
            }
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once: the listener removes itself from the observer it is called by.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    action.run();
                }
            });
        }
    }
}
