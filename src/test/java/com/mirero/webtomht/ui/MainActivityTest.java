/*
 * Drives MainActivity under Robolectric to check its address field: the go button, pasting from
 * the clipboard, the clear button, and shared text coming back to the home screen. Each test
 * builds the screen with setup(), clicks views by id, and then reads the outcome from the latest
 * toast or from the intent that the screen starts next.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    @Test
    public void goOpensTypedAddressOnExportScreenAndEmptyFieldAsksForOne() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their click listeners are attached before any findViewById or performClick.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText urlEdit = activity.findViewById(R.id.edit_url);

        // The field is still empty here, so this click must produce the enter-address toast
        // instead of starting a screen.
        activity.findViewById(R.id.button_go).performClick();
        assertEquals(activity.getString(R.string.enter_web_address), ShadowToast.getTextOfLatestToast());

        urlEdit.setText("https://example.com/page");
        activity.findViewById(R.id.button_go).performClick();
        // The typed text travels as EXTRA_TEXT, and the assertion compares the whole string, so
        // any rewriting of the address on the way would fail it.
        Intent export = nextStarted(activity, ExportActivity.class);
        assertNotNull(export);
        assertEquals("https://example.com/page", export.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pasteClearAndTextWithoutAnAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText urlEdit = activity.findViewById(R.id.edit_url);
        // No clip has been set yet in this test, so pasting reports an empty clipboard.
        activity.findViewById(R.id.button_clipboard).performClick();
        assertEquals(activity.getString(R.string.clipboard_is_empty), ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "see example.com/a"));
        activity.findViewById(R.id.button_clipboard).performClick();
        // Paste copies the full clip text, words included, and not only its address part; go
        // becomes visible once the field has text and goes back to GONE after clear.
        assertEquals("see example.com/a", urlEdit.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_go).getVisibility());
        activity.findViewById(R.id.button_go).performClick();
        assertEquals("see example.com/a", nextStarted(activity, ExportActivity.class).getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.activity_main_button_clear).performClick();
        assertEquals("", urlEdit.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button_go).getVisibility());

        // Unlike the pasted text, which contains example.com/a, this text has no address at all,
        // so go refuses it with the invalid-address toast.
        urlEdit.setText("no address here");
        activity.findViewById(R.id.button_go).performClick();
        assertEquals(activity.getString(R.string.invalid_web_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextWithoutAnAddressGoesBackToTheHomeScreen() throws Exception {
        // A plain-text share sent to the share_target_open target; because "just words" holds no
        // address, that screen passes the text on to MainActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words");
        Activity export = Robolectric.buildActivity(shareTarget(share, R.string.share_target_open), share).setup().get();
        Intent home = nextStarted(export, MainActivity.class);
        assertEquals("just words", home.getStringExtra(Intent.EXTRA_TEXT));
        // Building MainActivity from the forwarded intent shows that the text lands in the address
        // field, where the user can edit it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("just words", ((EditText) main.findViewById(R.id.edit_url)).getText().toString());
    }
}
