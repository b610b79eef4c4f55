/*
 * Shows a reading-settings panel with font size buttons, four theme buttons and a roman/sans font
 * style pair, all backed by the shared ViewSettings instance taken in onCreate. onCreateView reads
 * that instance, so onCreate must have run first. onCreateView routes every button to this
 * fragment's onClick, shows the current size as a percentage and activates the button for the
 * current style. onStart fades and slides the panel in once. Each click updates ViewSettings,
 * refreshes the local widgets, then posts a ViewSettingsUpdatedEvent on the default EventBus so
 * subscribers can re-apply the settings.
 */
package com.mirero.webtomht.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mirero.webtomht.R;
import com.mirero.webtomht.ViewSettings;
import com.mirero.webtomht.events.ViewSettingsUpdatedEvent;

import org.greenrobot.eventbus.EventBus;

public class ViewSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ViewSettingsFragment";

    /**
     * Set on the first onStart that has a view, so the entrance animation does not replay when the
     * fragment restarts; it is not saved in the state bundle, so a recreated fragment animates
     * again.
     */
    private boolean alreadyAnimated;

    private ViewSettings mSettings;

    private TextView mSizeTextView;

    private View mRomanImageButton;
    private View mSansImageButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = ViewSettings.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        View layout = view.findViewById(R.id.view_settings_layout);
        layout.setVisibility(View.VISIBLE);

        view.findViewById(R.id.increase_font).setOnClickListener(this);
        view.findViewById(R.id.decrease_font).setOnClickListener(this);

        view.findViewById(R.id.theme_day).setOnClickListener(this);
        view.findViewById(R.id.theme_sepia).setOnClickListener(this);
        view.findViewById(R.id.theme_grey).setOnClickListener(this);
        view.findViewById(R.id.theme_night).setOnClickListener(this);

        // A click on the panel itself matches no case in onClick, so it only posts the update
        // event.
        view.findViewById(R.id.view_settings_layout).setOnClickListener(this);

        mSizeTextView = view.findViewById(R.id.view_settings_size_text);
        updateSizeTextView();

        mRomanImageButton = view.findViewById(R.id.font_style_roman);
        mRomanImageButton.setOnClickListener(this);
        mSansImageButton = view.findViewById(R.id.font_style_sans);
        mSansImageButton.setOnClickListener(this);

        ViewSettings.FontStyle currentTypeFace = mSettings.getFontStyle();
        // Styles are compared by their style class, not by enum identity; any style whose class
        // differs from ROMAN's activates the sans button.
        if (currentTypeFace.getStyleClass().equals(ViewSettings.FontStyle.ROMAN.getStyleClass())) {
            mRomanImageButton.setActivated(true);
        } else {
            mSansImageButton.setActivated(true);
        }

        return view;
    }

    public void updateSizeTextView() {
        float multiplier = mSettings.getFontSizeMultiplier();
        // Math.round of a float gives an int, e.g. multiplier 1.25 gives 125 and "125%", and 0.9
        // gives 90 despite float error.
        String localizedMultiplier = Math.round(multiplier * 100) + "%";
        mSizeTextView.setText(localizedMultiplier);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!alreadyAnimated && getView() != null) {
            alreadyAnimated = true;
            View layout = getView().findViewById(R.id.view_settings_layout);
            // The panel starts 48 density-scaled units below its place and transparent, then moves
            // up to 0 while fading to full alpha over 200 ms.
            float translationY = 48 * ViewSettings.getDensityMultiplier(getContext());
            PropertyValuesHolder fade = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
            PropertyValuesHolder slide = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY, 0f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(layout, fade, slide);
            anim.setDuration(200).start(); // ms
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.decrease_font:
                mSettings.decreaseFont(getContext());
                updateSizeTextView();
                break;

            case R.id.increase_font:
                mSettings.increaseFont(getContext());
                updateSizeTextView();
                break;

            case R.id.theme_day:
                // The theme is changed only when it differs; the update event below is still
                // posted either way.
                if (mSettings.getTheme() != ViewSettings.Theme.DAY)
                    mSettings.changeTheme(ViewSettings.Theme.DAY);
                break;

            case R.id.theme_night:
                if (mSettings.getTheme() != ViewSettings.Theme.NIGHT)
                    mSettings.changeTheme(ViewSettings.Theme.NIGHT);
                break;

            case R.id.theme_sepia:
                if (mSettings.getTheme() != ViewSettings.Theme.SEPIA)
                    mSettings.changeTheme(ViewSettings.Theme.SEPIA);
                break;

            case R.id.theme_grey:
                if (mSettings.getTheme() != ViewSettings.Theme.GREY)
                    mSettings.changeTheme(ViewSettings.Theme.GREY);
                break;

            case R.id.font_style_roman:
                // The style is set even if already current; the two buttons are toggled so exactly
                // one stays activated.
                mSettings.changeFontStyle(ViewSettings.FontStyle.ROMAN);
                mSansImageButton.setActivated(false);
                mRomanImageButton.setActivated(true);
                break;

            case R.id.font_style_sans:
                mSettings.changeFontStyle(ViewSettings.FontStyle.SANS);
                mSansImageButton.setActivated(true);
                mRomanImageButton.setActivated(false);
                break;
        }

        // Posted after every click, including an unchanged theme or a click on the panel
        // background.
        EventBus.getDefault().post(new ViewSettingsUpdatedEvent());
    }

    public static ViewSettingsFragment getInstance() {
        return new ViewSettingsFragment();
    }
}
