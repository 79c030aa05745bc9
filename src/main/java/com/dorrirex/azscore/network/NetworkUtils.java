package com.dorrirex.azscore.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for the scores API: building request URLs, fetching a response body as text, and
 * checking whether the device has a connected network.
 */
public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * The API server's address (scheme, host and port), e.g. http://127.0.0.1:8080. When it is
     * set, every request goes there with the path and query the code names.
     */
    public static final String API_ADDRESS = "azscore.api";

    private NetworkUtils() {
    }

    /**
     * Returns the URL, moved to the API address setting when one is given, or null when the text
     * is not a valid URL.
     */
    public static URL createUrl(String stringUrl) {
        try {
            URL url = new URL(stringUrl);
            String apiAddress = System.getProperty(API_ADDRESS);
            return apiAddress == null ? url : new URL(apiAddress + url.getFile());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Problem building the URL " + stringUrl, e);
            return null;
        }
    }

    /**
     * Does an HTTP GET and returns the body as text; a missing URL, a failed connection or any
     * status other than 200 throws IOException.
     */
    public static String fetchText(URL url) throws IOException {
        if (url == null) {
            throw new IOException("No URL");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * True when the ConnectivityManager's active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
