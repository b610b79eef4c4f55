package com.mirero.webtomht;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mirero.webtomht.model.Article;

import net.dankito.readability4j.Readability4J;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Finds the main article of a page. The extraction itself is done by Readability4J.
 */
public class ArticleFinder {

    /**
     * Returns an Article whose document is null when the page holds no article text. With addHeader
     * the page title (h1) and the site name (small.sitename) stand above the article; without
     * loadImages the images are dropped.
     */
    public static Article findArticle(String html, String url, boolean addHeader, boolean loadImages, Context context) {
        net.dankito.readability4j.Article found = new Readability4J(url, html).parse();
        Element content = found.getArticleContent();
        if (content != null) {
            // On a page without text the extraction falls back to the page's <title> element.
            content.select("title").remove();
        }
        if (content == null || !content.hasText()) {
            return new Article(url, null);
        }
        Document document = Document.createShell(url);
        if (addHeader) {
            if (!TextUtils.isEmpty(found.getTitle())) {
                document.body().appendElement("h1").text(found.getTitle());
            }
            String host = Uri.parse(url).getHost();
            if (host != null) {
                document.body().appendElement("small").addClass("sitename").text(host);
            }
        }
        document.body().appendChild(content);
        if (!loadImages) {
            document.select("img, picture").remove();
        }
        return new Article(url, document);
    }
}
