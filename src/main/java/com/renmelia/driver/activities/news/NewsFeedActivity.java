/*
 * Shows the news screen: it inflates the news feed layout and sets the toolbar title, with no
 * other behaviour of its own.
 */
package com.renmelia.driver.activities.news;

import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;

public class NewsFeedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newsfeed);
        
        setToolbarTitle(R.string.news);
    }

}
