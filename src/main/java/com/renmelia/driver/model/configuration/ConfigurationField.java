package com.renmelia.driver.model.configuration;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import com.renmelia.driver.R;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.Keyboard;
import com.renmelia.driver.validators.flows.FlowValidator;
import com.renmelia.driver.validators.flows.FlowValidatorFactory;
import com.renmelia.utils.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationField implements Parcelable {

	private static final String TAG = ConfigurationField.class.getSimpleName();
	
	/**
	 * The name of the field.
	 */
	private String serverKey; 
	
	/**
	 * The title of the field.
	 */
	private String title;
	
	/**
	 * The keyboard type to use when editing the field in the UI.
	 */
	private int keyboard;
	
	/**
	 * The data type of the field, can be used to render a specific component in the UI (for example, a text area/view).
	 */
	private String type; 
	
	/**
	 * Whether the field is optional.
	 */
	private boolean isOptional;
	
	/**
	 * Whether the field is read only.
	 */
	private boolean isReadOnly;
	
	/**
	 * Key/value options of the field, like drop down entries.
	 */
	private Map<String, String> params;
	
	/**
	 * Validation parts of fields, email, regular expression, etc.
	 */
	private List<ValidationRule> validationRules;
	
	/**
	 * Icon of the field.
	 */
	private String icon;
	
	/**
	 * Subtitle of the field.
	 */
	private String subtitle;
	
	/**
	 * The first piece of the hint.
	 */
	private String hint1;
	
	/**
	 * The middle piece of the hint.
	 */
	private String hint2;
	
	
	/**
	 * The last piece of the hint.
	 */
	private String hint3;
	
	/**
	 * Additional metadata (tags) that might be assigned to this field by the server.
	 */
	private Map<String, String> tags;
	
	/**
	 * Uses ordered maps to keep the order of items.
	 */
	private ConfigurationField() {
		params = new LinkedHashMap<String, String>();
		validationRules = new LinkedList<ValidationRule>();
		tags = new LinkedHashMap<String, String>();
	}
	
	public ConfigurationField(String serverKey, String title, String subtitle, String type, String icon) {
		params = new LinkedHashMap<String, String>();
		validationRules = new LinkedList<ValidationRule>();
		tags = new LinkedHashMap<String, String>();
		this.serverKey = serverKey;
		this.title = title;
		this.subtitle = subtitle;
		this.type = type;
		this.icon = icon;
	}
	
	/**
	 * Used by the parcelable.
	 * @param in
	 */
	public ConfigurationField(Parcel in) {
		params = new LinkedHashMap<String, String>();
		validationRules = new LinkedList<ValidationRule>();
		tags = new LinkedHashMap<String, String>();
		serverKey = in.readString();
		title = in.readString();
		keyboard = in.readInt();
		type = in.readString();
		isOptional = in.readByte() == 1;
		
		int count = in.readInt(); // how many params
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			String value = in.readString();
			params.put(key, value);
		}
		int ruleCount = in.readInt(); // how many validation rules
		for (int i = 0; i < ruleCount; i++) {
			ValidationRule rule = new ValidationRule();
			rule.readFromParcel(in);
			validationRules.add(rule);
		}
		subtitle = in.readString();
		hint1 = in.readString();
		hint2 = in.readString();
		hint3 = in.readString();
		icon = in.readString();
		
		int tagCount = in.readInt(); // how many tags
		for (int i = 0; i < tagCount; i++) {
			String key = in.readString();
			String value = in.readString();
			tags.put(key, value);
		}
		
		isReadOnly = in.readByte() == 1;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverKey);
		out.writeString(title);
		out.writeInt(keyboard);
		out.writeString(type);
		out.writeByte(isOptional ? (byte) 1 : 0);
		
		out.writeInt(params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.writeString(entry.getKey());
			out.writeString(entry.getValue());
		}
		
		out.writeInt(validationRules.size());
		for (int i = 0; i < validationRules.size(); i++) {
			validationRules.get(i).writeToParcel(out);
		}
		
		out.writeString(subtitle);
		out.writeString(hint1);
		out.writeString(hint2);
		out.writeString(hint3);
		out.writeString(icon);
		
		out.writeInt(tags.size());
		for (String key : tags.keySet()) {
			out.writeString(key);
			out.writeString(tags.get(key));
		}
		
		out.writeByte(isReadOnly ? (byte) 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder(500);
		result
			.append("serverKey:")
			.append(serverKey);
		
		result
			.append(" title:")
			.append(title);
		
		result
			.append(" type:")
			.append(type);
		
		result
			.append(" isOptional:")
			.append(isOptional);
		
		result
			.append(" isReadOnly:")
			.append(isReadOnly);
		
		result
			.append(" keyboard:")
			.append(keyboard);
		
		result
			.append(" options:")
			.append(params);

		result
			.append(" validation: ")
			.append(validationRules);
		
		result
			.append(" subtitle ")
			.append(subtitle);
		
		result
			.append(" hint1 ")
			.append(hint1);
		
		result
			.append(" hint2 ")
			.append(hint2);
		
		result
			.append(" hint3 ")
			.append(hint3);
		
		result
			.append(" icon ")
			.append(icon);
		
		return result.toString();
	}
	
	public String getServerKey() {
		return serverKey;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOptional() {
		return isOptional;
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public String getType() {
		return type;
	}
	
	public int getKeyboard() {
		return keyboard;
	}
	
	public void setKeyboard(int keyboard) {
		this.keyboard = keyboard;
	}
	
	/**
	 * Returns the internal tuples for the "params" section.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Returns the icon name of this field.
	 */
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Returns the subtitle of this field.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Returns hint1. Can be edited.
	 */
	public String getHint1() {
		return hint1;
	}
	
	/**
	 * Sets hint1.
	 * @param hint1
	 */
	public void setHint1(String hint1) {
		this.hint1 = hint1;
	}
	
	public String getHint2() {
		return hint2;
	}
	
	public String getHint3() {
		return hint3;
	}
	
	/**
	 * Reuses the validation rules that are coming from JSON fields.
	 * @param data	The value to validate.
	 * @return	The error string, or null if no error.
	 */
	public String validateField(String data) {
		
		if (isOptional && (data == null || data.length() == 0)) {
			// if it's optional, no validation on empty string
			return null;
		}
		
		for (int i = 0; i < validationRules.size(); i++) {
			ValidationRule rule = validationRules.get(i);
			FlowValidator val = FlowValidatorFactory.getValidator(rule.type, rule.params, rule.error);
			String error = val.validate(data);
			if (error != null && error.length() > 0) {
				// we have an error. Just return it and let's go
				return error;
			}
		}

		return null;
	}

	/**
	 * Same as {@link ConfigurationField#validateField(String)} but takes care of user feedback, too.
	 * @param context
	 * @param fragmentManager 
	 * @param data
	 * @return	True, to say everything was valid. Otherwise, false. All errors appear into a message box.
	 */
	public boolean validateFieldAndShowError(final Context context, final FragmentManager fragmentManager, String data) {
		String error = validateField(data);
		if (error == null || error.length() == 0) {
			return true;
		}
		
		DialogUtils.showOkDialog(
				fragmentManager, 
				context.getString(R.string.error), 
				ResourceCache.getString(context, error), 
				null, 
				null, 
				false);
		return false;		
	}
	
	/**
	 * Adds a single validation rule.
	 * @param type	Validator type, see {@link FlowValidatorFactory}.
	 * @param params	Validator params.
	 * @param error		Validator message in case of error.
	 */
	public void addValidationRule(String type, String[] params, String error) {
		validationRules.add(new ValidationRule(type, params, error));
	}
	
	/**
	 * Whether this field has any validation rules.
	 */
	public boolean hasValidationRules() {
		return validationRules.size() > 0;
	}
	
	/**
	 * Simple representation of the rule, used internally.
	 */
	private static class ValidationRule {
		private String type;
		private String[] params;
		private String error;
		
		public ValidationRule() {
		}
		
		public ValidationRule(String type, String[] params, String error) {
			this.type = type;
			this.params = params;
			this.error = error;
		}
		
		public void writeToParcel(Parcel out) {
			out.writeString(type);
			int count = params == null ? 0 : params.length;
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeString(params[i]);
			}

			out.writeString(error);
		}
		
		public void readFromParcel(Parcel in) {
			type = in.readString();
			params = new String[in.readInt()];
			for (int i = 0; i < params.length; i++) {
				params[i] = in.readString();
			}

			error = in.readString();
		}
	}

	/**
	 * Parses a field from its JSON representation.
	 * @param root	The JSON object of the field.
	 * @return	The field, or null if root is null.
	 */
	public static ConfigurationField create(JSONObject root) {
		if (root == null) {
			return null;
		}
		
		ConfigurationField field = new ConfigurationField();
		field.serverKey = root.optString("server_key");
		field.title = root.optString("title");
		field.type = root.optString("type");
		field.isOptional = root.optBoolean("is_optional", false);
		field.isReadOnly = root.optBoolean("is_readonly", false);
		field.keyboard = Keyboard.fromServerName(root.optString("keyboard_type", "null"));
		field.subtitle = root.optString("subtitle");
		field.hint1 = root.optString("hint1");
		field.hint2 = root.optString("hint2");
		field.hint3 = root.optString("hint3");
		field.icon = root.optString("icon");

		// adding parameters
		JSONArray arr = root.optJSONArray("params");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject itemObj = arr.optJSONObject(i);
				if (itemObj != null) {
					String key = itemObj.optString("key");
					String value = itemObj.optString("value");
					if (key != null && key.length() > 0 && value != null && value.length() > 0) {
						field.params.put(key, value);
					}
				}
			}
		}
		if (field.params.size() == 0) {
			
			// so sometimes it comes as params like above, but sometimes as "options": {"foo":"Foo","bar":"Bar"}
			JSONObject options = root.optJSONObject("options");
			if (options != null) {
				JSONArray names = options.names();
				if (names != null) { 
					for (int i = 0; i < names.length(); i++) {
						String key = names.optString(i);
						String value = options.optString(key);
						if (key != null && key.length() > 0 && value != null && value.length() > 0) {
							field.params.put(key, value);
						}
					}
				}
			}
		}
		
		// adding the validation params
		JSONArray rulesJson = root.optJSONArray("validation");
		if (rulesJson != null) {
			for (int i = 0; i < rulesJson.length(); i++) {
				JSONObject itemObj = rulesJson.optJSONObject(i);
				if (itemObj != null) {
					String[] params = null;
					JSONArray args = itemObj.optJSONArray("args");
					if (args != null) {
						params = new String[args.length()];
						for (int j = 0; j < args.length(); j++) {
							params[j] = args.optString(j);
						}
					}
					String error = itemObj.optString("error");
					String type = itemObj.optString("type");
					String regEx = itemObj.optString("regex");
					if (error.length() == 0 || (regEx.length() == 0 && type.length() == 0)) {
						Log.e(TAG, "Incomplete rule: " +  itemObj.toString());
					}
					else {
						if (regEx.length() != 0) {
							field.validationRules.add(new ValidationRule("regex", 
									new String[] {regEx}, 
									error));
						} else {
							field.validationRules.add(new ValidationRule(type, params, error));
						}
					}
				}
			}
		}
		
		// adding the tags
		JSONObject tagsJson = root.optJSONObject("tags");
		if (tagsJson != null) {
			JSONArray names = tagsJson.names();
			if (names != null) { 
				for (int i = 0; i < names.length(); i++) {
					String key = names.optString(i);
					if (key != null && key.length() > 0) {
						String value = tagsJson.optString(key);
						if (value != null && value.length() > 0) {
							field.tags.put(key, value);
						}
					}
				}
			}
		}
		
		makeAssumptions(field);
		return field;
	}
	
	/**
	 * Tries to make up some reasonable assumptions about the proper values for this field, by looking up the server key,
	 * and matching it with the resources we have.
	 * 
	 * @param field
	 */
	private static void makeAssumptions(ConfigurationField field) {
		if (field.title == null || field.title.length() == 0) {
			// if the title is not set
			String assumedTitle = field.serverKey + "_title";
			int result = ResourceCache.getStringId(assumedTitle);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.title = assumedTitle;
			}
		}
		
		if (field.subtitle == null || field.subtitle.length() == 0) {
			// if the subtitle is not set
			String assumedSubtitle = field.serverKey + "_subtitle";
			int result = ResourceCache.getStringId(assumedSubtitle);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.subtitle = assumedSubtitle;
			}
		}

		if (field.hint1 == null || field.hint1.length() == 0) {
			// if the hint1 is not set
			String assumedHint1 = field.serverKey + "_hint1";
			int result = ResourceCache.getStringId(assumedHint1);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.hint1 = assumedHint1;
			}
		}
		
		if (field.hint2 == null || field.hint2.length() == 0) {
			// if the hint2 is not set
			String assumedHint2 = field.serverKey + "_hint2";
			int result = ResourceCache.getStringId(assumedHint2);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.hint2 = assumedHint2;
			}
		}

		if (field.hint3 == null || field.hint3.length() == 0) {
			// if the hint3 is not set
			String assumedHint3 = field.serverKey + "_hint3";
			int result = ResourceCache.getStringId(assumedHint3);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.hint3 = assumedHint3;
			}
		}
		
		if (field.icon == null || field.icon.length() == 0) {
			// if the icon is not set
			String assumedIcon = field.serverKey + "_icon";
			int result = ResourceCache.getDrawableId(assumedIcon);
			if (result != -1) {
				// if we have a resource to point to, let's
				field.icon = assumedIcon;
			}
		} else {
			int result = ResourceCache.getDrawableId(field.icon);
			if (result == -1) {
				// Unknown icon: fall back to one that must exist in our resources.
				field.icon = "license_photo_icon";
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ConfigurationField) {
			ConfigurationField other = (ConfigurationField) o;
			if (serverKey == null) {
				if (other.serverKey == null) {
					result = true;
				}
			} else {
				result = serverKey.equals(other.serverKey);
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return serverKey == null ? 0 : serverKey.hashCode();
	}
	
	/**
	 * Returns the metadata assigned to this field by the server.
	 */
	public Map<String, String> getTags() {
		return tags;
	}
	
	/**
	 * Sets the map of tags to this field.
	 * @param tags
	 */
	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}
	
	public static final Parcelable.Creator<ConfigurationField> CREATOR = new Parcelable.Creator<ConfigurationField>() {
		public ConfigurationField createFromParcel(Parcel in) {
			return new ConfigurationField(in);
		}

		public ConfigurationField[] newArray(int size) {
			return new ConfigurationField[size];
		}
	};
}
