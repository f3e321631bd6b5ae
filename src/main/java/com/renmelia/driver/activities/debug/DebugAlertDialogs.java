/*
 * Shows a screen of buttons, each of which opens one sample dialog. Five buttons call DialogUtils
 * helpers with one to four fixed labels, followed by nulls and flags. The last two buttons build a
 * GenericDialogFragment through its builder. Every dialog is shown through the support fragment
 * manager.
 */
package com.renmelia.driver.activities.debug;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.ui.dialogs.GenericDialogFragment;
import com.renmelia.driver.utils.DialogUtils;

public class DebugAlertDialogs extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_alert_dialogs);

        setToolbarTitle("Alert dialogs");

        findViewById(R.id.debug_alert_dialogs_one_button_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes a single label, 'Close', then two nulls and a final true; every
                        // DialogUtils call below follows the same shape of title, body, labels,
                        // then nulls and boolean flags.
                        DialogUtils.showOneButtonDialog(
                                getSupportFragmentManager(),
                                "Dialog title",
                                "Dialog body",
                                "Close",
                                null, null,
                                true
                        );
                    }
                });

        findViewById(R.id.debug_alert_dialogs_two_buttons_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two two-button samples differ only in the final boolean, false here
                        // and true in the priority variant below, so they show that flag's effect
                        // side by side.
                        DialogUtils.showTwoButtonsDialog(
                                getSupportFragmentManager(),
                                "Dialog title",
                                "Dialog body",
                                "Primary",
                                "Secondary",
                                null, null, null,
                                true,
                                false
                        );
                    }
                });

        findViewById(R.id.debug_alert_dialogs_two_buttons_priority_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Identical to the previous call except that the last argument is true.
                        DialogUtils.showTwoButtonsDialog(
                                getSupportFragmentManager(),
                                "Dialog title",
                                "Dialog body",
                                "Primary",
                                "Secondary",
                                null, null, null,
                                true,
                                true
                        );
                    }
                });

        findViewById(R.id.debug_alert_dialogs_three_buttons_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adds a third label, and the labels run in the order primary, secondary,
                        // neutral, matching the string arguments.
                        DialogUtils.showThreeButtonsDialog(
                                getSupportFragmentManager(),
                                "Dialog title",
                                "Dialog body",
                                "Primary",
                                "Secondary",
                                "Neutral",
                                null, null, null,
                                true
                        );
                    }
                });

        findViewById(R.id.debug_alert_dialogs_four_buttons_dialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resources is fetched once because four colours are read from it.
                        Resources res = getResources();

                        // Each colour lines up with the label in the same position: First gets
                        // blueberry, Second aqua, Third tangerine and Fourth carnation. Five nulls
                        // and a final false follow.
                        DialogUtils.showFourButtonsDialog(
                                getSupportFragmentManager(),
                                "Dialog title",
                                "Dialog body",
                                "First",
                                "Second",
                                "Third",
                                "Fourth",
                                res.getColor(R.color.blueberry),
                                res.getColor(R.color.aqua),
                                res.getColor(R.color.tangerine),
                                res.getColor(R.color.carnation),
                                null, null, null,
                                null, null,
                                false
                        );
                    }
                });

        findViewById(R.id.debug_alert_dialogs_generic_dialog_with_image).setOnClickListener(
                new View.OnClickListener() {
            public void onClick(View v) {
                // This builder variant loads its top image from a remote address and is shown
                // under the tag 'dialog_with_image', which identifies the fragment in the fragment
                // manager.
                new GenericDialogFragment.Builder()
                        .withTitle("The Title")
                        .withBody("The Body")
                        .withPositiveButton(
                                new GenericDialogFragment.ButtonSpec.Builder()
                                        .withLabel("Click me")
                                        .build())
                        .withTopImageUrl(
                                "https://40.media.tumblr.com/tumblr_mdmygfuSTL1rzthqlo1_500.jpg")
                        .build().show(getSupportFragmentManager(), "dialog_with_image");
            }});


        findViewById(R.id.debug_alert_dialogs_generic_dialog_with_colors).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the same builder with custom title and top background colours, and
                        // a drawable resource as the top image instead of a URL; it is shown under
                        // its own tag.
                        new GenericDialogFragment.Builder()
                                .withTitle("The title")
                                .withTitleColor(getResources().getColor(R.color.aqua))
                                .withTopBackgroundColor(getResources().getColor(R.color.blueberry))
                                .withBody("The body")
                                .withPositiveButton(
                                        new GenericDialogFragment.ButtonSpec.Builder()
                                                .withLabel("The button")
                                                .build())
                                .withTopImage(R.drawable.map_priority_big_on)
                                .build().show(getSupportFragmentManager(), "colors_somewhere");
                    }});
    }
}
