/*
 * Opens saved MHT archives in the content viewer the way another app would, with an ACTION_VIEW
 * intent. The manifest routes that intent to an activity, which then starts ContentViewActivity
 * with the archive file. One test serves the archive from a document provider. It checks that the
 * archive is copied into the export temp folder and titled, and that its link and close button
 * start the export and main screens. Another test opens a file URI in place and an unreachable
 * content URI, which only shows a toast. The last test exports the viewed page to PDF and reads
 * the PDF back through the share intent.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.host.ShadowRendererWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class ContentViewTest extends AppTestCase {

    /**
     * A minimal one-part multipart/related archive holding an HTML page with a title, a paragraph
     * and a link. Its Content-Location gives the page its base address.
     */
    private static final String ARCHIVE = "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/html\r\nContent-Location: http://example.org/\r\n\r\n"
            + "<html><head><title>Saved Page</title></head><body><p>Saved text</p>"
            + "<a href=\"http://example.org/next\">next</a></body></html>\r\n--b--\r\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Opens the intent with the activity that the manifest resolves it to. */
    private static ContentViewActivity view(Intent intent) throws Exception {
        // If no intent filter accepts the URI and MIME type, target is null and the test fails
        // here.
        ComponentName target = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
        // The resolved activity must have started the viewer. Its intent is then replayed into a
        // new ContentViewActivity, because Robolectric records started activities without creating
        // them.
        Intent viewer = nextStarted(null, ContentViewActivity.class);
        assertNotNull(viewer);
        ContentViewActivity activity = Robolectric.buildActivity(ContentViewActivity.class, viewer).setup().get();
        settle();
        return activity;
    }

    @Test
    public void anMhtSharedByAnotherAppIsCopiedShownAndItsLinksOpenTheExportScreen() throws Exception {
        Files.writeString(new File(temp.getRoot(), "shared.mhtml").toPath(), ARCHIVE);
        FolderDocumentsProvider.install(temp.getRoot());
        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/shared.mhtml");
        ContentViewActivity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(document, "multipart/related"));

        // The viewer receives the archive as a File extra. For a provider URI that file is a
        // byte-for-byte copy inside the export temp folder.
        File copy = (File) viewer.getIntent().getSerializableExtra(ContentViewActivity.EXTRA_MHT_FILE);
        assertEquals(StorageHelper.getExportTempContentFolder(viewer), copy.getParentFile());
        assertEquals(ARCHIVE, Files.readString(copy.toPath()));
        assertEquals("Saved Page", ((TextView) viewer.findViewById(R.id.activity_view_content_title_text_view)).getText().toString());

        // Clicking the rendered link opens the export screen with the link's address as
        // EXTRA_TEXT.
        assertTrue(((ShadowRendererWebView) Shadow.extract(viewer.findViewById(R.id.activity_view_content_web_view))).clickLink("next"));
        assertEquals("http://example.org/next", nextStarted(viewer, ExportActivity.class).getStringExtra(Intent.EXTRA_TEXT));

        viewer.findViewById(R.id.activity_view_content_button_close).performClick();
        assertNotNull(nextStarted(viewer, MainActivity.class));
    }

    @Test
    public void aFileUriOpensTheFileItselfAndAnUnreadableOneShowsTheError() throws Exception {
        File file = new File(temp.getRoot(), "local.mht");
        Files.writeString(file.toPath(), ARCHIVE);
        ContentViewActivity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "message/rfc822"));
        // For a file URI no copy is made: the extra points at the original path.
        assertEquals(file.getPath(), ((File) viewer.getIntent().getSerializableExtra(ContentViewActivity.EXTRA_MHT_FILE)).getPath());

        // No provider serves this authority, so the import activity cannot read the archive and
        // reports failed_to_open_mht by toast.
        Robolectric.buildActivity(ImportMhtActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://nobody.here/file.mht"))).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_open_mht), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsTheViewedPageAsPdfAndSharesIt() throws Exception {
        File file = new File(temp.getRoot(), "local.mht");
        Files.writeString(file.toPath(), ARCHIVE);
        ContentViewActivity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "message/rfc822"));
        viewer.findViewById(R.id.activity_view_content_button_export_pdf).performClick();
        settle();

        // The PDF export ends in a chooser wrapping a send intent. Its stream is named after the
        // archive, so local.mht becomes local.pdf.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(pdf.getPath().endsWith("local.pdf"));
        try (InputStream in = viewer.getContentResolver().openInputStream(pdf)) {
            // ISO-8859-1 maps every byte to one char, so the binary PDF decodes without errors and
            // its header and text can be searched.
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(text.startsWith("%PDF"));
            assertTrue(text.contains("Saved text"));
        }
    }
}
