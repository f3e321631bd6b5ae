package com.renmelia.driver.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.renmelia.cache.VolleyDiskLruImageCache;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.persistence.responses.ServiceTypesResponse;
import com.renmelia.driver.persistence.responses.ServiceTypesResponse.ServiceTypeItem;
import com.renmelia.driver.services.blocking_tasks.SendServiceTypesTask;
import com.renmelia.driver.ui.ServiceTypeView;
import com.renmelia.driver.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allow the user to enable/disable the service types. Once changed, the setting is sent to the server, it is asynchronous, and upon confirmation the activity result is set properly,
 * then the activity is finished. If there are no changes, the activity immediately finishes.
 * 
 */
public class ServiceTypesActivity extends BaseActivitySecure {
    // For image loading
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private ServiceTypesResponse serviceTypes;
    /**
     * Keyed on the items themselves, so lookups depend on ServiceTypeItem equality. Two equal
     * items would share one entry holding the later view.
     */
    private Map<ServiceTypesResponse.ServiceTypeItem, ServiceTypeView> viewsCache = new HashMap<ServiceTypesResponse.ServiceTypeItem, ServiceTypeView>();
    private BroadcastReceiver serviceTypeUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.SERVICE_TYPES_POST.equals(intent.getAction())) {

                DialogUtils.removeWorkingDialog(ServiceTypesActivity.this);
                // A missing extra gives -1 and is treated as an error. The activity then stays
                // open with its current selections.
                final int error = intent.getIntExtra("broadcast_error_key", -1);
                if (error == 0) {
                    // Return the updated service types to the caller
                    Intent i = new Intent();
                    // Returns the same object that was passed to SendServiceTypesTask.
                    i.putExtra("extra_result_service_types", serviceTypes);
                    ServiceTypesActivity.this.setResult(RESULT_OK, i);

                    finish();
                } else {
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(error), null, null, true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_types);

        // The caller must supply this extra. inflateViews and updateServiceType dereference it
        // without a null check.
        serviceTypes = getIntent().getParcelableExtra("extra_service_types");
        setToolbarTitle(R.string.select_service_types);

        boolean showHint = getIntent().getBooleanExtra("extra_show_hint_for_editing", false);
        findViewById(R.id.service_types_description).setVisibility(showHint ? View.VISIBLE : View.GONE);
        requestQueue = Volley.newRequestQueue(app);
        imageLoader = new ImageLoader(requestQueue, new VolleyDiskLruImageCache(app));

        inflateViews();

        app.getLocalBroadcastManager().registerReceiver(serviceTypeUpdate,
                new IntentFilter(BroadcastActions.SERVICE_TYPES_POST));
    }

    @Override
    protected void onDestroy() {
        // Stops pending icon requests from delivering into views of a destroyed activity.
        requestQueue.stop();
        app.getLocalBroadcastManager().unregisterReceiver(serviceTypeUpdate);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // super is never called, so back only closes the activity through updateServiceType. After
        // a server error, pressing back again resends.
        updateServiceType();
    }

    /**
     * Build the list of enabled service types and communicate them to the server and finish.
     */
    private void updateServiceType() {
        final List<ServiceTypeItem> serviceTypeList = serviceTypes.getServiceTypes();
        final List<String> enabledServiceTypes = new ArrayList<String>(serviceTypeList.size());
        boolean communicateToServer = false;

        for (ServiceTypeItem i : serviceTypeList) {
            ServiceTypeView view = viewsCache.get(i);
            // Any item whose selection differs from its original state triggers a send. The
            // request carries the full enabled list, not just the changes.
            communicateToServer |= (i.isEnabled() != view.isSelected());

            if (view.isSelected()) {
                enabledServiceTypes.add(i.getId());
            }
        }

        if (!communicateToServer) {
            finish();
        } else {
            DialogUtils.showWorkingDialog(this, R.string.updating_dots);
            new SendServiceTypesTask(app, BroadcastActions.SERVICE_TYPES_POST, driver.getDriverId(),
                    enabledServiceTypes, serviceTypes).execute();
        }
    }

    /**
     * Inflate the views for all service type, also populate cache and download icons.
     */
    private void inflateViews() {
        final List<ServiceTypeItem> serviceTypeList = serviceTypes.getServiceTypes();
        LinearLayout column_1 = (LinearLayout) findViewById(R.id.service_type_column_1);
        LinearLayout column_2 = (LinearLayout) findViewById(R.id.service_type_column_2);

        for (int i = 0; i < serviceTypeList.size(); i++) {
            final ServiceTypeView v = getViewForServiceType(serviceTypeList.get(i));
            // Items alternate between columns. For example, 5 items give indices 0, 2 and 4 on the
            // left and 1 and 3 on the right.
            if ((i % 2) == 0) {
                column_1.addView(v);
            } else {
                column_2.addView(v);
            }

            viewsCache.put(serviceTypeList.get(i), v);
        }

        // Download the icons again in a second loop, once all views are added
        for (ServiceTypeItem i : viewsCache.keySet()) {
            downloadIcon(i, viewsCache.get(i), false);
        }
    }

    /**
     * Build the view for a service type.
     * 
     * @param i
     *            the service type
     * @return the view built with data from the service type
     */
    private ServiceTypeView getViewForServiceType(ServiceTypeItem i) {
        ServiceTypeView v = null;

        if (i != null) {
            v = new ServiceTypeView(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            v.setLayoutParams(params);
            // getDimension returns pixels as a float; the cast truncates them.
            int margin = (int) getResources().getDimension(R.dimen.standard_vertical_margin);
            // The view keeps a reference to this params object, so a margin set after
            // setLayoutParams still applies at layout.
            params.bottomMargin = margin;

            v.setName(i.getName());
            v.setSelected(i.isEnabled());
            // Load the icon matching the current enabled state
            downloadIcon(i, v, true);
            v.setReadonly(i.isReadOnly());
        }

        return v;
    }

    /**
     * Download the proper icon for a service and set up it into the view. The download happens asynchronously.
     * 
     * @param i
     *            the service
     * @param serviceTypeView
     *            the view that will contain the proper icon
     * @param currentlyActiveOne
     *            true when downloading the current enabled service, false otherwise.
     */
    private void downloadIcon(ServiceTypeItem i, ServiceTypeView serviceTypeView, boolean currentlyActiveOne) {
        boolean activeServiceTypeIcon = false;

        // The active icon is loaded when currentlyActiveOne matches isEnabled. For example, (true,
        // enabled) and (false, disabled) give the active icon, and the other two cases give the
        // inactive one.
        if (currentlyActiveOne && i.isEnabled() || (!currentlyActiveOne && !i.isEnabled())) {
            activeServiceTypeIcon = true;
        }

        // download service icon
        if (activeServiceTypeIcon) {
            imageLoader.get(i.getIconUrlActive(), ImageLoader.getImageListener(serviceTypeView.getActiveServiceIconView(),
                    R.drawable.icon_servicetype_placeholder, R.drawable.icon_servicetype_fail));
        } else {
            imageLoader.get(i.getIconUrlInactive(), ImageLoader.getImageListener(serviceTypeView.getInactiveServiceIconView(),
                    R.drawable.icon_servicetype_placeholder, R.drawable.icon_servicetype_fail));
        }
    }
}
