/*
 * Holds shared constants: the extension and folder names used for exported archives, content type
 * strings, a file-provider authority, a feedback address, and a group of PREF_ string keys.
 * Nothing here runs; other classes read these values directly.
 */
package com.mirero.webtomht;

public class Constants {

  public static final String CONTENT_FILE_EXTENSION = "mht";
  /**
   * The same extension with its leading dot, so it can be appended straight to a base file name.
   */
  public static final String CONTENT_FILE_DOT_EXTENSION = ".mht";

  public static final String EXPORT_INNER_TEMP_FOLDER = "mht_export";

  public static final String DRIVE_FOLDER_NAME = "Web to MHT Files";

  public static final String CONTENT_SAVE_FOLDER = "web_to_mht";
  public static final String DEFAULT_CONTENT_FILE_NAME_PREFIX = "Web_to_Mht_";
  public static final String DUPLICATE_MARKER = "_";

  public static final String APP_ID_REAL = "ca-app-pub-0000000000000000~0000000000";

  public static final String UNIT_ID_REAL = "ca-app-pub-0000000000000000/0000000000";

  public static final String CLEAN_VIEW_MARKER = "+";

  /**
   * Evaluates as 86,400 × 1000L = 86,400,000 ms; the L makes the last multiplication, and so the
   * constant, a long.
   */
  public static final long MILLIS_24_HOURS = 24 * 60 * 60 * 1000L;

  public static final String TYPE_TEXT_PLAIN = "text/plain";

  public static final String EMAIL_FEEDBACK = "app.feedback@mail.example";
    public static final String FILE_PROVIDER = "com.mirero.webtomht.fileprovider";

    /**
     * The MIME type of RFC 822 messages, the format that MHT archives follow.
     */
    public static final String MIME_MY_CONTENT = "message/rfc822";
    public static final String INTENT_VIEW_CONTENT_TYPE = "application/mht";
    public static final String PREF_REQUEST_DESKTOP = "pref_request_desktop_version";
    public static final String PREF_LOAD_IMAGES = "image_loading";

    public static final String PREF_ADS_SHOWN_DATE = "pref_ads_shown_date";
    public static final String PREF_DATE_RATING_ASKED = "pref_date_rating_asked";
    public static final String PREF_DO_NOT_ASK_RATING = "pref_do_not_ask_rating";
    public static final String PREF_DO_NOT_ASK_RATING_2 = "pref_do_not_ask_rating_2";
    public static final String PREF_NUMBER_OF_SUCCESSFUL_CONVERSIONS = "pref_number_of_successful_conversions";
    public static final String PREF_FOLDER_TO_SAVE = "folder_to_save";
    public static final String PREF_ADS_REMOVED = "pref_ads_removed";
    public static final String PREF_ASK_FOLDER_TO_SAVE = "ask_folder_on_save";
    public static final String PREF_ASK_FILENAME_TO_SAVE = "ask_file_name_on_save";
    public static final String PREF_COACH_EXPORT_SHOWN = "coach_export_shown";
    public static final String PREF_COACH_MAIN_SHOWN = "coach_main_shown";
    public static final String PREF_VIEW_SETTINGS_SHOWN = "pref_pdf_view_settings_shown";
}
