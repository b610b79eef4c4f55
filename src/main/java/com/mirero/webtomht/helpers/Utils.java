/*
 * Static UI helpers: a same-day test, finding and checking web addresses, starting share, send,
 * view and browser intents, and formatting byte counts. openUrlInBrowser relies on findUrl to add
 * a missing scheme. Both sendFile variants end in sendUri.
 */
package com.mirero.webtomht.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.mirero.webtomht.Constants;
import com.mirero.webtomht.ui.ContentViewActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;

public class Utils {

    /**
     * Uses the default calendar and time zone; a time at 23:59 yesterday gives false, since the
     * day of the year differs.
     */
    public static boolean isDateToday(long timeInMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillis);
        Calendar today = Calendar.getInstance();
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns the first web address in the text that has a scheme, else the first one with
     * "http://" put before it, or null when the text holds none.
     */
    public static String findUrl(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        String first = null;
        while (matcher.find()) {
            String url = matcher.group();
            if (url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
                return url;
            }
            if (first == null) {
                first = "http://" + url;
            }
        }
        return first;
    }

    /**
     * Both checks must pass: URLUtil wants a recognised scheme prefix, and WEB_URL must match the
     * whole string, not just a part of it.
     */
    public static boolean isUrlValid(String url) {
        return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.EMAIL_FEEDBACK));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Web to MHT feedback");
        activity.startActivity(intent);
    }

    public static void openUrlInBrowser(Activity activity, String url) {
        String link = findUrl(url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link != null ? link : url)));
    }

    public static void shareText(Activity activity, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Constants.TYPE_TEXT_PLAIN);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Shares a file of the app's export folder through the FileProvider.
     */
    public static void sendFile(Activity activity, File file) {
        sendUri(activity, FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER, file));
    }

    /**
     * Shares a saved file of the chosen folder by its own uri.
     */
    public static void sendFile(Activity activity, DocumentFile file) {
        sendUri(activity, file.getUri());
    }

    private static void sendUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Constants.MIME_MY_CONTENT);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void viewContent(Activity activity, File file) {
        activity.startActivity(ContentViewActivity.newIntent(activity, file));
    }

    /**
     * For example 512 gives "512 B", 2048 gives "2.0 KB" and 3145728 gives "3.0 MB".
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // unit starts at -1, so the first division lands on KB. The cap at TB means 2^50 bytes
        // gives "1024.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language, e.g. 1536 gives
        // "1.5 KB".
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
