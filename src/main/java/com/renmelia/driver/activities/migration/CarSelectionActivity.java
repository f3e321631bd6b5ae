package com.renmelia.driver.activities.migration;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.NameIdPair;
import com.renmelia.driver.persistence.responses.CarMakeResponse;
import com.renmelia.driver.persistence.responses.CarModelResponse;
import com.renmelia.driver.services.blocking_tasks.CarMakeBlockingTask;
import com.renmelia.driver.services.blocking_tasks.CarModelBlockingTask;
import com.renmelia.driver.utils.BlockingTaskReceiver;
import com.renmelia.driver.utils.DialogUtils;

import java.util.List;

/**
 * Migration step for drivers whose profile has no car make or model: the driver picks the make,
 * then one of its models, both listed by the registration service. MigrateActivity then starts the
 * migration with them, and this screen finishes. Back from the models goes back to the makes.
 */
public class CarSelectionActivity extends BaseActivitySecure {

    private ListView list;
    /**
     * The makes once loaded, so going back to them needs no new request.
     */
    private List<NameIdPair> makes;
    /**
     * The make picked by the driver, or null while the makes are shown.
     */
    private NameIdPair selectedMake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_selection);
        list = (ListView) findViewById(R.id.car_selection_list);

        // Registered before any task starts and kept until onDestroy, so no result goes unheard.
        localBroadcastManager.registerReceiver(carMakeReceiver, new IntentFilter(BroadcastActions.CAR_MAKE));
        localBroadcastManager.registerReceiver(carModelReceiver, new IntentFilter(BroadcastActions.CAR_MODEL));

        loadMakes();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(carMakeReceiver);
        localBroadcastManager.unregisterReceiver(carModelReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (selectedMake != null) {
            loadMakes();
        } else {
            super.onBackPressed();
        }
    }

    private void loadMakes() {
        selectedMake = null;
        setToolbarTitle(R.string.car_selection_make_title);
        if (makes != null) {
            showMakes();
        } else {
            list.setAdapter(null);
            DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
            new CarMakeBlockingTask(app, BroadcastActions.CAR_MAKE).execute();
        }
    }

    private void showMakes() {
        showList(makes, new OnPairSelectedListener() {
            @Override
            public void onSelected(NameIdPair make) {
                loadModels(make);
            }
        });
    }

    private void loadModels(NameIdPair make) {
        selectedMake = make;
        setToolbarTitle(getString(R.string.car_selection_model_title, make.getName()));
        list.setAdapter(null);
        DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
        new CarModelBlockingTask(app, BroadcastActions.CAR_MODEL, String.valueOf(make.getId())).execute();
    }

    /**
     * Shows the entries by name; a tap hands the tapped entry to the listener.
     */
    private void showList(final List<NameIdPair> items, final OnPairSelectedListener listener) {
        list.setAdapter(new ArrayAdapter<NameIdPair>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(items.get(position));
            }
        });
    }

    /**
     * Goes on with the migration for the chosen car, passing on where the flow started and the
     * free/busy state to restore if the driver leaves it.
     */
    private void startMigration(NameIdPair model) {
        Intent migrateIntent = new Intent(this, MigrateActivity.class);
        migrateIntent.putExtra("extra_car_make_name", selectedMake.getName());
        migrateIntent.putExtra("extra_car_make_id", String.valueOf(selectedMake.getId()));
        migrateIntent.putExtra("extra_car_model_name", model.getName());
        migrateIntent.putExtra("extra_car_model_id", String.valueOf(model.getId()));
        migrateIntent.putExtra("extra_free_busy_state", getIntent().getStringExtra("extra_free_busy_state"));
        migrateIntent.putExtra("extra_migration_flow_source", getIntent().getStringExtra("extra_migration_flow_source"));
        startActivity(migrateIntent);
        finish();
    }

    private void showError(int errorCode, View.OnClickListener onOk) {
        DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                ErrorCodes.getErrorDescriptionResource(errorCode), onOk, null, false);
    }

    private interface OnPairSelectedListener {
        void onSelected(NameIdPair pair);
    }

    private final BlockingTaskReceiver<CarMakeResponse> carMakeReceiver = new BlockingTaskReceiver<CarMakeResponse>(this) {
        @Override
        public void success(CarMakeResponse result) {
            makes = result.getCarMakeList();
            showMakes();
        }

        @Override
        public void error(int error) {
            // Without the makes the driver cannot go on, so the screen closes.
            showError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    };

    private final BlockingTaskReceiver<CarModelResponse> carModelReceiver = new BlockingTaskReceiver<CarModelResponse>(this) {
        @Override
        public void success(CarModelResponse result) {
            showList(result.getCarModelList(), new OnPairSelectedListener() {
                @Override
                public void onSelected(NameIdPair model) {
                    startMigration(model);
                }
            });
        }

        @Override
        public void error(int error) {
            // The driver picks the make again.
            showError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMakes();
                }
            });
        }
    };
}
