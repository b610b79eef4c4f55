/*
 * Receives the saved file when a save finishes, or null if the save failed.
 */
package com.mirero.webtomht;

import java.io.File;

public interface OnContentFileSaved {
    void onContentFileSaved(File savedFile);
}
