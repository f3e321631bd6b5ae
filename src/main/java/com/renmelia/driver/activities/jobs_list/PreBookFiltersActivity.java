/*
 * Lets the driver choose one prebook job filter, stores it on the shared driver object and returns
 * RESULT_OK once a choice is saved. onCreate binds five filter rows built from one row layout and
 * hides the airport and near-home rows when the driver or city disallows them. It then wires the
 * clicks and ticks the current choice. All jobs, airports and near me save at once. Search
 * location, and near my home while no home is set, first open another activity and finish in
 * onActivityResult. Each saving path writes the driver fields, calls driver.save(app), then sets
 * the result and finishes.
 */
package com.renmelia.driver.activities.jobs_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.profile.GoingHomeMapActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.HailoLocation;

public class PreBookFiltersActivity extends BaseActivitySecure 
{
    private View allJobs;
    private ImageView allJobsIcon;
    private View airports;
    private ImageView airportsIcon;
    private View nearMe;
    private ImageView nearMeIcon;
    private View nearMyHome;
    private ImageView nearMyHomeIcon;
    private View searchLocation;
    private ImageView searchLocationIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prebook_filters);
        // Must run first, because the other steps use the views it assigns.
        setupFilters();
        removeUnavailableFilters();
        setToolbarTitle(R.string.filters);
        setListeners();
        refreshSelectedOption();
    }
    
    private void removeUnavailableFilters() 
    {
        if (!driver.isShowAirportFilter())
        {
        	airports.setVisibility(View.GONE);
        }
        
        if (!I18nManager.getCity().isGoingHomeEnabled())
        {
            nearMyHome.setVisibility(View.GONE);
        }
    }

	private void setupFilters() 
	{
    	allJobs = findViewById(R.id.filter1);
    	((TextView)allJobs.findViewById(R.id.lblFilterName)).setText(R.string.all_jobs);
    	allJobsIcon = ((ImageView)allJobs.findViewById(R.id.imgFilterIcon));
    	
    	airports = findViewById(R.id.filter2);
    	((TextView)airports.findViewById(R.id.lblFilterName)).setText(R.string.airports);
    	airportsIcon = ((ImageView)airports.findViewById(R.id.imgFilterIcon));
    	
    	nearMe = findViewById(R.id.filter3);
    	((TextView)nearMe.findViewById(R.id.lblFilterName)).setText(R.string.near_me);
    	nearMeIcon = ((ImageView)nearMe.findViewById(R.id.imgFilterIcon));
    	
    	searchLocation = findViewById(R.id.filter4);
    	((TextView)searchLocation.findViewById(R.id.lblFilterName)).setText(R.string.search_location);
    	searchLocationIcon = ((ImageView)searchLocation.findViewById(R.id.imgFilterIcon));
    	
    	nearMyHome = findViewById(R.id.filter5);
    	((TextView)nearMyHome.findViewById(R.id.lblFilterName)).setText(R.string.near_my_home);
    	nearMyHomeIcon = ((ImageView)nearMyHome.findViewById(R.id.imgFilterIcon));
  	}
    
	private void refreshSelectedOption() 
    {
	    final Driver.PrebookFilterType selectedFilter = driver.getPrebookFilterType();
    	// Every tick is cleared first so that exactly one row shows a tick.
    	allJobsIcon.setImageResource(0);
    	airportsIcon.setImageResource(0);
    	nearMeIcon.setImageResource(0);
    	searchLocationIcon.setImageResource(0);
    	nearMyHomeIcon.setImageResource(0);
    	
    	switch (selectedFilter)
    	{
	        case AIRPORTS:
    			airportsIcon.setImageResource(R.drawable.ic_value_done);
        	break;
	        case NEAR_ME:
    			nearMeIcon.setImageResource(R.drawable.ic_value_done);
        	break;
	        case SEARCHED_LOCATION:
    			searchLocationIcon.setImageResource(R.drawable.ic_value_done);
        	break;
	        case NEAR_MY_HOME:
	            nearMyHomeIcon.setImageResource(R.drawable.ic_value_done);
			break;
	        // Any other type, ALL_JOBS included, ticks the all jobs row.
	        default:
    			allJobsIcon.setImageResource(R.drawable.ic_value_done);
        }
    }

    private void setListeners() 
    {
        allJobs.setOnClickListener(new View.OnClickListener() 
        {
					@Override
					public void onClick(View v) 
					{
					    setPrebookFilterTypeAndFinish(Driver.PrebookFilterType.ALL_JOBS);
					}});
        
        airports.setOnClickListener(new View.OnClickListener() 
        {
					@Override
					public void onClick(View v) 
					{
					    setPrebookFilterTypeAndFinish(Driver.PrebookFilterType.AIRPORTS);
					}});
        
        nearMe.setOnClickListener(new View.OnClickListener() 
        {
					@Override
					public void onClick(View v) 
					{
					    setPrebookFilterTypeAndFinish(Driver.PrebookFilterType.NEAR_ME);
					}});
        
        searchLocation.setOnClickListener(new View.OnClickListener() 
        {
					@Override
					public void onClick(View v) 
					{
						// Choosing this row changes nothing yet; the filter is only set when a
						// place comes back under request code 1234.
						startActivityForResult(new Intent(PreBookFiltersActivity.this, SearchLocationActivity.class), 1234);
					}});
        nearMyHome.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		// With no home set, the driver picks one first (request 1235); the filter is set
        		// only after that returns RESULT_OK.
        		if(!driver.isHomeLocationSet())
        		{
        			startActivityForResult(new Intent(app, GoingHomeMapActivity.class), 1235);
        		}
        		else
        		{
        			setNearHomeFilterAndFinish();
        		}
        	}
         });
    }
    
    public void setPrebookFilterTypeAndFinish(Driver.PrebookFilterType filterType)
    {
        // The coordinates reset to 0 and the text is cleared, so a previous searched place or home
        // location does not linger under a filter that ignores them.
        driver.setPrebookFilterType(filterType);
        //Reset the lat lon param
        driver.setPrebookFilterLat(0d);
        driver.setPrebookFilterLon(0d);
        driver.setPrebookFilterDisplayText("");
        driver.save(app);
        setResult(Activity.RESULT_OK);
        finish();
    }	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			case 1234:
					// If the search is cancelled or returns no place, the activity stays open and
					// the saved filter is unchanged.
					if (resultCode == Activity.RESULT_OK)
					{
						final HailoLocation selectedLocation = data.getParcelableExtra("extra_selected_place");
						if(selectedLocation != null)
						{
						    driver.setPrebookFilterType(Driver.PrebookFilterType.SEARCHED_LOCATION);
						    driver.setPrebookFilterLat(selectedLocation.getLat());
						    driver.setPrebookFilterLon(selectedLocation.getLon());
						    driver.setPrebookFilterDisplayText(selectedLocation.getName());
						    driver.save(app);
						    setResult(Activity.RESULT_OK);
						    finish();
						}
						
					}
				break;
			case 1235:
				// This relies on the home activity having stored home coordinates, which
				// setNearHomeFilterAndFinish reads.
				if (resultCode == Activity.RESULT_OK)
				{
					setNearHomeFilterAndFinish();
					
				}
				break;
			default:
				// Other request codes go to the base activity.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setNearHomeFilterAndFinish()
	{
		// If anything here throws, the exception is caught and the activity stays open without
		// setting a result.
		try
		{
			driver.setPrebookFilterLat(driver.getGoingHomeLat());
			driver.setPrebookFilterLon(driver.getGoingHomeLon());
			driver.setPrebookFilterType(Driver.PrebookFilterType.NEAR_MY_HOME);
			driver.setPrebookFilterDisplayText("");
			driver.save(app);
			setResult(Activity.RESULT_OK);
			finish();
		}
		catch(Exception ex)
		{
			
		}
	}
	
}
