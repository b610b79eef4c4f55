/*
 * Pairs a page URL, fixed at construction, with a parsed jsoup Document that can be replaced later
 * while the URL stays the same.
 */
package com.mirero.webtomht.model;

import org.jsoup.nodes.Document;

public class Article {

    private Document mDocument;
    private final String mUrl;

    public Article(String url, Document document) {
        mDocument = document;
        mUrl = url;
    }

    public Document getDocument() {
        return mDocument;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setDocument(Document document) {
        mDocument = document;
    }
}
