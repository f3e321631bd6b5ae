/*
 * Lists recorded driver points for debugging, one row each. A row shows the point's date and time
 * and one text line with latitude, longitude, accuracy and confidence. A row is inflated only when
 * no view is recycled, and its text views are looked up again on every bind.
 */
package com.renmelia.driver.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.model.DriverPoint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DebugPointsAdapter extends ArrayAdapter<DriverPoint> {

	/**
	 * Always four decimals, e.g. 51.5 prints as 51.5000; INTEGER_FORMAT rounds to a whole number,
	 * e.g. 12.7 prints as 13.
	 */
	private final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##0.0000");
	private final DecimalFormat INTEGER_FORMAT = new DecimalFormat("##0");
	
	private final HailoDriverApplication app;
	
	public DebugPointsAdapter(HailoDriverApplication app, List<DriverPoint> points) {
		super(app, R.layout.activity_navigation_debug_point_item, points);
		this.app = app;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(app, R.layout.activity_navigation_debug_point_item, null);
		}
		
		// Get the point
		DriverPoint driverPoint = getItem(position);
		
		// Date
		((TextView) convertView.findViewById(R.id.dateTimeTextView)).setText(getDateFormatter().format(new Date(TimeUnit.SECONDS.toMillis(driverPoint.getTimestampSec()))));

		// Location
		((TextView) convertView.findViewById(R.id.locationTextView))
		.setText("lat:" + DECIMAL_FORMAT.format(driverPoint.getLat()) +
				", lon:" + DECIMAL_FORMAT.format(driverPoint.getLon()) + 
				", acc:" + INTEGER_FORMAT.format(driverPoint.getAccuracy()) +
				", clean:" + INTEGER_FORMAT.format(driverPoint.getConfidence()));
		return convertView;
	}
	
	/**
	 * A new formatter is built for every row, in the default locale and time zone; getView
	 * converts the point's seconds timestamp to milliseconds before formatting.
	 */
	private SimpleDateFormat getDateFormatter() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z", Locale.getDefault());
	}

}
