/*
 * Builds a popup dialog from keys in the fragment's argument Bundle: title, header, body, a
 * coloured top band, top images, an optional top image downloaded from a URL, and up to four text
 * buttons. The nested builders fill that Bundle and a list of ButtonSpec objects, and the
 * protected constructor stores both. onCreateView reads them back, inflates the layout, fills the
 * views and picks a horizontal or vertical button group. Deferred layout callbacks then shrink the
 * popup to fit the top image, and switch to vertical buttons when a horizontal label wraps.
 * ButtonSpec is Parcelable so the button list can travel inside the arguments, and clicking any
 * configured button runs its listener and then dismisses the dialog.
 */
package com.renmelia.driver.ui.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.renmelia.cache.VolleyDiskLruImageCache;
import com.renmelia.driver.R;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.Log;
import com.renmelia.utils.ViewUtils;

import java.util.ArrayList;

public class GenericDialogFragment extends HailoDialogFragment {

    /**
     * Used in parallel with DIVIDER_VIEW_IDS: vertical slot i takes BUTTON_VIEW_IDS[i] and
     * DIVIDER_VIEW_IDS[i]. The length of this array (four) also caps how many vertical buttons
     * setupButtons fills.
     */
    protected static final int[] BUTTON_VIEW_IDS = new int[] { R.id.button_one, R.id.button_two,
            R.id.button_three, R.id.button_four };
    /**
     * The -1 in slot 0 gives the first vertical button no divider, because
     * findViewById(View.NO_ID) returns null and setupButton treats a null divider as "none".
     */
    protected static final int[] DIVIDER_VIEW_IDS = new int[] { -1, R.id.divider_button_two,
            R.id.divider_button_three, R.id.divider_button_four };

    /**
     * Button descriptions in display order: index 0 is the positive slot and index 1 the negative
     * slot. Entries may be null where the builder padded the list. The constructor sets this
     * field, and onCreateView restores it from "key_buttons_spec" when an instance was created
     * without it.
     */
    private ArrayList<ButtonSpec> buttonsSpec;
    /**
     * Both groups are kept as fields so the deferred label-fit check can swap from the horizontal
     * group to the vertical one after layout.
     */
    private View groupHorizontalButtons;
    private View groupVerticalButtons;
    /**
     * Created in onCreateView on top of requestQueue, with a disk cache, and used only for the top
     * image URL.
     */
    private ImageLoader imageLoader;
    /**
     * Forwarded from onCancel after the superclass has run. Like onDismissListener, it lives only
     * in this field and is not written to the arguments.
     */
    private OnCancelListener onCancelListener;
    private OnDismissListener onDismissListener;
    /**
     * Created in onCreateView whenever arguments exist, and stopped in onDestroyView.
     */
    private RequestQueue requestQueue;

    /**
     * Used when the framework recreates the fragment. All configuration then comes from the
     * arguments Bundle, and onCreateView reads buttonsSpec back from it.
     */
    public GenericDialogFragment() {
    }

    /**
     * Called by AbstractBuilder.build. The button list goes into the field for this instance and
     * into args so it survives recreation. The listeners are kept only in fields.
     */
    @SuppressLint("ValidFragment")
    protected GenericDialogFragment(Bundle args, ArrayList<ButtonSpec> buttonsSpec,
            OnDismissListener onDismissListener, OnCancelListener onCancelListener) {
        setButtonsSpec(args, buttonsSpec);
        setArguments(args);
        setOnDismissListener(onDismissListener);
        setOnCancelListener(onCancelListener);
    }

    /**
     * Requires non-null args, since the list is also written under "key_buttons_spec" for later
     * recovery in onCreateView.
     */
    protected void setButtonsSpec(Bundle args, ArrayList<ButtonSpec> buttonsSpec) {
        this.buttonsSpec = buttonsSpec;
        args.putParcelableArrayList("key_buttons_spec", buttonsSpec);
    }

    /**
     * A null list counts as zero buttons, so callers can query counts before any list exists.
     */
    protected int getButtonSpecCount() {
        return buttonsSpec != null ? buttonsSpec.size() : 0;
    }

    /**
     * An index at or past the end returns null instead of throwing: with two specs,
     * getButtonSpec(2) is null. A padded null entry also comes back as null.
     */
    protected ButtonSpec getButtonSpec(int index) {
        return getButtonSpecCount() > index ? buttonsSpec.get(index) : null;
    }

