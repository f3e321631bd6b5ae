/*
 * Shows a non-cancelable full-screen message with a single button that works with the app checked
 * through MyTaxiUtils. Both the button label and its action depend on whether that app is
 * installed: it is opened if present, and otherwise its installation is started.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.utils.MyTaxiUtils;

public class MigratedBlockedDialogFragment extends HailoDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_dialog_migrated_blocked, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCancelable(false);

        setCancelable(false);

        TextView description = (TextView) layout.findViewById(R.id.description);
        // Character.toChars turns the code point into its UTF-16 chars, so it can be passed to the
        // format string as a String.
        description.setText(getString(R.string.please_install_and_use_mytaxi, new String(Character.toChars(0x1F44B))));
        
        TextView launchbutton = (TextView) layout.findViewById(R.id.button);
        launchbutton.setText(MyTaxiUtils.isMyTaxiInstalled(app) ? R.string.open_my_taxi : R.string.install_my_taxi);
        
        launchbutton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Installation is checked again on click because the label set above may be stale
                // if the app was installed or removed while the dialog stayed open.
                if (MyTaxiUtils.isMyTaxiInstalled(app)){
                    MyTaxiUtils.launchMyTaxi(app);
                    
                } else {
                    MyTaxiUtils.installMyTaxi(app);
                }
            }
        });
         
        return layout;
    }

}
