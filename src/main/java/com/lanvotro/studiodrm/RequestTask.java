/*
 * Performs a blocking HTTP GET on a stored URL and returns the whole body as one string, or throws
 * IOException when the status is not 200.
 */
package com.lanvotro.studiodrm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class to make an HTTP call to a DRM manifest
 *
 */
public class RequestTask {

    private URL requestURL;

    /**
     * Leaves requestURL null, and there is no setter, so fetchManifest needs an instance made with
     * the URL constructor.
     */
    public RequestTask() {
    }

    public RequestTask(final URL requestURL) {
        this.requestURL = requestURL;
    }

    public String fetchManifest() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Provided Stream URL does not have a valid HTTP response code");
            }

            StringBuilder builder = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                // readLine strips line breaks, so lines are joined with no separator; bytes are
                // decoded with the platform default charset.
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
            }

            return builder.toString();
        } finally {
            conn.disconnect();
        }
    }
}