    /**
     * Slot 0, filled by withPositiveButton or by the first addButton, and shown on button_one in
     * the horizontal group.
     */
    protected ButtonSpec getPositiveButtonSpec() {
        return getButtonSpec(0);
    }

    /**
     * Slot 1, filled by withNegativeButton or by the second addButton, and shown on button_two in
     * the horizontal group.
     */
    protected ButtonSpec getNegativeButtonSpec() {
        return getButtonSpec(1);
    }

    protected void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    protected void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * The resource-colour key wins over the raw-colour key, and each key counts only when it is
     * non-empty and present in args. If both "key_title_text_color_res_id" and
     * "key_title_text_color" are present, the resource is resolved and the raw int is ignored.
     * With neither, the TextView keeps its layout colour.
     */
    protected void setTextViewTextColor(TextView textView, Bundle args, String keyTextColorResId,
            String keyTextColor) {
        Integer color = null;
        if (!TextUtils.isEmpty(keyTextColorResId) && args.containsKey(keyTextColorResId)) {
            color = getResources().getColor(args.getInt(keyTextColorResId));
        } else if (!TextUtils.isEmpty(keyTextColor) && args.containsKey(keyTextColor)) {
            color = args.getInt(keyTextColor);
        }
        if (color != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Text-only variant. The null colour keys make setTextViewTextColor skip both branches, so the
     * layout colour stays.
     */
    protected void setTextViewText(TextView textView, Bundle args, String keyTextResId,
            String keyText) {
        setTextViewTextAndColor(textView, args, keyTextResId, keyText, null, null);
    }

    /**
     * A string resource id wins over a plain string. -1 marks "no id" because getInt returns that
     * default when the key is absent. An empty or missing label leaves the view untouched, with no
     * text, colour or visibility change, so the layout's own visibility stays.
     */
    protected void setTextViewTextAndColor(TextView textView, Bundle args, String keyTextResId,
            String keyText, String keyTextColorResId, String keyTextColor) {
        int labelResId = args.getInt(keyTextResId, -1);
        String label;
        if (labelResId != -1) {
            label = getString(labelResId);
        } else {
            label = args.getString(keyText);
        }
        // Html.fromHtml treats plain newlines as whitespace, so each "\n" becomes "<br>" first:
        // "Line one\nLine two" renders on two lines. The label is parsed as HTML, so any markup in
        // it takes effect.
        if (!TextUtils.isEmpty(label)) {
            // Support multi-line text
            textView.setText(Html.fromHtml(label.replaceAll("\n", "<br>")));
            // Colour is applied only once the text has been set, so a colour key without text has
            // no effect.
            setTextViewTextColor(textView, args, keyTextColorResId, keyTextColor);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's own. The
     * four paddings are therefore read first and restored afterwards. View.setBackground exists
     * from API 16, and older versions fall back to setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackground(View view, Drawable background) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Uses the same key precedence as setTextViewTextColor. When a colour is found, a copy of the
     * top-half background shape is tinted with it and applied, the view is shown, and true is
     * returned. onCreateView uses that result to skip shrinking the popup to the top image. The
     * resource must inflate to a GradientDrawable for the cast to hold.
     */
    protected boolean setTopBackgroundColor(View topView, Bundle args, String keyColorResId,
            String keyColor) {
        boolean colorSet = false;
        Integer color = null;
        if (!TextUtils.isEmpty(keyColorResId) && args.containsKey(keyColorResId)) {
            color = getResources().getColor(args.getInt(keyColorResId));
        } else if (!TextUtils.isEmpty(keyColor) && args.containsKey(keyColor)) {
            color = args.getInt(keyColor);
        }
        if (color != null) {
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(
                    R.drawable.dialog_top_half_background);
            // mutate gives this drawable its own constant state, so setColor does not recolour
            // other users of the same resource.
            drawable.mutate();
            drawable.setColor(color);
            setBackground(topView, drawable);
            topView.setVisibility(View.VISIBLE);
            colorSet = true;
        }
        return colorSet;
    }

    /**
     * -1 stands for "no image" because getInt returns it for an absent key. The result tells
     * onCreateView whether to show the image groups and whether to skip the URL download.
     */
    protected boolean setImageViewImage(ImageView imageView, Bundle args, String keyImageResId) {
        boolean imageShown = false;
        int imageResId = args.getInt(keyImageResId, -1);
        if (imageResId != -1) {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
            imageShown = true;
        }
        return imageShown;
    }

    /**
     * Setup a TextView button.
     */
    protected void setupButton(TextView button, View divider, final ButtonSpec buttonSpec) {
        // A null spec, such as a padded slot, leaves the button and divider exactly as the layout
        // has them.
        if (buttonSpec != null) {
            // The resource label wins over the plain string, as in ButtonSpec.getLabel.
            String label = buttonSpec.getLabel(getActivity());
            button.setText(label);
            Integer color = buttonSpec.getColor();
            // A null colour keeps the layout's text colour.
            if (color != null) {
                button.setTextColor(color);
            }
            button.setVisibility(View.VISIBLE);
            // The divider appears only when the caller passes one and the spec allows it.
            // hasDivider starts true and only the Parcel constructor sets it otherwise.
            if (divider != null && buttonSpec.hasDivider()) {
                divider.setVisibility(View.VISIBLE);
            }
            final View.OnClickListener onClickListener = buttonSpec.getOnClickListener();
            // The wrapper runs the spec's listener with the button, then calls
            // dismissAllowingStateLoss, which does not throw if the host has already saved its
            // state. A spec without a listener still dismisses the dialog on click.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onClick(button);
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Setup all the possible buttons (up to 4), whether horizontally or
     * vertically aligned.
     */
    protected void setupButtons(View groupHorizontalButtons, View groupVerticalButtons,
            boolean vertical) {
        // The horizontal layout uses only slots 0 and 1, so any later specs are not shown there.
        // This is why addButton switches to vertical from the third button onward. The horizontal
        // group is hidden when the list is null or empty.
        if (!vertical) {
            // Horizontal
            groupHorizontalButtons.setVisibility((getButtonSpecCount() <= 0) ? View.GONE
                    : View.VISIBLE);
            groupVerticalButtons.setVisibility(View.GONE);
            // The first horizontal button has no divider, and the second uses divider_button_one.
            setupButton((TextView) groupHorizontalButtons.findViewById(R.id.button_one), null,
                    getPositiveButtonSpec());
            setupButton((TextView) groupHorizontalButtons.findViewById(R.id.button_two),
                    groupHorizontalButtons.findViewById(R.id.divider_button_one),
                    getNegativeButtonSpec());
        } else {
            // Vertical
            if (buttonsSpec != null) {
                // The count is capped at the four available views, so five specs fill only four
                // buttons. With a null list this branch changes neither group's visibility.
                int count = Math.min(getButtonSpecCount(), BUTTON_VIEW_IDS.length);
                groupVerticalButtons.setVisibility((count <= 0) ? View.GONE : View.VISIBLE);
                groupHorizontalButtons.setVisibility(View.GONE);
                for (int i = 0; i < count; i++) {
                    setupButton((TextView) groupVerticalButtons.findViewById(BUTTON_VIEW_IDS[i]),
                            groupVerticalButtons.findViewById(DIVIDER_VIEW_IDS[i]),
                            getButtonSpec(i));
                }
            }
        }
    }

    /**
     * Check if any of the labels on our horizontal buttons does not fit, and
     * then switch to a vertical button layout if we have any such case.
     */
    protected void checkHorizontalButtonLabelsFit(final View groupHorizontalButtons,
            final View groupVerticalButtons) {
        // Line counts are meaningful only after the TextViews have been laid out, so the check
        // runs through ViewUtils' deferred action on the horizontal group.
        ViewUtils.Action.create(groupHorizontalButtons).deferred().action(new Runnable() {
            @Override
            public void run() {
                // isAdded guards against the fragment having been removed before the callback
                // runs. The visibility test skips a group that is already hidden, for example
                // after an earlier switch to vertical.
                if (isAdded() && groupHorizontalButtons.getVisibility() == View.VISIBLE) {
                    TextView positiveButton = getPositiveButtonSpec() == null ? null
                            : (TextView) groupHorizontalButtons.findViewById(R.id.button_one);
                    TextView negativeButton = getNegativeButtonSpec() == null ? null
                            : (TextView) groupHorizontalButtons.findViewById(R.id.button_two);
                    // One wrapped label on either used button is enough to move all buttons to the
                    // vertical group. A two-line negative label, for example, moves both buttons.
                    if ((positiveButton != null && positiveButton.getLineCount() > 1)
                            || (negativeButton != null && negativeButton.getLineCount() > 1)) {
                        setupButtons(groupHorizontalButtons, groupVerticalButtons, true);
                    }
                }
            }
        }).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Defaults to true when "key_cancelable" is absent. The flag is set on both the Dialog and
        // the fragment so they agree.
        boolean isCancelable = getArguments().getBoolean("key_cancelable", true);
        dialog.setCancelable(isCancelable);
        setCancelable(isCancelable);
        // For a non-cancelable dialog, back-key events other than ACTION_UP are consumed, while
        // back key-ups and all other keys return false and pass through.
        if (!isCancelable) {
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View rootView;
        // Uppercase is the default when arguments exist. With null args the expression is false,
        // so the lowercase layout is inflated and nothing else but the custom view gets
        // configured.
        boolean buttonFontUppercase = args != null && args.getBoolean("key_uppercase_buttons", true);
        rootView = inflater.inflate(
                buttonFontUppercase ? R.layout.dialog_popup : R.layout.dialog_popup_lowercase,
                container);

        /**
         * Get a managed custom view
         */
        View customView = onCreateCustomView(inflater, container, savedInstanceState);
        ViewGroup customViewPlaceHolder = (ViewGroup) rootView.findViewById(R.id.custom_view);
        if (customView == null) {
            customViewPlaceHolder.setVisibility(View.GONE);
        } else {
            customViewPlaceHolder.addView(customView);
        }
        if (args != null) {
            // After recreation through the no-argument constructor the field is null, so the list
            // is read back from the arguments. A spec rebuilt from the Parcel carries no click
            // listener.
            if (buttonsSpec == null) {
                buttonsSpec = args.getParcelableArrayList("key_buttons_spec");
            }
            ImageView topImage;
            View groupTopImages = rootView.findViewById(R.id.group_top_images);
            topImage = (ImageView) rootView.findViewById(R.id.iv_top_image);
            // The colour band is applied first. Its result later decides whether the popup is
            // shrunk to the top image.
            boolean topBgColorSet = setTopBackgroundColor(groupTopImages, args,
                    "key_top_bg_color_res_id", "key_top_bg_color");
            boolean topImageSet = setImageViewImage(topImage, args, "key_top_image");
            boolean smallImageCenterSet = setImageViewImage(
                    (ImageView) rootView.findViewById(R.id.iv_small_image_center), args,
                    "key_small_image_center");
            boolean smallImageBadgeSet = setImageViewImage(
                    (ImageView) rootView.findViewById(R.id.iv_small_image_badge), args,
                    "key_small_image_badge");
            // The image group is shown when any of the three images is set. The small-image frame
            // is shown only for the center or badge image.
            if (topImageSet || smallImageCenterSet || smallImageBadgeSet) {
                groupTopImages.setVisibility(View.VISIBLE);
                if (smallImageCenterSet || smallImageBadgeSet) {
                    View flSmallImage = rootView.findViewById(R.id.fl_small_image);
                    flSmallImage.setVisibility(View.VISIBLE);
                }
            }
            // Title and header accept colour keys, while the body uses the layout's colour.
            setTextViewTextAndColor((TextView) rootView.findViewById(R.id.tv_title), args,
                    "key_title_text_res_id", "key_title_text", "key_title_text_color_res_id",
                    "key_title_text_color");
            setTextViewText((TextView) rootView.findViewById(R.id.tv_body), args,
                    "key_body_text_res_id", "key_body_text");
            setTextViewTextAndColor((TextView) rootView.findViewById(R.id.tv_header), args,
                    "key_header_text_res_id", "key_header_text", "key_header_text_color_res_id",
                    "key_header_text_color");

            groupHorizontalButtons = rootView.findViewById(R.id.group_horizontal_buttons);
            groupVerticalButtons = rootView.findViewById(R.id.group_vertical_buttons);
            // Buttons are horizontal unless the builder set "key_buttons_vertical".
            final boolean verticalButtons = args.getBoolean("key_buttons_vertical", false);
            setupButtons(groupHorizontalButtons, groupVerticalButtons, verticalButtons);

            /**
             * Once layout is done, shrink the popup to the width of the top
             * image if it is wider.
             */
            if (topImageSet && !topBgColorSet) {
                // The popup is shrunk only for a resource top image without a colour band. A popup
                // laid out 400 px wide around a 320 px image is set to 320 px. The label-fit check
                // is chained after the resize so it measures the final width.
                final ImageView popupTopImage = topImage;
                final View popupView = rootView;
                ViewUtils.Action.create(popupView).deferred().action(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            if (popupView.getWidth() > popupTopImage.getWidth()) {
                                popupView.getLayoutParams().width = popupTopImage.getWidth();
                            }
                            if (!verticalButtons) {
                                checkHorizontalButtonLabelsFit(groupHorizontalButtons,
                                        groupVerticalButtons);
                            }
                        }
                    }
                }).execute();
            } else if (!verticalButtons) {
                // With no top-image resize pending, horizontal labels are checked right away.
                checkHorizontalButtonLabelsFit(groupHorizontalButtons, groupVerticalButtons);
            }

            // Download the top image if a URL is specified in the arguments
            requestQueue = Volley.newRequestQueue(app);
            // The queue and loader are created whenever arguments exist, even without a URL, and
            // onDestroyView stops this queue.
            imageLoader = new ImageLoader(requestQueue, new VolleyDiskLruImageCache(app));
            // A resource top image takes precedence, and the URL is read only when none was set.
            if (!topImageSet) {
                String imageUrl = getArguments().getString("key_top_image_url");
                if (!TextUtils.isEmpty(imageUrl)) {
                    Log.d(TAG, "downloading image from URL : " + imageUrl);
                    // The spinner gets the dialog's base width with a 3:2 shape: a 300 px
                    // dimension gives a 300 x 200 progress area.
                    final int dialogMinWidth = getActivity().getResources().getDimensionPixelOffset(
                            R.dimen.dialog_popup_size);
                    final ShapeProgressBar progressDownloading = (ShapeProgressBar) rootView
                            .findViewById(R.id.pb_downloading);
                    progressDownloading.getLayoutParams().width = dialogMinWidth;
                    progressDownloading.getLayoutParams().height = (dialogMinWidth * 2) / 3;
                    progressDownloading.startProgress();
                    progressDownloading.setVisibility(View.VISIBLE);
                    // The image group is made visible so the spinner shows during the download.
                    groupTopImages.setVisibility(View.VISIBLE);

                    final View popupView = rootView;
                    final ImageView topImageView = topImage;

                    imageLoader.get(imageUrl, new ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed download ends like a response without a bitmap.
                            progressDownloading.stopProgress();
                            progressDownloading.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // Volley's ImageLoader first calls onResponse immediately with a null
                            // bitmap when the image is not cached. Returning here keeps the
                            // spinner running until the real result or an error arrives. A cached
                            // image arrives immediately with a bitmap and is displayed at once.
                            if (isImmediate && (response == null || response.getBitmap() == null)) {
                                return;
                            }
                            progressDownloading.stopProgress();
                            if (response != null && response.getBitmap() != null) {
                                progressDownloading.setVisibility(View.GONE);
                                topImageView.setAdjustViewBounds(true);
                                topImageView.setVisibility(View.VISIBLE);
                                topImageView.setImageBitmap(response.getBitmap());
                                // Once the bitmap has been laid out, the popup and image are
                                // fitted to each other, and the horizontal labels are rechecked
                                // afterwards.
                                ViewUtils.Action.create(topImageView).deferred()
                                        .action(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isAdded()) {
                                                    int topImageWidth = topImageView.getWidth();
                                                    // With dialogMinWidth 300, an image laid out at 200
                                                    // x 100 and a popup 400 wide, calculatedWidth is
                                                    // max(200, 300) = 300. The popup shrinks to 300, and
                                                    // the image height scales by 300/200 to 150, so it
                                                    // is stretched with FIT_XY to 300 x 150. A 500 px
                                                    // image gives calculatedWidth 500, so the image
                                                    // keeps its size.
                                                    int calculatedWidth = Math.max(topImageWidth,
                                                            dialogMinWidth);
                                                    if (popupView.getWidth() > calculatedWidth) {
                                                        Log.d(TAG, "popup width ("
                                                                + popupView.getWidth()
                                                                + ") adjusted to : "
                                                                + calculatedWidth);
                                                        popupView.getLayoutParams().width = calculatedWidth;
                                                    }
                                                    if (topImageWidth < calculatedWidth) {
                                                        int calculatedTopImageHeight = (int) (((float) calculatedWidth / topImageWidth) * topImageView
                                                                .getHeight());
                                                        Log.d(TAG, "top image dimensions ("
                                                                + topImageWidth + " x "
                                                                + topImageView.getHeight()
                                                                + ") adjusted to : "
                                                                + calculatedWidth + " x "
                                                                + calculatedTopImageHeight);
                                                        topImageView
                                                                .setScaleType(ScaleType.FIT_XY);
                                                        topImageView.getLayoutParams().width = calculatedWidth;
                                                        topImageView.getLayoutParams().height = calculatedTopImageHeight;
                                                    }
                                                    if (!verticalButtons) {
                                                        checkHorizontalButtonLabelsFit(
                                                                groupHorizontalButtons,
                                                                groupVerticalButtons);
                                                    }
                                                }
                                            }
                                        }).execute();
                            } else {
                                // A non-immediate response without a bitmap hides the spinner but
                                // keeps its space (INVISIBLE). On success the spinner is GONE
                                // instead.
                                progressDownloading.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stopping the queue halts its dispatchers, so no further download work runs once the
        // views are torn down.
        requestQueue.stop();
        super.onDestroyView();
    }

    /**
     * Use this method to supply your own View to the dialog. Just extend this
     * class and override this method to return your own custom View.
     * 
     * @return View to be displayed as the body of this dialog
     */
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The default null hides the custom-view placeholder. A non-null view is added inside that
        // placeholder, between the fixed parts of the popup.
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first, then the listener stored at construction, if any.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Same order as onDismiss: framework handling first, then the stored cancel listener.
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    /**
     * F-bounded generic: every with* method returns myself, typed as the concrete subclass, so
     * chained calls keep the subclass's own methods.
     */
    @SuppressWarnings("unchecked")
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> {

        protected final T myself;
        protected Bundle args;
        protected ArrayList<ButtonSpec> buttonsSpec;
        protected OnDismissListener onDismissListener;
        protected OnCancelListener onCancelListener;

        protected AbstractBuilder(Class<?> type) {
            // type.cast checks at runtime that this builder is an instance of the given class.
            // Builder passes Builder.class so myself is a Builder.
            myself = (T) type.cast(this);
            args = new Bundle();
        }

        public T withTitle(int title) {
            // A resource title wins over a string title in setTextViewTextAndColor, so calling
            // both overloads shows the resource.
            args.putInt("key_title_text_res_id", title);
            return myself;
        }

        public T withTitle(String title) {
            args.putString("key_title_text", title);
            return myself;
        }

        public T withTitleColor(int titleColor) {
            // A raw colour int, not a resource id. It is read through the "key_title_text_color"
            // branch of setTextViewTextColor.
            args.putInt("key_title_text_color", titleColor);
            return myself;
        }

        public T withBody(int body) {
            args.putInt("key_body_text_res_id", body);
            return myself;
        }

        public T withBody(String body) {
            args.putString("key_body_text", body);
            return myself;
        }

        public T withTopBackgroundColorResId(int topBackgroundColorResId) {
            // If both top-colour keys are set, this resource id is the one used.
            args.putInt("key_top_bg_color_res_id", topBackgroundColorResId);
            return myself;
        }

        public T withTopBackgroundColor(int topBackgroundColor) {
            args.putInt("key_top_bg_color", topBackgroundColor);
            return myself;
        }

        public T withTopImage(int topImageId) {
            // A resource top image set here also disables the URL download in onCreateView.
            args.putInt("key_top_image", topImageId);
            return myself;
        }

        public T withTopImageUrl(String url) {
            args.putString("key_top_image_url", url);
            return myself;
        }

        private void createButtonsSpecListIfNeeded() {
            if (buttonsSpec == null) {
                // Capacity four matches the most buttons the layouts can show.
                buttonsSpec = new ArrayList<>(4);
            }
        }

        /**
         * The list is padded with nulls so a slot can be set out of order. withNegativeButton on
         * an empty builder gives [null, negative], and the null positive slot leaves button_one
         * unconfigured.
         */
        private void setButtonSpec(int index, ButtonSpec buttonSpec) {
            createButtonsSpecListIfNeeded();
            while (buttonsSpec.size() <= index) {
                buttonsSpec.add(null);
            }
            buttonsSpec.set(index, buttonSpec);
        }

        /**
         * Replaces whatever sits in slot 0 and does not touch the vertical flag.
         */
        public T withPositiveButton(ButtonSpec buttonSpec) {
            setButtonSpec(0, buttonSpec);
            return myself;
        }

        /**
         * Replaces slot 1. With only the two fixed slots, the list never grows past two here, so
         * the layout stays as chosen.
         */
        public T withNegativeButton(ButtonSpec buttonSpec) {
            setButtonSpec(1, buttonSpec);
            return myself;
        }

        private void addButtonSpec(ButtonSpec buttonSpec) {
            createButtonsSpecListIfNeeded();
            buttonsSpec.add(buttonSpec);
        }

        /**
         * Add a button. At most 4 buttons are shown. When you add a third
         * button, the Builder automatically switches to vertical layout for
         * buttons (even if you specified horizontal layout previously).
         */
        public T addButton(ButtonSpec buttonSpec) {
            // Appends after the existing slots. After withPositiveButton, the first addButton
            // lands in slot 1, the negative slot.
            addButtonSpec(buttonSpec);
            if (buttonsSpec.size() > 2) {
                args.putBoolean("key_buttons_vertical", true);
            }
            return myself;
        }

        public T withVerticalButtons(boolean vertical) {
            // Vertical is forced when more than two specs already exist, so
            // withVerticalButtons(false) cannot undo addButton's switch. A later addButton of a
            // third button still sets the flag to true.
            args.putBoolean("key_buttons_vertical", vertical || (buttonsSpec != null && buttonsSpec.size() > 2));
            return myself;
        }

        public T withOnDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return myself;
        }

        public T withCancelable(boolean cancelable) {
            args.putBoolean("key_cancelable", cancelable);
            return myself;
        }

        public T withUppercaseButtons(boolean uppercaseButtons) {
            args.putBoolean("key_uppercase_buttons", uppercaseButtons);
            return myself;
        }

        public GenericDialogFragment build() {
            // Hands this builder's own Bundle, list and listeners to the fragment, which stores
            // the Bundle as its arguments.
            return new GenericDialogFragment(args, buttonsSpec, onDismissListener, onCancelListener);
        }

    }

    /**
     * Concrete {@link AbstractBuilder} implementation.
     */
    public static class Builder extends AbstractBuilder<Builder> {

        public Builder() {
            // Passes its own class so AbstractBuilder's cast yields a Builder for chaining.
            super(Builder.class);
        }
    }

    /**
     * Describes a button of the dialog.
     */
    public static class ButtonSpec implements Parcelable {
        public static class Builder {
            /**
             * Every with* call mutates this one instance, and build returns that same object.
             */
            private ButtonSpec buttonSpec = new ButtonSpec();

            public Builder withLabel(int labelResId) {
                buttonSpec.labelResId = labelResId;
                return this;
            }

            public Builder withLabel(String label) {
                buttonSpec.label = label;
                return this;
            }

            public Builder withClickListener(View.OnClickListener onClickListener) {
                buttonSpec.onClickListener = onClickListener;
                return this;
            }

            public Builder withColor(Integer color) {
                buttonSpec.color = color;
                return this;
            }

            public ButtonSpec build() {
                return buttonSpec;
            }
        }

        /**
         * -1 means "no resource label", so getLabel falls back to the plain string.
         */
        private int labelResId = -1;
        private String label;
        /**
         * Integer rather than int, so null can mean "keep the layout's colour".
         */
        private Integer color;
        private OnClickListener onClickListener;
        /**
         * Starts true. Only the Parcel constructor can set it otherwise.
         */
        private boolean hasDivider = true;

        public ButtonSpec() {
        }

        /**
         * For {@link Parcelable} support. Do not use directly.
         */
        public ButtonSpec(Parcel in) {
            // The read order must mirror writeToParcel exactly: boolean array, label id, label,
            // then colour. The click listener is not in the Parcel, so a rebuilt spec has a null
            // listener and its button only dismisses.
            hasDivider = in.createBooleanArray()[0];
            labelResId = in.readInt();
            label = in.readString();
            color = in.readInt();
            // Integer.MIN_VALUE is the marker for "no colour". A real colour whose int equals
            // Integer.MIN_VALUE also reads back as null.
            color = (color == Integer.MIN_VALUE) ? null : color;
        }

        public String getLabel(Context context) {
            // A resource id wins when both are set: withLabel(R.string.button_ok) plus
            // withLabel("Yes") shows the resource text.
            return labelResId != -1 ? context.getString(labelResId) : label;
        }

        public Integer getColor() {
            return color;
        }

        public boolean hasDivider() {
            return hasDivider;
        }

        public OnClickListener getOnClickListener() {
            return onClickListener;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The flag is wrapped in a one-element array because Parcel.writeBoolean only exists
            // from API 29.
            out.writeBooleanArray(new boolean[] { hasDivider });
            out.writeInt(labelResId);
            out.writeString(label);
            // writeInt cannot carry null, so a missing colour is encoded as Integer.MIN_VALUE.
            out.writeInt(color != null ? color : Integer.MIN_VALUE);
        }

        public static final Parcelable.Creator<ButtonSpec> CREATOR = new Parcelable.Creator<ButtonSpec>() {
            @Override
            public ButtonSpec createFromParcel(Parcel in) {
                return new ButtonSpec(in);
            }

            @Override
            public ButtonSpec[] newArray(int size) {
                return new ButtonSpec[size];
            }
        };
    }

    public static GenericDialogFragment createOneButton(String title, String body,
            String buttonLabel, final View.OnClickListener buttonClickListener,
            final OnDismissListener onDismissListener, boolean cancelable) {
        // The single button goes into the positive slot, so it appears as button_one in the
        // horizontal group.
        return new Builder().withTitle(title).withBody(body).withOnDismissListener(onDismissListener)
                .withPositiveButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(buttonLabel)
                                .withClickListener(buttonClickListener).build())
                .withCancelable(cancelable).build();
    }

    public static GenericDialogFragment createOneOkButton(String title, String body,
            final View.OnClickListener buttonClickListener, final OnDismissListener onDismissListener,
            boolean cancelable) {
        // Same as createOneButton, except the label comes from the button_ok string resource.
        return new Builder().withTitle(title).withBody(body).withOnDismissListener(onDismissListener)
                .withPositiveButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(R.string.button_ok)
                                .withClickListener(buttonClickListener).build())
                .withCancelable(cancelable).build();
    }

    public static GenericDialogFragment createTwoButtons(String title, String body,
            String positiveButtonLabel, String negativeButtonLabel,
            final View.OnClickListener onPositiveButtonClickListener,
            final View.OnClickListener onNegativeButtonClickListener,
            final OnDismissListener onDismissListener, boolean vertical, boolean cancelable) {
        // Uses the two fixed slots, so the vertical parameter is honoured as given.
        return new Builder()
                .withTitle(title)
                .withBody(body)
                .withOnDismissListener(onDismissListener)
                .withPositiveButton(
                        new GenericDialogFragment.ButtonSpec.Builder()
                                .withLabel(positiveButtonLabel)
                                .withClickListener(onPositiveButtonClickListener).build())
                .withNegativeButton(
                        new GenericDialogFragment.ButtonSpec.Builder()
                                .withLabel(negativeButtonLabel)
                                .withClickListener(onNegativeButtonClickListener).build())
                .withVerticalButtons(vertical).withCancelable(cancelable).build();
    }

    public static GenericDialogFragment createThreeButtons(String title, String body,
            String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel,
            final View.OnClickListener onPositiveButtonClickListener,
            final View.OnClickListener onNegativeButtonClickListener,
            final View.OnClickListener onNeutralButtonClickListener,
            final OnDismissListener onDismissListener, boolean cancelable) {
        // addButton switches to the vertical layout at the third button, which is why no vertical
        // parameter is offered.
        return new Builder()
                .withTitle(title)
                .withBody(body)
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder()
                                .withLabel(positiveButtonLabel)
                                .withClickListener(onPositiveButtonClickListener).build())
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder()
                                .withLabel(negativeButtonLabel)
                                .withClickListener(onNegativeButtonClickListener).build())
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(neutralButtonLabel)
                                .withClickListener(onNeutralButtonClickListener).build())
                .withOnDismissListener(onDismissListener).withCancelable(cancelable).build();
    }

