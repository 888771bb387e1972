/*
 * execute(url) runs doInBackground on a worker thread, which opens the connection, writes the body
 * as UTF-8 and reads the status code. onPostExecute then hands that code to the callback on the
 * main thread. The body and callback are fixed at construction; only the URL comes through
 * execute.
 */
package info.telvavo.opensignalsmobile.utils.http;

import android.os.AsyncTask;

import info.telvavo.opensignalsmobile.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the URL given to execute, off the main thread.
 */
public class HTTPPostClient extends AsyncTask<String, Void, Integer> {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Receives the HTTP response code, or -1 when the request could not be made.
     */
    public interface OnPostFinished {
        void onPostFinished(int responseCode);
    }

    private final String body;
    private final OnPostFinished onPostFinished;

    public HTTPPostClient(String body, OnPostFinished onPostFinished) {
        this.body = body;
        this.onPostFinished = onPostFinished;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. A malformed URL throws MalformedURLException, an
            // IOException, so it ends as -1.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Must be set to write a request body.
            connection.setDoOutput(true);
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // HTTP error statuses such as 404 or 500 come back as codes here, not as exceptions.
            return connection.getResponseCode();
        } catch (IOException e) {
            Logger.e(TAG, "POST to " + urls[0] + " failed: " + e.getMessage());
            return -1;
        } finally {
            // Runs on success and failure alike. The connection is still null when opening failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // The callback is optional; without one the code is dropped.
        if (onPostFinished != null)
            onPostFinished.onPostFinished(responseCode);
    }
}
