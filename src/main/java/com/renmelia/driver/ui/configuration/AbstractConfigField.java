package com.renmelia.driver.ui.configuration;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renmelia.driver.model.configuration.ConfigurationField;

import java.util.Map;

/**
 * Abstract class of ui configuration field. Any concrete field implementation
 * will have to implement / override any needed methods.
 * 
 */
public abstract class AbstractConfigField {

    /**
     * Interface used to detect changes in data inserted in the field.
     */
    public interface DataChangedListener {
        /**
         * Notify that data inside the field has been changed
         */
        void dataChanged();
    }

    /** fragment hosting any widget / dialog fragments. */
    protected Fragment fragment;
    /** Configuration field data */
    protected ConfigurationField field;
    /** listener for changes inside data */
    protected DataChangedListener listener;
    /** context used */
    protected Context context;

    /**
     * Constructor for abstract configuration field
     * 
     * @param context context used
     * @param fragment calling fragment
     * @param field data regarding field
     */
    protected AbstractConfigField(Context context, Fragment fragment,
            ConfigurationField field) {
        // Only stores the references and creates no view. The subclasses shown create their views
        // in getInflatedView, so that must be called before getValue, setValue,
        // getValuesForServer, validate or isDataFilled.
        super();
        this.context = context;
        this.fragment = fragment;
        this.field = field;
    }

    /**
     * Sets data changed listener
     * 
     * @param listener
     */
    public void setDataChangedListener(DataChangedListener listener) {
        // Only one listener is kept, and a new one replaces the old. It may be null, and the
        // subclasses shown check for null before notifying it.
        this.listener = listener;
    }

    /**
     * Return the current value set on this field. This only returns the filled value in the field
     * in String format. This is independent of saving the value on the server
     * 
     * @see #getValuesForServer()
     * @return Current argument value in String format
     */
    public abstract String getValue();

    /**
     * Sets a new value for this field. This method does NOT saves the data to
     * the server, but only fills the UI field.
     * 
     * @param value new value for this field
     */
    public abstract void setValue(String value);

    /**
     * Return the filled value in the field as a {@link Map}. This contains both
     * key and value so it can be sent to the server
     * 
     * @see #getValue()
     * @return Filled value
     */
    public abstract Map<String, String> getValuesForServer();

    /**
     * Return the view that should be inserted into activity.
     * 
     * @param context Context to use for creating view
     * @return view that should be inserted
     */
    public abstract View getInflatedView(Context context);

    /**
     * Indicates if a valid data is specified in this field or not
     * 
     * @return Flag indicating if usable data is specified or not
     */
    public abstract boolean isDataFilled();

    /**
     * Indicates whenever a valid data is inserted in the field and returns an description of the
     * error otherwise.
     * 
     * @return Description of potential internationalised error or <code>null</code> if no error is
     * present.
     */
    public abstract String validate();

    /**
     * Return the key for this field saved on server
     * 
     * @return Key for this ui config field saved on server
     */
    public String getServerKey() {
        // Delegates to the wrapped field data, so field must be non-null. The factory never
        // constructs a field from null.
        return field.getServerKey();
    }

    /**
     * hides the keyboard if it is visible
     */
    protected void hideKeyboard() {
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the hosting fragment to have a created view. getView() is null before onCreateView
        // and after the view is destroyed. The flags value 0 requests no extra hide behaviour.
        manager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
    }
}
