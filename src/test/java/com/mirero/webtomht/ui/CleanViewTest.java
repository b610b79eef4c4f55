/*
 * Drives the export screen's clean-view switch against a local PageServer and checks the restyled
 * article HTML that is loaded into the second web view. The first two tests go through the UI. In
 * one, a page with an article is cleaned and then restyled from the view-settings panel. In the
 * other, a page with no article makes the switch turn itself back off and show a toast. The last
 * two tests call ArticleFinder and ViewSettings directly, so they cover the image and header
 * options and the font-size limits without any activity.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.ArticleFinder;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.ViewSettings;
import com.mirero.webtomht.helpers.StorageHelper;

import org.jsoup.nodes.Document;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CleanViewTest extends AppTestCase {

    @Rule
    public final PageServer mServer = new PageServer();

    /**
     * Returns the HTML most recently passed to loadDataWithBaseURL on the clean web view, as
     * recorded by the Robolectric shadow. Callers must first wait until that record is non-null,
     * or reading .data throws.
     */
    private static String cleanHtml(ExportActivity export) {
        WebView clean = export.findViewById(R.id.activity_export_web_view_clean);
        return shadowOf(clean).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void switchShowsTheArticleRestyledByTheViewSettings() {
        ExportActivity export = ExportSaveTest.openPage(mServer.url("/article.html"));
        SwitchCompat cleanSwitch = export.findViewById(R.id.activity_export_clean_view_switch);
        cleanSwitch.performClick();
        // The clean view is filled asynchronously, so the test waits until a load has been
        // recorded before reading anything from it.
        idleUntil(() -> shadowOf((WebView) export.findViewById(R.id.activity_export_web_view_clean)).getLastLoadDataWithBaseURL() != null);

        WebView clean = export.findViewById(R.id.activity_export_web_view_clean);
        assertEquals(View.VISIBLE, clean.getVisibility());
        assertEquals("http://127.0.0.1", shadowOf(clean).getLastLoadDataWithBaseURL().baseUrl);
        String html = cleanHtml(export);
        assertTrue(html.contains("<h1>Test Page</h1>"));
        assertTrue(html.contains("The first paragraph"));
        // Navigation text such as Home from the source page must not survive article extraction.
        assertFalse(html.contains("Home"));
        // With default settings the body carries the roman and day classes and the stylesheet sets
        // a 120% font size.
        assertTrue(html.contains("<body class=\"roman day\">"));
        assertTrue(html.contains("font-size: 120%;"));

        View panel = export.findViewById(R.id.view_settings_layout);
        assertNotNull(panel);
        export.findViewById(R.id.increase_font).performClick();
        // One step up shows 105% in the panel, while the CSS size scales its 120% base by that
        // multiplier: 1.05 × 120 = 126%, as checked below.
        assertEquals("105%", ((TextView) export.findViewById(R.id.view_settings_size_text)).getText().toString());
        export.findViewById(R.id.theme_night).performClick();
        export.findViewById(R.id.font_style_sans).performClick();
        // Theme and font changes regenerate the clean HTML, so the test waits for the new body
        // classes instead of reading at once.
        idleUntil(() -> cleanHtml(export).contains("<body class=\"sans night\">"));
        html = cleanHtml(export);
        assertTrue(html.contains("font-size: 126%;"));
        assertTrue(html.contains("background-color: #121212;"));

        // Sharing while the clean view is on writes an archive named with a plus sign after the
        // title into the export temp folder. Only its non-empty length is checked.
        export.findViewById(R.id.activity_export_share_button).performClick();
        settle();
        assertTrue(new File(StorageHelper.getExportTempContentFolder(export), "Test Page+.mht").length() > 0);
    }

    @Test
    public void aPageWithoutArticleTurnsTheSwitchBackOff() {
        ExportActivity export = ExportSaveTest.openPage(mServer.url("/empty.html"));
        SwitchCompat cleanSwitch = export.findViewById(R.id.activity_export_clean_view_switch);
        cleanSwitch.performClick();
        // The failure is reported by a toast after the asynchronous attempt, so the test waits for
        // any toast before comparing its text.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(export.getString(R.string.failed_to_clean), ShadowToast.getTextOfLatestToast());
        assertFalse(cleanSwitch.isChecked());
        assertEquals(View.INVISIBLE, export.findViewById(R.id.activity_export_web_view_clean).getVisibility());
    }

    @Test
    public void articleFinderKeepsOrDropsImagesAndAddsTheHeader() {
        // Both booleans are true here and false below. True keeps the image and adds an h1 title
        // and a small.sitename line holding the URL's host. False drops all three, while the body
        // text stays.
        Document withImages = ArticleFinder.findArticle(PageServer.ARTICLE, "http://example.org/a", true, true,
                RuntimeEnvironment.getApplication()).getDocument();
        assertEquals("Test Page", withImages.selectFirst("h1").text());
        assertEquals("example.org", withImages.selectFirst("small.sitename").text());
        assertEquals(1, withImages.select("img").size());
        Document withoutImages = ArticleFinder.findArticle(PageServer.ARTICLE, "http://example.org/a", false, false,
                RuntimeEnvironment.getApplication()).getDocument();
        assertEquals(0, withoutImages.select("img").size());
        assertEquals(0, withoutImages.select("h1, small.sitename").size());
        assertTrue(withoutImages.text().contains("The second paragraph"));
    }

    @Test
    public void fontSizeStaysWithinItsBoundsAndTheCssFollowsTheTheme() {
        ViewSettings settings = ViewSettings.getInstance(RuntimeEnvironment.getApplication());
        // Twenty increases are more than enough to reach the upper bound. The multiplier stops at
        // 1.5, which the CSS shows as 1.5 × 120 = 180%.
        for (int i = 0; i < 20; i++) {
            settings.increaseFont(RuntimeEnvironment.getApplication());
        }
        assertEquals(1.5f, settings.getFontSizeMultiplier(), 0.001f);
        assertTrue(settings.generateCss(RuntimeEnvironment.getApplication()).contains("font-size: 180%;"));
        // Thirty decreases from 1.5 reach the lower bound of 0.6, which the CSS shows as 0.6 × 120
        // = 72%.
        for (int i = 0; i < 30; i++) {
            settings.decreaseFont(RuntimeEnvironment.getApplication());
        }
        assertEquals(0.6f, settings.getFontSizeMultiplier(), 0.001f);
        // After switching to sepia, the CSS keeps the clamped 72% size and takes the theme's
        // background and link colours.
        settings.changeTheme(ViewSettings.Theme.SEPIA);
        String css = settings.generateCss(RuntimeEnvironment.getApplication());
        assertTrue(css.contains("font-size: 72%;"));
        assertTrue(css.contains("background-color: #F4ECD8;"));
        assertTrue(css.contains("a {color: #1A5FB4;"));
    }
}
