/*
 * Builds a configuration section from its JSON object and carries it between Android components as
 * a Parcelable. create fills an ordered map of fields keyed by each field's server key using
 * ConfigurationField.create, appends flows parsed by ConfigurationResponse.create, and copies the
 * non-empty tags. The Parcel constructor must read the id, then the fields, then the flows, then
 * the tags, in exactly the order writeToParcel writes them. Ordered maps keep the JSON order of
 * fields and tags through both parsing and parceling.
 */
package com.renmelia.driver.model.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an entire section of configuration fields, together with its flows and tags.
 */
public class ConfigurationSection implements Parcelable {

	private static final String TAG = ConfigurationSection.class.getSimpleName();
	
	/**
	 * The ID of this section.
	 */
	private String id;
	
	/**
	 * The fields of this section, keyed by server key. Ordered map.
	 */
	private Map<String, ConfigurationField> fields; 
	
	/**
	 * The flows that are related to this section.
	 */
	private List<ConfigurationResponse> flows;
	
	/**
	 * Additional metadata (tags) that might be assigned to this section by the server.  
	 */
	private Map<String, String> tags;

	/**
	 * Used only by create, which fills these empty ordered collections directly.
	 */
	private ConfigurationSection() {
		fields =  new LinkedHashMap<String, ConfigurationField>();
		flows = new ArrayList<ConfigurationResponse>();
		tags = new LinkedHashMap<String, String>();
	}
	
	public ConfigurationSection(Parcel in) {
		flows = new ArrayList<ConfigurationResponse>();
		tags = new LinkedHashMap<String, String>();
		
		// Each read here mirrors a write in writeToParcel; changing one side without the other
		// misaligns every value that follows.
		id = in.readString();
		fields = new LinkedHashMap<String, ConfigurationField>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			// The map key is the string read from the parcel, not one recomputed from the field's
			// getServerKey.
			ConfigurationField field = in.readParcelable(ConfigurationField.class.getClassLoader());
			fields.put(key, field);
		}
		int flowsCount = in.readInt();
		for (int i = 0; i < flowsCount; i++) {
			flows.add((ConfigurationResponse) in.readParcelable(ConfigurationResponse.class.getClassLoader()));
		}
		
		int tagsCount = in.readInt();
		for (int i = 0; i < tagsCount; i++) {
			tags.put(in.readString(), in.readString());
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeInt(fields.size());
		for (Map.Entry<String, ConfigurationField> entry : fields.entrySet()) {
			out.writeString(entry.getKey());
			out.writeParcelable(entry.getValue(), flags);
		}
		
		out.writeInt(flows == null ? 0 : flows.size());
		for (ConfigurationResponse resp : flows) {
			out.writeParcelable(resp, 0);
		}
		
		// Tags go out as a count followed by alternating key and value strings; iterating keySet
		// keeps insertion order for the reader.
		out.writeInt(tags.size());
		for (String key : tags.keySet()) {
			out.writeString(key);
			out.writeString(tags.get(key));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder(500);
		result
			.append("id:")
			.append(id);

		result
			.append(" fields:")
			.append(fields);

		// Flows are appended back to back with no separator, and tags are left out of this text.
		result.append(" flows:");
		for (ConfigurationResponse flow : flows) {
			result.append(flow.toString());
		}
		
		return result.toString();
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the map's key view in parse order, so changes to it act on the section's fields.
	 */
	public Set<String> getFieldsKeySet() {
		return fields.keySet();
	}
	
	public ConfigurationField getField(String fieldKey) {
		return fields.get(fieldKey);
	}
	
	public Map<String, ConfigurationField> getFields() {
		return fields;
	}
	
	public List<ConfigurationResponse> getFlows() {
		return flows;
	}
	
	public int getFieldCount() {
		return fields.size();
	}

	public static ConfigurationSection create(JSONObject root) {
		if (root == null) {
			return null;
		}
		
		ConfigurationSection section = new ConfigurationSection();
		section.id = root.optString("id");
		
		int count = 0;
		JSONArray fieldsJson = root.optJSONArray("fields");
		if (fieldsJson != null) {
			count = fieldsJson.length();
		}
		
		// A repeated server key replaces the earlier field but keeps its first position, so
		// entries a, b, a end up ordered a, b with the second a's data. A non-object entry yields
		// null from create and is only logged.
		for (int i = 0; i < count; i++) {
			ConfigurationField field = ConfigurationField.create(fieldsJson.optJSONObject(i));
			if (field != null) {
				section.fields.put(field.getServerKey(), field);
			} else {
				Log.e(TAG, "ERROR parsing JSON config field " + i + ": " + root);
			}
		}
		
		JSONArray flows = root.optJSONArray("flows");
		int flowsCount = 0;
		if (flows != null) {
			flowsCount = flows.length();
		}
		// getJSONObject throws for a non-object entry; that flow is logged and skipped while later
		// ones are still read.
		for (int i = 0; i < flowsCount; i++) {
			try {
				section.flows.add(ConfigurationResponse.create(flows.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to read the flows " + flows, e);
			}
		}
		
		// parsing tags
		JSONObject tagsJson = root.optJSONObject("tags");
		// Only tags whose key and value are both non-empty are kept, so {"a":"x","b":""} stores
		// just a.
		if (tagsJson != null) {
			JSONArray tagsJsonArray = tagsJson.names();
			if (tagsJsonArray != null) { 
				for (int i = 0; i < tagsJsonArray.length(); i++) {
					String key = tagsJsonArray.optString(i);
					if (key != null && key.length() > 0) {
						String value = tagsJson.optString(key);
						if (value != null && value.length() > 0) {
							section.tags.put(key, value);
						}
					}
				}
			}
		}
		
		return section;
	}
	
	/**
	 * Android uses this creator to rebuild sections, delegating to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ConfigurationSection> CREATOR = new Parcelable.Creator<ConfigurationSection>() {
		public ConfigurationSection createFromParcel(Parcel in) {
			return new ConfigurationSection(in);
		}

		public ConfigurationSection[] newArray(int size) {
			return new ConfigurationSection[size];
		}
	};
}
