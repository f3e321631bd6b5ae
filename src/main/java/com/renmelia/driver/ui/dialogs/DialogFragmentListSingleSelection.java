/*
 * Shows a titled list of display strings and reports the key that matches a tapped row. The
 * arguments must hold extra_values_array for the labels, extra_keys_array with keys at the same
 * indexes, and extra_title; without an arguments bundle onCreateView cannot proceed.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;

public class DialogFragmentListSingleSelection extends HailoDialogFragment {

	private ListSelectionListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.dialog_fragment_listview_single_selection, container,
				false);
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		final String[] values = getArguments().getStringArray(
				"extra_values_array");
		final ListView list = (ListView) layout.findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_text, R.id.text1, values));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap does nothing without a listener; otherwise the dialog dismisses and then
				// reports the key. For values {"A","B"} and keys {"k1","k2"}, tapping row 1
				// reports "k2", since the keys array is read at tap time.
				if (position < values.length && listener != null) {
					dismissAllowingStateLoss();
					listener.onItemSelected(getArguments()
							.getStringArray("extra_keys_array")[position]);
				}
			}
		});

		final TextView title = (TextView) layout
				.findViewById(R.id.textViewTitle);
		title.setText(getArguments().getString("extra_title"));

		return layout;
	}

	/**
	 * Stored only as a field, so a recreated fragment has no listener and ignores taps.
	 */
	public void setListener(ListSelectionListener listener) {
		this.listener = listener;
	}

	public interface ListSelectionListener {
		public void onItemSelected(String key);
	}
}
