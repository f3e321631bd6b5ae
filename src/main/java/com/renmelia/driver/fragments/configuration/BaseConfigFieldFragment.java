/*
 * Shared base for fragments that show one configuration section or field. Subclasses save and
 * restore their own state through a Bundle, and they report to a Listener whether the data is
 * complete and which values to submit. The create factory picks the concrete fragment from the
 * section id or the field type and packs the section, the field, the profile data and extra
 * parameters into its arguments.
 */
package com.renmelia.driver.fragments.configuration;

import android.os.Bundle;

import com.renmelia.driver.fragments.home.BaseFragmentSecure;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;

import java.util.Iterator;
import java.util.Map;

public abstract class BaseConfigFieldFragment extends BaseFragmentSecure {

	/**
	 * Subclasses call this with onDataFilled or onDataNotFilled as input changes, and with
	 * onDataReady from nextStep. It may be null, and subclasses check for that before each call.
	 */
	protected Listener listener;

	public static interface Listener {
    	public void onDataFilled();
    	public void onDataNotFilled();
    	public void onDataReady(Map<String, String> data);
    }
	
	public void setListener(Listener listener) {
        this.listener = listener;
    }
	
	public abstract void restoreFragmentState(Bundle b);
    public abstract Bundle getFragmentState();
    public abstract void nextStep();
    
	/**
	 * Creates an according fragment to the section/field combination that we
	 * currently got from the server.
	 */
	public static BaseConfigFieldFragment create(final ConfigurationSection section, 
	                                             final ConfigurationField field, 
	                                             final ProfileData profileData,
	                                             final Bundle additionalParams) {

		// Stays null, and null is returned, when no case below matches.
		BaseConfigFieldFragment frag = null;
		
		if (section == null && field == null) {
		    return frag;
		}
		
		ConfigurationField localField = field;
		// For example, with no field but a section holding fields, the first key in the section's
		// field map supplies the field. A section with zero fields leaves localField null.
		if (field == null && section.getFieldCount() > 0) {
			// no field given, fall back to the first field of the section
			Iterator<String> sectionKeys = section.getFields().keySet().iterator();
			localField = section.getFields().get(sectionKeys.next());
		} 
		
		// The section id checks do not test frag, but their ids differ, so at most one of them
		// matches.
		if (section != null && "password".equals(section.getId())) {
			frag = new PasswordConfigFieldFragment();
		}
		
		if (section != null && ("form".equals(section.getId()) ||
                                "onshift".equals(section.getId()))) {
		    // profile management (potentially field-less) fragment
			frag = new FormConfigFieldFragment();
		}

        if (section != null && "license_list".equals(section.getId())) {
            // license list fragment
            frag = new LicenseListConfigFieldFragment();
        }
		
		// A photo field is used only when no section id matched. For example, section "form" with
		// a photo field still gives FormConfigFieldFragment, while section "other" with a photo
		// field gives PhotoConfigFieldFragment.
		if (frag == null && localField != null && "photo".equals(localField.getType())) {
			frag = new PhotoConfigFieldFragment();
		}

		if (frag == null && section != null && "license_list".equals(section.getId())) {
            // link to verification
            frag = new LicenseListConfigFieldFragment();
        }

		if (frag != null) {
			// we have found a concrete implementation of the fragment to instantiate
			final Bundle b = new Bundle();
			if (localField != null) {
			    b.putParcelable("extra_configuration_field", localField);
			}
			
			if (profileData != null) {
			    b.putParcelable("extra_profile_config", profileData);
			}
			
			// The section is stored even when it is null.
			b.putParcelable("extra_section_field", section);
			
			if (additionalParams != null) {
				// This is added last, so extra params override any of the keys above that they
				// repeat.
				b.putAll(additionalParams);
			}
			
			frag.setArguments(b);
		}
		
		return frag;
	}
	
}
