/*
 * Prints a WebView's content to an A4, 300 dpi PDF with no margins in the app's export temp
 * folder, and returns the File at that folder and name. The folder is emptied first, so only the
 * latest export stays there.
 */
package com.mirero.webtomht.ui;

import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.mirero.webtomht.OnContentFileSaved;
import com.mirero.webtomht.helpers.StorageHelper;

import java.io.File;

public class ContentExporterPDF {

    public static File exportContent(WebView wv, String fileName, OnContentFileSaved listener) {
        // setup param for print
        PrintAttributes.MediaSize size = PrintAttributes.MediaSize.ISO_A4;
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(size)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        File tempPdfFolder = StorageHelper.getExportTempContentFolder(wv.getContext().getApplicationContext());
        StorageHelper.clearFolder(tempPdfFolder);
        new PdfPrint(attributes).print(wv.createPrintDocumentAdapter("MHT to PDF Document"), tempPdfFolder, fileName, listener);
        // The path is built from the same folder and fileName that were passed to print.
        return new File(tempPdfFolder, fileName);
    }
}
