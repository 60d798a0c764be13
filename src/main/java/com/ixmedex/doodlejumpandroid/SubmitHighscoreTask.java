/*
 * Runs one GET on a background thread through AsyncTask, using only the first URL passed to
 * execute. The response code, or -1 on any error, is logged on the main thread. Nothing is read
 * from the response body.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a high score to the score server: requests the URL it is given, the score being in its
 * query.
 */
public class SubmitHighscoreTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... urls) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                urlConnection.setRequestMethod("GET");
                // A connection that is not made within 10 seconds throws and ends on the -1 path.
                urlConnection.setConnectTimeout(10000);
                return urlConnection.getResponseCode();
            } finally {
                // Disconnects both after the code is read and after a failure.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e("SubmitHighscoreTask", "Failed to submit highscore: " + e);
            // Any failure, such as a bad URL, no network or a timeout, becomes -1, and
            // onPostExecute logs that value as the response.
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        Log.i("SubmitHighscoreTask", "Highscore submitted, response " + responseCode);
    }
}
