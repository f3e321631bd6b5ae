/*
 * Hosts the job history screen by setting its layout and title and placing a JobsHistoryFragment
 * in the container, committing even after state has been saved.
 */
package com.renmelia.driver.activities.jobs_list;

import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;

public class JobsHistoryActivity extends BaseActivitySecure
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		
        setToolbarTitle(R.string.jobs_history);
        
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, new JobsHistoryFragment())
			.commitAllowingStateLoss();
	}

}
