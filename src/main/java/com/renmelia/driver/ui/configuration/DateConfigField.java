/*
 * Shows a date configuration field as a tappable row that opens a date picker and stores the
 * chosen day as a Calendar in the row view's tag. Values cross this boundary as seconds since the
 * epoch in string form: setValue parses them, and getValue, getValuesForServer and validate
 * produce them. A missing tag means no date yet, which getValue reports as the string of
 * Long.MIN_VALUE. getInflatedView must run first, because it creates the view and the label that
 * every other method touches.
 */
package com.renmelia.driver.ui.configuration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class abstracts the logic for date picker
 * 
 */
public class DateConfigField extends AbstractConfigField {

    private View view;
    private TextView dateValue;

    public DateConfigField(Context context, Fragment fragment, ConfigurationField field) {
        super(context, fragment, field);
    }

    @Override
    public String getValue() {
        Calendar cal = (Calendar) view.getTag();
        // Example: a tag at 1,500,000 ms gives "1500", because the millisecond remainder is
        // dropped.
        return cal != null ? String.valueOf(TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis()))
                : String.valueOf(Long.MIN_VALUE);
    }

    @Override
    public void setValue(String value) {
        setDateTitle(field.getTitle());
        Calendar cal = Calendar.getInstance();
        // Long.MIN_VALUE marks an unparsable or missing value; a null or non-numeric string throws
        // and leaves it in place. TimeUnit saturates on overflow, so the Long.MIN_VALUE string
        // from getValue maps back to Long.MIN_VALUE and shows Select again.
        long calendarValue = Long.MIN_VALUE;
        try {
            calendarValue = TimeUnit.SECONDS.toMillis(Long.parseLong(value));
        } catch (Exception e) {
        }
        if (calendarValue > Long.MIN_VALUE) {
            // show the value on the field
            cal.setTimeInMillis(calendarValue);
            dateValue.setText(SimpleDateFormat.getDateInstance().format(cal.getTime()));
            view.setTag(cal);
        } else {
            // The tag is left untouched here, so a date that was stored earlier stays stored.
            dateValue.setText(R.string.select);
        }
    }

    @Override
    public View getInflatedView(Context context) {
        view =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.adapter_cell_configuration_item_date, null);
        setDateTitle(field.getTitle());

        dateValue = (TextView) view.findViewById(R.id.date);
        dateValue.setText(R.string.select);

        // The whole row opens the picker, and it hides the soft keyboard first.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	hideKeyboard();
                // initialize day
                Calendar currentDate = Calendar.getInstance();
                DatePickerDialog dlg =
                        new DatePickerDialog(fragment.getActivity(),
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                            int dayOfMonth) {
                                        // Starts from now, so only year, month and day are
                                        // replaced and the current time of day is kept.
                                        // monthOfYear is zero-based, as Calendar expects.
                                        Calendar date = Calendar.getInstance();
                                        date.set(Calendar.YEAR, year);
                                        date.set(Calendar.MONTH, monthOfYear);
                                        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        DateConfigField.this.view.setTag(date);
                                        dateValue.setText(SimpleDateFormat.getDateInstance()
                                                .format(date.getTime()));
                                        if (listener != null) {
                                            listener.dataChanged();
                                        }
                                    }
                                },
                                // initialize with NOW date
                                currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                                currentDate.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        return view;
    }

    /**
     * Shows the resource string when ResourceCache finds an id for the name, and otherwise shows
     * the name itself.
     */
    private void setDateTitle(String resourceId) {
        TextView title = (TextView) view.findViewById(R.id.textDate);
        int titleId = ResourceCache.getStringId(resourceId);
        if (titleId != -1) {
            title.setText(titleId);
        } else {
            title.setText(resourceId);
        }
    }

    @Override
    public Map<String, String> getValuesForServer() {
        Map<String, String> data = new HashMap<String, String>();
        Calendar cal = (Calendar) view.getTag();
        // No entry is added until a date is chosen or set.
        if (cal != null) {
            String value = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis()));
            data.put(field.getServerKey(), value);
        }
        return data;
    }

    @Override
    public String validate() {
        Calendar cal = (Calendar) view.getTag();
        String error;

        // A missing date is reported directly only for a mandatory field without rules. Otherwise
        // the field's own rules decide, receiving null when no date is set, and any error key they
        // return is resolved to text.
        if (cal == null && !field.isOptional() && !field.hasValidationRules()) {
            error = context.getString(R.string.please_specify_a_date);
        } else {
            error =
                    field.validateField(cal != null ? String.valueOf(TimeUnit.MILLISECONDS
                            .toSeconds(cal.getTimeInMillis())) : null);
            if (error != null) {
                error = ResourceCache.getString(context, error);
            }
        }
        return error;
    }

    @Override
    public boolean isDataFilled() {
        return view.getTag() != null;
    }

}
