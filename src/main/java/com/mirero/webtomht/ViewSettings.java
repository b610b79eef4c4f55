/*
 * Holds reader display settings (a font size step, a theme, a font style and brightness values) in
 * a lazily created singleton backed by default shared preferences, and turns them into a
 * stylesheet. Construction reads and clamps the stored values, then calls generateCss.
 * increaseFont and decreaseFont step the size, save it and call generateCss again; changeFontStyle
 * instead posts a ViewSettingsUpdatedEvent. generateCss fills the CSS template with the current
 * theme's background and link colors, a font percentage, and the text colors of all four themes,
 * so a body class alone can switch the text color.
 */
package com.mirero.webtomht;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.mirero.webtomht.events.ViewSettingsUpdatedEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ViewSettings {

  public static final float TEXT_SIZE_SMALL = 1.05f;

  // Format arguments: page background, font size %, body background, link color,
  // h2/h3 link font sizes, then text colors for day, sepia, grey and night themes.
  public static final String CSS =
      "@page{ margin-left: 0px; margin-right: 0px; margin-top: 0px; margin-bottom: 0px; background-color: %s;}" +
      "html, body {" +
      "margin: 0px;" +
      " padding: 0px;" +
      " font-size: %d%%;" +
      " word-wrap: break-word;" +
      " font-weight: 400;" +
      " padding-right:0.2em;" +
      " padding-left:0.2em;" +
      " padding-bottom:4em;" +
      " background-color: %s;"+
      "}" +
      "h1 {font-size: 140%%; font-weight: 400; padding-top: 1em;}" +
      "h2 {font-size: 125%%; font-weight: 400; margin-top: 1em;}" +
      "h3 {font-size: 112%%; font-weight: 600; margin-top: 1em;}" +
      "h4 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
      "h5 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
      "h6 {font-size: 100%%; font-weight: 600; margin-top: 1em;}" +
      "strong {font-weight: 600;}" +
      "hr {display: none}" +
      "p {font-weight: 400;}" +
      "small {font-size: 80%%;}" +
      "small.sitename {border-bottom: 1px solid rgba(107, 107, 107, 0.9); display: block; padding-bottom: 0.5em; margin-top: 1em; opacity: 0.7;}" +
      "a {color: %s; text-decoration: none;}" +
      "h2 a {font-size: %d%%;}" +
      "h3 a {font-size: %d%%;}" +
      "img {width: 100%%; margin: 1em auto;} " +
      "picture {width: 100%%; margin: 1em auto;} " +
      "span {word-wrap: break-word;}" +
      "blockquote {border-left: 3px solid rgba(107, 107, 107, 0.5); font-style: italic; margin-left: 1em; padding-left: 0.5em}" +
      "ul {margin-left: -0.5em;}" +
      "ol {margin-left: -0.5em;}" +
      "li {padding-top: 0.5em;}" +
      "figcaption * {font-size: 75%%; opacity: 0.7;}" +
      "table, th, td {}" +
      "td {padding: 10px;}" +
      "body.day{color: %s;}" +
      "body.sepia{color: %s;}" +
      "body.grey{color: %s;}" +
      "body.night{color: %s;}" +
      "body.roman{font-family: serif; line-height: 1.5;}" +
      "body.sans{font-family: sans-serif; line-height: 1.5; }";
  private static final float TEXT_SIZE_REGULAR = 1.4f  ;
  private static final float TEXT_SIZE_H1 = 1.82f;
  private static final float TEXT_SIZE_H2 = 1.68f;
  private static final float TEXT_SIZE_H3 = 1.4f;

  private static ViewSettings mInstance;

  /**
   * Font size as an integer step kept within 12..30; 20 is the default and maps to a multiplier of
   * 1.0.
   */
  private int mFontSizeMultiplier;
  private Theme mTheme;
  private FontStyle mFontStyle;
  private SharedPreferences mPrefs;
  private static final String PREF_FONT_MULTIPLIER = "preFontMultiplier";
  private static final String PREF_THEME = "prefThem";
  private static final String PREF_FONT_STYLE = "prefFontStyle";
  private static final String PREF_BRIGHTNESS = "prefBrightness";
  private static final String PREF_AUTOBRIGHTNESS = "prefAutobrightness";

  private float mBrightness;
  private boolean mIsAutoBrightness;

  /**
   * Double-checked creation: only the first caller's context is used, to open preferences and
   * resolve colors once, and later contexts are ignored.
   */
  public static ViewSettings getInstance(Context context) {
    if (mInstance == null) {
      synchronized (ViewSettings.class) {
        if (mInstance == null) {
          mInstance = new ViewSettings(context);
        }
      }
    }
    return mInstance;
  }

  private ViewSettings(Context context) {
    this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.mFontSizeMultiplier = mPrefs.getInt(PREF_FONT_MULTIPLIER, 20);
    // Clamps an out-of-range stored value, for example 40 becomes 30, so getFontSizeMultiplier
    // stays within 0.6..1.5.
    if (mFontSizeMultiplier < 12) {
      mFontSizeMultiplier = 12;
    }
    if (mFontSizeMultiplier > 30) {
      mFontSizeMultiplier = 30;
    }
    // valueOf throws IllegalArgumentException if the stored name is not one of the enum's
    // constants.
    this.mTheme = Theme.valueOf(mPrefs.getString(PREF_THEME, Theme.DAY.name()));
    this.mFontStyle = FontStyle.valueOf(mPrefs.getString(PREF_FONT_STYLE, FontStyle.ROMAN.name()));

    this.mBrightness = mPrefs.getFloat(PREF_BRIGHTNESS, 0.5f);
    this.mIsAutoBrightness = mPrefs.getBoolean(PREF_AUTOBRIGHTNESS, true);

    generateCss(context);
  }

  public void increaseFont(Context context) {
    // Already at the top of the range, so nothing is saved and the stylesheet is not rebuilt.
    if (mFontSizeMultiplier == 30) {
      return;
    }
    mFontSizeMultiplier++;
    if (mFontSizeMultiplier > 30) {
      mFontSizeMultiplier = 30;
    }

    saveFontMultiplier(context);
  }

  public void decreaseFont(Context context) {
    // Already at the bottom of the range, so nothing is saved.
    if (mFontSizeMultiplier == 12) {
      return;
    }
    mFontSizeMultiplier--;
    if (mFontSizeMultiplier < 12) {
      mFontSizeMultiplier = 12;
    }
    saveFontMultiplier(context);
  }

  public float getFontSizeMultiplier() {
    // Converts the step to a scale: 20 gives 1.0, 12 gives 0.6 and 30 gives 1.5.
    return mFontSizeMultiplier / 20f;
  }

  /**
   * Saved synchronously with commit; unlike changeFontStyle, no update event is posted and the
   * stylesheet is not rebuilt here.
   */
  public synchronized void changeTheme(Theme theme) {
    if (mTheme == theme) {
      return;
    }
    mTheme = theme;
    mPrefs.edit().putString(PREF_THEME, mTheme.name()).commit();
  }

  public Theme getTheme() {
    return mTheme;
  }

  /**
   * Always writes and posts the event, even when the style is unchanged.
   */
  public void changeFontStyle(FontStyle fontStyle) {
    this.mFontStyle = fontStyle;
    mPrefs.edit().putString(PREF_FONT_STYLE, fontStyle.name()).commit();
    EventBus.getDefault().post(new ViewSettingsUpdatedEvent());
  }

  public FontStyle getFontStyle() {
    return mFontStyle;
  }

  private synchronized void saveFontMultiplier(Context context) {
    // apply writes in the background, so the value may not be on disk yet when this returns.
    mPrefs.edit().putInt(PREF_FONT_MULTIPLIER, mFontSizeMultiplier).apply();
    generateCss(context);
  }

  /**
   * Builds the stylesheet anew on each call from the current step and theme; the result is
   * returned, not stored.
   */
  public String generateCss(Context context) {
    float fontSizeMultiplier = getFontSizeMultiplier();
    int dayTextColor = Theme.DAY.getTextColor(context);
    String linkColor = intToHex(getTheme().getLinksColor(context));
    int sepiaTextColor = Theme.SEPIA.getTextColor(context);
    int greyTextColor = Theme.GREY.getTextColor(context);
    int nightTextColor = Theme.NIGHT.getTextColor(context);

    // Scales a 120% base: step 20 gives 1.0 × 120 = 120, step 12 gives 0.6 × 120 = 72, and step 30
    // gives 180.
    int fontSizePercentage = Math.round(fontSizeMultiplier * 120f);
    String backgroundColor = intToHex(getTheme().getBackgroundColor(context));

    // Locale.US keeps the %d digits ASCII whatever the device locale; 80 and 90 are the link font
    // percentages inside h2 and h3.
    return String.format(
        Locale.US,
        CSS,
      backgroundColor,
      fontSizePercentage,
      backgroundColor,
      linkColor,
      80,
      90,
      intToHex(dayTextColor),
      intToHex(sepiaTextColor),
      intToHex(greyTextColor),
      intToHex(nightTextColor)
    );
  }

  private String intToHex(int color) {
    // Masks off the alpha byte and prints the RGB as six uppercase hex digits: 0xFF336699 gives
    // #336699.
    return String.format("#%06X", 0xFFFFFF & color);
  }

  /**
   * Each style class matches a body.roman or body.sans rule in CSS that sets the font family and
   * line height.
   */
  public enum FontStyle {
    ROMAN {
      @Override
      public String getStyleClass() {
        return "roman";
      }
    },
    SANS {
      @Override
      public String getStyleClass() {
        return "sans";
      }
    };

    public abstract String getStyleClass();
  }

  /**
   * Each theme looks up its colors from app resources on every call; its style class matches a
   * body rule in CSS that sets only the text color.
   */
  public enum Theme {

    DAY {
      @Override
      public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorDarkText);
      }

      @Override
      public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorLightBackground);
      }

      @Override
      public int getLinksColor(Context context) {
          return ContextCompat.getColor(context, R.color.colorDarkLinks);
      }

      @Override
      public String getStyleClass() {
        return "day";
      }
    },

    SEPIA {
      @Override
      public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorSepiaText);
      }

      @Override
      public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorSepiaBackground);
      }

      @Override
      public int getLinksColor(Context context) {
          return ContextCompat.getColor(context, R.color.colorDarkLinks);
      }

      @Override
      public String getStyleClass() {
        return "sepia";
      }
    },

    GREY {
      @Override
      public int getTextColor(Context context) {
          return ContextCompat.getColor(context, R.color.colorGreyText);
      }

      @Override
      public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorGreyBackground);
      }

      @Override
      public int getLinksColor(Context context) {
          return ContextCompat.getColor(context, R.color.colorDarkLinks);
      }

      @Override
      public String getStyleClass() {
        return "grey";
      }
    },

    NIGHT {
      @Override
      public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorLightText);
      }

      @Override
      public int getLinksColor(Context context) {
          return ContextCompat.getColor(context, R.color.colorLightLinks);
      }

      @Override
      public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorBlackBackground);
      }

      @Override
      public String getStyleClass() {
        return "night";
      }

    };

    public abstract int getTextColor(Context context);

    public abstract int getBackgroundColor(Context context);

    public abstract int getLinksColor(Context context);

    public abstract String getStyleClass();
  }

  /**
   * Returns the display density factor, for example 2.0 on a screen at twice the baseline density;
   * it does not depend on the font settings.
   */
  public static float getDensityMultiplier(Context context){
    return context.getResources().getDisplayMetrics().density;
  }
}
