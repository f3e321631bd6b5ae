/*
 * Builds one pager page from resource IDs. getFragment stores the IDs in the arguments Bundle, and
 * onCreateView later reads them back to fill the image, body and title views of the inflated
 * layout.
 */
package com.renmelia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.R;

/**
 * A single page showing an image, an optional title and a body text.
 */
public class MigrationPagerFragment extends Fragment {

	/**
	 * Bundle keys shared by getFragment, which writes them, and onCreateView, which reads them.
	 * The background colour key is written but not read by onCreateView.
	 */
	private static final String EXTRA_IMAGE_RESOURCE_ID = "extra_image_resource_id";
	private static final String EXTRA_TITLE_RESOURCE_ID = "extra_title_resource_id";
	private static final String EXTRA_BODY_RESOURCE_ID = "extra_body_resource_id";
	private static final String EXTRA_BACKGROUND_COLOR_RESOURCE_ID = "extra_background_color_resource_id";

	/**
	 * Fragments require an empty constructor.
	 */
	public MigrationPagerFragment() {}

	/**
	 * Creates a page with the given resources stored in its arguments.
	 */
	public static MigrationPagerFragment getFragment(int imageResourceID, int titleResourceId, int bodyResourceId,
			int backgroundColorResourceId) {
		// Keeping the IDs in the arguments rather than in fields lets them survive when the system
		// recreates the fragment through the empty constructor.
		Bundle data = new Bundle();
		data.putInt(EXTRA_IMAGE_RESOURCE_ID, imageResourceID);
		data.putInt(EXTRA_TITLE_RESOURCE_ID, titleResourceId);
		data.putInt(EXTRA_BODY_RESOURCE_ID, bodyResourceId);
		data.putInt(EXTRA_BACKGROUND_COLOR_RESOURCE_ID, backgroundColorResourceId);

		MigrationPagerFragment instance = new MigrationPagerFragment();
		instance.setArguments(data);
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View contentView = inflater.inflate(R.layout.migration_pager_layout, container, false);

		Bundle data = getArguments();

		((ImageView) contentView.findViewById(R.id.image)).setImageResource(data.getInt(EXTRA_IMAGE_RESOURCE_ID));
		((TextView) contentView.findViewById(R.id.body)).setText(data.getInt(EXTRA_BODY_RESOURCE_ID));
		final TextView title = (TextView) contentView.findViewById(R.id.title);
		int titleResourceId = data.getInt(EXTRA_TITLE_RESOURCE_ID);
		// A title ID of 0 means no title. For example, getFragment(img, 0, body, color) hides the
		// title view with GONE and skips setText, since 0 is not a valid string resource.
		title.setVisibility(titleResourceId != 0 ? View.VISIBLE : View.GONE);
		if (titleResourceId != 0) {
		    title.setText(titleResourceId);
		}

		return contentView;
	}

}
