/*
 * Points the Drive client at the Drive stand-in on this machine: a shadow of the HTTP transport
 * factory that the app's DriveHelper uses. With no stand-in running, connections fail as they do
 * offline. Registered in robolectric.properties.
 */
package com.mirero.webtomht.host;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(AndroidHttp.class)
public class ShadowAndroidHttp {

    @Implementation
    protected static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport.Builder().setConnectionFactory(url -> {
            DriveServer server = DriveServer.running();
            if (server == null) {
                throw new ConnectException("No Drive server can be reached");
            }
            return (HttpURLConnection) new URL(url.toString().replace("https://www.googleapis.com", server.url())).openConnection();
        }).build();
    }
}
