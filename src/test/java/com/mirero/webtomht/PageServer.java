/*
 * A JUnit rule that can also be used with try-with-resources. It starts a JDK HttpServer on the
 * loopback address in its constructor and stops it on close or after the test. Every path answers
 * 200 with ARTICLE, except paths starting with "/empty", which get EMPTY. url builds request
 * addresses from the port the server was given.
 */
package com.mirero.webtomht;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves fixed HTML pages on this machine's loopback address for the renderer stand-in. */
public class PageServer extends ExternalResource implements AutoCloseable {

    /**
     * Two long paragraphs give extraction real article text; a menu link sits outside the article
     * and an image inside it.
     */
    public static final String ARTICLE = "<html><head><title>Test Page</title></head><body>"
            + "<div id=\"menu\"><a href=\"/\">Home</a></div><article><h2>Reading</h2>"
            + "<p>The first paragraph of the article has enough words to count as readable content for the finder, "
            + "so that it is kept, with commas, sentences, and more than one line of text.</p>"
            + "<img src=\"/picture.png\">"
            + "<p>The second paragraph goes on about the same subject, so that the article is clearly the main "
            + "part of this page, with commas, clauses, and a proper length for extraction.</p>"
            + "</article></body></html>";
    /**
     * The body has no text, so ArticleFinder returns an Article with a null document for it.
     */
    public static final String EMPTY = "<html><head><title>Empty</title></head><body></body></html>";

    private final HttpServer mServer;

    public PageServer() {
        try {
            // Port 0 lets the system choose a free port; backlog 0 takes the system default.
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.startsWith("/empty") ? EMPTY : ARTICLE).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The body length is known up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges still running.
        mServer.stop(0);
    }

    @Override
    protected void after() {
        close();
    }
}
