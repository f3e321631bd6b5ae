package com.renmelia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.HailoBaseActivity;
import com.renmelia.R;
import com.renmelia.entities.SIEConfig;
import com.renmelia.persistance.responses.GetSIEResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the environments (SIEs) that the subclass fetched and hands it to onSieReceived. Picking
 * one finishes with RESULT_OK and that environment's endpoints in the extras
 * "secure_api_endpoint" and "hms_endpoint", which the caller stores as the endpoints to use.
 */
public abstract class AbstractSelectSIEActivity extends HailoBaseActivity {

    private View progress;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sie);
        ((Toolbar) findViewById(R.id.select_sie_toolbar)).setTitle(R.string.select_sie_title);

        progress = findViewById(R.id.select_sie_progress);
        list = (ListView) findViewById(R.id.select_sie_list);
    }

    /**
     * Shows the environments of the response; a null response shows an empty list.
     */
    protected void onSieReceived(GetSIEResponse response) {
        progress.setVisibility(View.GONE);
        final List<SIEConfig> configs = response != null && response.getSieConfigs() != null
                ? response.getSieConfigs() : new ArrayList<SIEConfig>();

        list.setAdapter(new ArrayAdapter<SIEConfig>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, configs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SIEConfig config = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(config.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(config.getDescription());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applySie(configs.get(position));
            }
        });
    }

    private void applySie(SIEConfig config) {
        Intent result = new Intent();
        result.putExtra("secure_api_endpoint", config.getSecureApiEndpoint());
        result.putExtra("hms_endpoint", config.getHmsEndpoint());
        setResult(RESULT_OK, result);
        finish();
    }
}
