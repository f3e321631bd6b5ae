// Stand-in for the Appboy SDK's AppboyFeedFragment: lists the current user's news feed cards (title
// and text), newest first, as the Appboy stand-in keeps them; showing them marks them read.
package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.appboy.Appboy;

import java.util.ArrayList;
import java.util.List;

public class AppboyFeedFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<String> rows = new ArrayList<String>();
        for (Appboy.Card card : Appboy.getInstance(getActivity()).showFeed()) {
            rows.add(card.title + "\n" + card.description);
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
