/*
 * Saves a WebView's current page as a web archive into an app-internal temporary folder, which is
 * emptied first, then reports through an OnContentFileSaved callback.
 */
package com.mirero.webtomht;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.mirero.webtomht.helpers.StorageHelper;

import java.io.File;

public class ContentExporter {

    /**
     * Returns before the archive is written; fileName is used as a plain name inside the temp
     * folder, and a null callback simply drops the result.
     */
    public static void exportContent(WebView webView, String fileName, final OnContentFileSaved callback){
      File folderInside = StorageHelper.getExportTempContentFolder(
          webView.getContext().getApplicationContext());

      StorageHelper.clearFolder(folderInside);
      final File fileToExport = new File(folderInside + File.separator + fileName);
      // WebView reports a null path when the save failed; the callback then gets null.
      webView.saveWebArchive(fileToExport.getAbsolutePath(), false, new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String path) {
          if(callback != null) {
            callback.onContentFileSaved(path == null ? null : fileToExport);
          }
        }
      });
    }

}
