package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.mirero.webtomht.OnContentFileSaved;

import java.io.File;
import java.io.IOException;

/**
 * Writes a PrintDocumentAdapter's pages into a PDF file without the system print dialog. It lives
 * in android.print to reach the constructors of the print callbacks.
 */
public class PdfPrint {

    private final PrintAttributes mPrintAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        mPrintAttributes = printAttributes;
    }

    /**
     * Lays out and writes all pages into folder/fileName. The listener gets that file in every
     * case, also when writing fails, so the caller checks the file itself.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File folder, final String fileName,
                      final OnContentFileSaved listener) {
        final File file = new File(folder, fileName);
        printAdapter.onLayout(null, mPrintAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    listener.onContentFileSaved(file);
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(descriptor);
                                listener.onContentFileSaved(file);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(descriptor);
                                listener.onContentFileSaved(file);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                listener.onContentFileSaved(file);
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
