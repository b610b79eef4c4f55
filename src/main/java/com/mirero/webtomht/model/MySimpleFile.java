/*
 * A public-field record for one storage entry: its URI string, display name, folder flag,
 * last-modified time, size and the DocumentFile it came from.
 */
package com.mirero.webtomht.model;

import androidx.documentfile.provider.DocumentFile;

public class MySimpleFile {

    public String name;
    public boolean isFolder;
    public long lastModified;
    public String uriString;
    public long size;
    public DocumentFile documentFile;

    public MySimpleFile(String uriString, String name, boolean isFolder, long lastModified, long size, DocumentFile documentFile) {
        this.name = name;
        this.isFolder = isFolder;
        this.lastModified = lastModified;
        this.uriString = uriString;
        this.documentFile = documentFile;
        this.size = size;
    }
}