    public static GenericDialogFragment createFourButtonsWithColors(String title, String body,
            String firstButtonLabel, String secondButtonLabel, String thirdButtonLabel,
            String fourthButtonLabel, Integer firstButtonColor, Integer secondButtonColor,
            Integer thirdButtonColor, Integer fourthButtonColor,
            final View.OnClickListener onFirstButtonClickListener,
            final View.OnClickListener onSecondButtonClickListener,
            final View.OnClickListener onThirdButtonClickListener, final View.OnClickListener onFourthClickListener,
            final OnDismissListener onDismissListener, boolean cancelable) {
        // Four buttons force the vertical layout. A null colour argument keeps the layout's text
        // colour for that button.
        return new Builder()
                .withTitle(title)
                .withBody(body)
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(firstButtonLabel)
                                .withColor(firstButtonColor)
                                .withClickListener(onFirstButtonClickListener).build())
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(secondButtonLabel)
                                .withColor(secondButtonColor)
                                .withClickListener(onSecondButtonClickListener).build())
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(thirdButtonLabel)
                                .withColor(thirdButtonColor)
                                .withClickListener(onThirdButtonClickListener).build())
                .addButton(
                        new GenericDialogFragment.ButtonSpec.Builder().withLabel(fourthButtonLabel)
                                .withColor(fourthButtonColor)
                                .withClickListener(onFourthClickListener).build())
                .withOnDismissListener(onDismissListener).withCancelable(cancelable).build();
    }

}
