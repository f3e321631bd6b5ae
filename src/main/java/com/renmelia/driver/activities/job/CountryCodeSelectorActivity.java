/*
 * Lets the user pick a country dialling code from a list and returns the choice to the caller. The
 * unfiltered list mixes two header rows, stored as Integer string resource ids, with the city's
 * common countries and then its other countries, all as CountryPhoneCode items. Typing in the
 * search box swaps in a flat list of matching countries with no headers, and clearing it restores
 * the sectioned list. Tapping a country row puts it in the result intent with RESULT_OK and
 * finishes; tapping a header does nothing.
 */
package com.renmelia.driver.activities.job;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.CountryPhoneCode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CountryCodeSelectorActivity extends BaseActivitySecure {

	/**
	 * Loaded once in onCreate from the current city and read again on every search, so the filter
	 * sees the same data as the initial list.
	 */
	private List<CountryPhoneCode> commonCountries;
	private List<CountryPhoneCode> otherCountries;
	private CountryCodeListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_code_selector);
		commonCountries = I18nManager.getCity().getFastPayCommonCountries();
		otherCountries = I18nManager.getCity().getFastPayOtherCountries();
		final ListView listView = (ListView)findViewById(R.id.listView);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		// The first list is the sectioned one: 3 common and 10 other countries give 15 rows
		// (header, 3 countries, header, 10 countries).
		listAdapter = new CountryCodeListAdapter(CountryCodeSelectorActivity.this, getCombinedListOfCountries());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object object = listAdapter.getItem(position);
				// Header rows hold Integer resource ids, so this check is what makes taps on
				// headers do nothing.
				if (object instanceof CountryPhoneCode) {
					CountryPhoneCode item = (CountryPhoneCode) object;
					Intent intent = new Intent();
					// FastPayActivity.onActivityResult reads the country back under this same key.
					intent.putExtra("extra_result_selected_country", item);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
		EditText searchBox = (EditText)findViewById(R.id.search_text);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String string = s.toString();
				// An empty query brings back the headers; any other text produces a list in which
				// every row is a country.
				if (string.length() == 0) {
					listAdapter.setItems(getCombinedListOfCountries());
					listAdapter.notifyDataSetChanged();
				} else {
					// Common matches come before other matches, each in list order. A country
					// present in both lists would appear twice.
					List<CountryPhoneCode> list = new LinkedList<CountryPhoneCode>();
					addFilteredCountries(commonCountries, list, string);
					addFilteredCountries(otherCountries, list, string);
					// The matches are copied into a List<Object> because the adapter holds mixed
					// header and country items.
					List<Object> items = new ArrayList<Object>(list.size());
					for (CountryPhoneCode countryPhoneCode : list) {
						items.add(countryPhoneCode);
					}
					// setItems only swaps the list reference, so notifyDataSetChanged is needed to
					// make the ListView call getCount and getView again.
					listAdapter.setItems(items);
					listAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * Appends every entry of collection that CountryPhoneCode.matches accepts, keeping iteration
	 * order; list is changed in place.
	 */
	private void addFilteredCountries(List<CountryPhoneCode> collection, List<CountryPhoneCode> list, String string) {
		for (CountryPhoneCode countryPhoneCode : collection) {
			if (countryPhoneCode.matches(string)) {
				list.add(countryPhoneCode);
			}
		}
	}
	
	private List<Object> getCombinedListOfCountries() {
		// The extra 2 in the capacity covers the two header rows.
		List<Object> countries = new ArrayList<Object>(commonCountries.size() + otherCountries.size() + 2);
		countries.add(R.string.common_countries);
		countries.addAll(commonCountries);
		countries.add(R.string.more_countries);
		countries.addAll(otherCountries);
		return countries;
	}
	
	/**
	 * Adapter over a mixed list in which Integer items are header string resource ids and
	 * CountryPhoneCode items are country rows. It keeps its own list reference and overrides
	 * getCount and getItem to read from it, so setItems changes what is shown.
	 */
	private class CountryCodeListAdapter extends ArrayAdapter<Object> {
		
		private List<Object> itemsList;

		public CountryCodeListAdapter(Context context, List<Object> list) {
			super(context, R.layout.item_country_code, list);
			itemsList = list;
		}
		
		public void setItems(List<Object> items) {
			itemsList = items;
		}
		
		@Override
		public int getCount() {
			return itemsList.size();
		}
		
		@Override
		public int getViewTypeCount() {
			// Type 0 is a country row and type 1 is a header. Two types let the ListView hand
			// getView only a recycled view of the same kind, so the tag cast below matches the
			// row.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return isCountry(position) ? 0 : 1;
		}
		
		private boolean isCountry(int position) {
			return itemsList.get(position) instanceof CountryPhoneCode;
		}
		
		@Override
		public Object getItem(int position) {
			return itemsList.get(position);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new view and its holder are inflated only when there is no recycled view. A
			// recycled view already carries a holder of the right type.
			if (v == null) {
				if (isCountry(position)) {
					v = View.inflate(app, R.layout.item_country_code, null);
					CountryCodeViewHolder holder = new CountryCodeViewHolder();
					holder.countryCode = (TextView)v.findViewById(R.id.countryCode);
					holder.countryName = (TextView)v.findViewById(R.id.countryName);
					v.setTag(holder);
				} else {
					v = View.inflate(app, R.layout.list_separator, null);
					HeaderViewHolder holder = new HeaderViewHolder();
					holder.title = (TextView)v.findViewById(android.support.design.R.id.title);
					v.setTag(holder);
				}
			}
			if (isCountry(position)) {
				CountryCodeViewHolder holder = (CountryCodeViewHolder)v.getTag();
				CountryPhoneCode countryPhoneCode = (CountryPhoneCode)itemsList.get(position);
				holder.countryCode.setText(countryPhoneCode.getCountryCode());
				holder.countryName.setText(countryPhoneCode.getCountryName());
			} else {
				HeaderViewHolder holder = (HeaderViewHolder)v.getTag();
				// Header items are string resource ids, so the unboxed int is passed to setText as
				// a resource.
				holder.title.setText(((Integer) itemsList.get(position)).intValue());
			}
	        return v;
		}
		
		private class CountryCodeViewHolder {
			private TextView countryCode;
			private TextView countryName;
		}
		
		private class HeaderViewHolder {
			private TextView title;
		}
		
	}
	
	
}
