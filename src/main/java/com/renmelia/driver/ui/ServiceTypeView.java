package com.renmelia.driver.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.driver.R;

/**
 * One service type on the service types screen: its icon above its name. The view's selected
 * state is the service's enabled state; it shows the active icon when selected and the inactive
 * one otherwise, and a tap toggles it unless the service is read-only.
 */
public class ServiceTypeView extends LinearLayout {

    private final ImageView activeServiceIcon;
    private final ImageView inactiveServiceIcon;
    private final TextView name;
    private boolean readonly;

    public ServiceTypeView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.view_service_type, this);

        activeServiceIcon = (ImageView) findViewById(R.id.service_type_active_icon);
        inactiveServiceIcon = (ImageView) findViewById(R.id.service_type_inactive_icon);
        name = (TextView) findViewById(R.id.service_type_name);
        showIconForState();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readonly) {
                    setSelected(!isSelected());
                }
            }
        });
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    /**
     * A read-only service keeps its state: taps no longer toggle it.
     */
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showIconForState();
    }

    public ImageView getActiveServiceIconView() {
        return activeServiceIcon;
    }

    public ImageView getInactiveServiceIconView() {
        return inactiveServiceIcon;
    }

    private void showIconForState() {
        activeServiceIcon.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
        inactiveServiceIcon.setVisibility(isSelected() ? View.GONE : View.VISIBLE);
    }
}
