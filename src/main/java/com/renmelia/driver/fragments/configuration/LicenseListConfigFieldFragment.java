/*
 * Fragment that lists the license flows of a section and tracks which licenses the driver has
 * submitted. Tapping a row opens VerificationActivity for that flow with the profile data
 * collected so far. The result either adds the returned profile values and the flow id, or removes
 * the id and every field key of that flow's sections. The listener hears onDataFilled while at
 * least one license id is held and gets the merged profileData from nextStep. State is saved as
 * one Parcelable that holds both the map and the id list.
 */
package com.renmelia.driver.fragments.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.VerificationActivity;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.utils.MiscUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LicenseListConfigFieldFragment extends BaseConfigFieldFragment {

    /**
     * Field values merged from every submitted license, keyed by the server field name. This is
     * what nextStep sends to the listener.
     */
    public Map<String, String> profileData = new HashMap<String, String>();
    /**
     * Ids of flows with a submitted license. The row icons and the delete button depend on these
     * ids.
     */
    public List<String> licenses = new LinkedList<String>();

    private ConfigurationSection section;
    private LicensesAdapter listAdapter;

    @Override
    public Bundle getFragmentState() {
        Bundle b = new Bundle();

        // This keeps the fragment's own map and list by reference and does not copy them.
        FragmentState fragmentState = new FragmentState(profileData, licenses);
        b.putParcelable("extra_fragment_state_key", fragmentState);

        return b;
    }

    @Override
    public void restoreFragmentState(Bundle b) {
        // Lets the Bundle find the nested FragmentState class when it unparcels the value.
        b.setClassLoader(getClass().getClassLoader());
        FragmentState fragmentState = b.getParcelable("extra_fragment_state_key");

        profileData = fragmentState.profileData;
        licenses = fragmentState.licenses;

        // Only a filled state is reported here. An empty list sends no onDataNotFilled.
        if (listener != null && licenses != null && licenses.size() > 0) {
            listener.onDataFilled();
        }
    }

    @Override
    public void nextStep() {
        // Nothing is handed on until at least one license has been submitted.
        if (listener != null && licenses.size() > 0) {
            listener.onDataReady(profileData);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 matches the one passed to startActivityForResult for a row tap.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    ConfigurationResponse config = data.getParcelableExtra("extra_result_configuration");
                    // A delete result and an add result both carry the flow's configuration, which
                    // gives its id.
                    boolean deleteResult = data.getBooleanExtra("extra_result_data_deleted", false);

                    if (deleteResult) {
                        if (config != null) {
                            String licenseID = config.getId();
                            licenses.remove(licenseID);
                            // The submitted values are dropped together with the id, so nextStep
                            // no longer sends that license's fields.
                            removeLicense(licenseID);
                        }

                        // When the last license is deleted, the listener is told the data is no
                        // longer filled.
                        if (listener != null && (licenses == null || licenses.size() == 0)) {
                            listener.onDataNotFilled();
                        }
                    } else {
                        ProfileData results = data.getParcelableExtra("extra_result_profile_data");
                        // Returned values are merged into profileData and overwrite any existing
                        // key with the same name.
                        addLicenseResults(results);

                        if (config != null) {
                            licenses.add(config.getId());
                        }

                        if (listener != null && licenses != null && licenses.size() > 0) {
                            listener.onDataFilled();
                        }
                    }

                    // Refreshes the row icons, which depend on the licenses list.
                    listAdapter.notifyDataSetChanged();
                    // A cancelled result skips this branch, so the list, data and listener stay
                    // unchanged.
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    // we've hit BACK from the activity, do nothing
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void removeLicense(final String licenseID) {
        // The first flow whose id matches is handled and the loop then stops. An unknown id
        // removes nothing.
        for (final ConfigurationResponse flow : section.getFlows()) {
            if (!licenseID.equals(flow.getId())) {
                continue;
            }
            for (int i =0, j=flow.getSectionsCount(); i < j; i++) {
                ConfigurationSection section = flow.getSection(i);

                // For example, a flow with sections holding fields {a, b} and {c} removes keys a,
                // b and c from profileData.
                for (String field : section.getFieldsKeySet()) {
                    profileData.remove(field);
                }
            }
            break;
        }
    }

    private void addLicenseResults(final ProfileData data) {
        if (data != null && data.profileData != null) {
            // A null result or null map adds nothing.
            for (String field: data.profileData.keySet()) {
                profileData.put(field, data.profileData.get(field));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // need to pick up the section configuration
        section = getArguments().getParcelable("extra_section_field");

        View view = inflater.inflate(R.layout.fragment_config_licenses, container, false);
        // The adapter shares the flows list with the click listener, so row position equals flow
        // index.
        listAdapter = new LicensesAdapter(app, section.getFlows());

        ListView list = (ListView) view.findViewById(R.id.licenses);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent verifyIntent = new Intent(getActivity(), VerificationActivity.class);
                verifyIntent.putExtra("extra_key_config", section.getFlows().get(position));
                verifyIntent.putExtra("extra_upload_data", false);
                // The activity gets a ProfileData built from the current map, so it can show
                // values already entered.
                verifyIntent.putExtra("extra_existing_profile_config", new ProfileData(profileData));
                // Deleting is offered only for flows whose id is already in licenses.
                verifyIntent.putExtra("extra_enable_delete_button", licenses.contains(section.getFlows().get(position).getId()));
                startActivityForResult(verifyIntent, 1);
            }
        });

        return view;
    }

    private class LicensesAdapter extends ArrayAdapter<ConfigurationResponse> {

        private List<ConfigurationResponse> licensesConfig;

        public LicensesAdapter(Context context, List<ConfigurationResponse> objects) {
            super(context, R.layout.cell_detailed, objects);
            this.licensesConfig = objects;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is built only when none is recycled. A recycled row reuses the holder
            // stored in its tag.
            if (view == null) {
                view = View.inflate(app, R.layout.cell_detailed, null);
                holder = new ViewHolder();
                holder.licenseName = (TextView) view.findViewById(R.id.text);
                holder.licenseStateImage = (ImageView) view.findViewById(R.id.image);
                holder.licenseStateText = (TextView) view.findViewById(R.id.status_text);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ConfigurationResponse config = licensesConfig.get(position);
            holder.licenseName.setText(ResourceCache.getString(app, config.getName()));

            // A submitted flow shows the image and hides the status text, and a flow not yet
            // submitted shows the reverse.
            boolean uploaded = licenses.contains(config.getId());
            holder.licenseStateImage.setVisibility(uploaded ? View.VISIBLE : View.GONE);
            holder.licenseStateText.setVisibility(uploaded ? View.GONE : View.VISIBLE);

            return view;
        }

        private class ViewHolder {
            TextView licenseName;
            ImageView licenseStateImage;
            TextView licenseStateText;
        }
    }

    /**
     * Parcel form of the fragment state. The map is written first, then the id list, and reading
     * must follow the same order.
     */
    private static class FragmentState implements Parcelable {

        public FragmentState(Parcel in) {
            profileData = MiscUtils.readMapFromParcelable(in);
            // Field initializers run before this body, so licenses is already an empty list when
            // readStringList fills it.
            in.readStringList(licenses);
        }

        public FragmentState(Map<String, String> profileData, List<String> licenses) {
            this.profileData = profileData;
            this.licenses = licenses;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            MiscUtils.writeMapToParcelable(out, profileData);
            out.writeStringList(licenses);
        }

        public static final Parcelable.Creator<FragmentState> CREATOR =
                new Parcelable.Creator<FragmentState>() {
                    public FragmentState createFromParcel(Parcel in) {
                        return new FragmentState(in);
                    }

                    public FragmentState[] newArray(int size) {
                        return new FragmentState[size];
                    }
                };

        public Map<String, String> profileData;
        /**
         * Initialized here so the Parcel constructor has a list to read into.
         */
        public List<String> licenses = new LinkedList<String>();
    }
}
