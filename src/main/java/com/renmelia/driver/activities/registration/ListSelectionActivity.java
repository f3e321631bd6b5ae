package com.renmelia.driver.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;

/**
 * Lets the user pick one entry of a list, such as a city. The caller passes the keys and the
 * labels to show as two arrays paired by index; the key of the picked label comes back in
 * SELECTED_EXTRA with RESULT_OK. Leaving with back gives RESULT_CANCELED.
 */
public class ListSelectionActivity extends BaseActivity {

    public static final String KEYS_EXTRA = "com.renmelia.driver.activities.configurable.KEYS_EXTRA";
    public static final String VALUES_EXTRA = "com.renmelia.driver.activities.configurable.VALUES_EXTRA";
    public static final String SELECTED_EXTRA = "com.renmelia.driver.activities.configurable.SELECTED_EXTRA";

    private String[] keys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_selection);
        setToolbarTitle(R.string.select);

        keys = getIntent().getStringArrayExtra(KEYS_EXTRA);
        String[] values = getIntent().getStringArrayExtra(VALUES_EXTRA);
        // Without the arrays there is nothing to pick from.
        if (keys == null || values == null) {
            finish();
            return;
        }

        ListView list = (ListView) findViewById(R.id.list_selection_items);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(SELECTED_EXTRA, keys[position]));
                finish();
            }
        });
    }
}
