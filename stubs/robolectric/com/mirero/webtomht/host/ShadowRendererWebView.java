/*
 * Stand-in for the system WebView renderer, which Robolectric does not have: a shadow that loads a
 * page's text through java.net.URL (file: pages, http on this machine, and the app's assets), tells
 * the app's clients that the page started and its title, keeps the page history, taps links,
 * answers evaluateJavascript with the page's HTML, and writes web archives and PDFs of the page.
 * Registered in robolectric.properties.
 */
package com.mirero.webtomht.host;

import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    @RealObject
    private WebView mRealView;
    private String mUrl;
    /** What the page's links resolve against: the page, or the original page of a web archive. */
    private String mBaseUrl;
    private String mHtml;

    /** Loads the page as a new history entry, unless it is the page shown. */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        boolean newEntry = !url.equals(getUrl());
        super.loadUrl(url);
        if (newEntry) {
            pushEntryToHistory(url);
        }
        show(url);
    }

    /** Shows the previous page of the history again. */
    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            show(getUrl());
        }
    }

    private void show(String url) {
        mUrl = url;
        mBaseUrl = url;
        mHtml = null;
        if (getWebViewClient() != null) {
            getWebViewClient().onPageStarted(mRealView, url, null);
        }
        try {
            mHtml = read(url);
        } catch (IOException | RuntimeException e) {
            if (getWebViewClient() != null) {
                getWebViewClient().onReceivedError(mRealView, -1, e.toString(), url);
            }
        }
        if (getWebChromeClient() != null) {
            if (mHtml != null) {
                getWebChromeClient().onReceivedTitle(mRealView, Jsoup.parse(mHtml).title());
            }
            getWebChromeClient().onProgressChanged(mRealView, 100);
        }
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(mRealView, url);
        }
    }

    /**
     * Taps the page's link with this text: its address, resolved against the page, goes to the
     * page's client, and the page follows it when the client does not take it. False if there is
     * no such link.
     */
    public boolean clickLink(String text) {
        Element link = mHtml == null ? null : Jsoup.parse(mHtml, mBaseUrl == null ? "" : mBaseUrl).select("a[href]").stream()
                .filter(a -> a.text().equals(text)).findFirst().orElse(null);
        if (link == null) {
            return false;
        }
        String url = link.absUrl("href").isEmpty() ? link.attr("href") : link.absUrl("href");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(mRealView, request)) {
            mRealView.loadUrl(url);
        }
        return true;
    }

    /** Shows the given HTML as the page, as the reader view loads its article. */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        mUrl = baseUrl;
        mBaseUrl = baseUrl;
        mHtml = data;
    }

    private String read(String url) throws IOException {
        InputStream in = url.startsWith(ASSET_PREFIX)
                ? mRealView.getContext().getAssets().open(url.substring(ASSET_PREFIX.length()))
                : new URL(url).openStream();
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            String text = out.toString(StandardCharsets.UTF_8);
            // A web archive (MIME, 8-bit parts) shows its HTML part, whose links resolve against its location.
            int start = text.toLowerCase().indexOf("<html");
            int end = text.toLowerCase().lastIndexOf("</html>");
            Matcher location = Pattern.compile("(?im)^Content-Location:\\s*(\\S+)").matcher(text.substring(0, Math.max(start, 0)));
            if (start > 0 && end > start && location.find()) {
                mBaseUrl = location.group(1);
            }
            return start > 0 && end > start ? text.substring(start, end + "</html>".length()) : text;
        }
    }

    /** The loaded page's HTML, as a real renderer would serialize it. */
    public String getPageHtml() {
        return mHtml;
    }

    /** Answers with the page's HTML as a JavaScript string literal, on the main thread. */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result = mHtml == null ? "null" : jsString(mHtml);
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
    }

    private static String jsString(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Writes a MIME web archive of the loaded page; with no page the callback gets null. */
    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        String saved = null;
        if (mHtml != null) {
            String boundary = "----=_Part_" + Math.abs(mUrl.hashCode());
            String archive = "From: <Saved by the WebView>\r\n"
                    + "Subject: " + Jsoup.parse(mHtml).title() + "\r\n"
                    + "MIME-Version: 1.0\r\n"
                    + "Content-Type: multipart/related; type=\"text/html\"; boundary=\"" + boundary + "\"\r\n\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Type: text/html; charset=utf-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n"
                    + "Content-Location: " + mUrl + "\r\n\r\n"
                    + mHtml + "\r\n"
                    + "--" + boundary + "--\r\n";
            try (OutputStream out = new FileOutputStream(basename)) {
                out.write(archive.getBytes(StandardCharsets.UTF_8));
                saved = basename;
            } catch (IOException ignored) {
            }
        }
        String result = saved;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
    }

    /** An adapter that prints the page's text as a one-page PDF. */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 android.os.Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                if (mHtml == null) {
                    callback.onWriteFailed("No page loaded");
                    return;
                }
                try (OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(pdf(Jsoup.parse(mHtml)));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** A minimal A4 PDF with the page's text lines in Helvetica. */
    private static byte[] pdf(Document page) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n");
        for (String line : (page.title() + "\n" + page.body().wholeText()).split("\n")) {
            String clean = line.trim().replaceAll("[^\\x20-\\x7e]", "?")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            if (!clean.isEmpty()) {
                text.append('(').append(clean).append(") Tj T*\n");
            }
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
