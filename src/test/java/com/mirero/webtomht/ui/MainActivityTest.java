package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    @Test
    public void goOpensTypedAddressOnExportScreenAndEmptyFieldAsksForOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText urlEdit = activity.findViewById(R.id.edit_url);

        activity.findViewById(R.id.button_go).performClick();
        assertEquals(activity.getString(R.string.enter_web_address), ShadowToast.getTextOfLatestToast());

        urlEdit.setText("https://example.com/page");
        activity.findViewById(R.id.button_go).performClick();
        Intent export = nextStarted(activity, ExportActivity.class);
        assertNotNull(export);
        assertEquals("https://example.com/page", export.getStringExtra(Intent.EXTRA_TEXT));
    }
}
