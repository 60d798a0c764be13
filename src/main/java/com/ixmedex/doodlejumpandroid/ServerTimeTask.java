/*
 * Fetches the current time from a fixed HTTP server on a background thread by reading the
 * response's Date header, then posts the result as message 59 through NotificationCenter.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerTimeTask extends AsyncTask<Void, Void, Messages.MsgServerTimeResponseData> {
    @Override
    protected Messages.MsgServerTimeResponseData doInBackground(Void... params) {
        Messages.MsgServerTimeResponseData data = new Messages.MsgServerTimeResponseData();
        // Status stays 0 unless an OK response carries a usable Date header, so 0 marks failure.
        data.status = 0;
        data.serverTime = 0;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://clock-server.example/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                long date = urlConnection.getHeaderFieldDate("Date", 0);
                // The header date is in milliseconds and defaults to 0 when absent, so 5000 ms
                // becomes 5 seconds.
                data.serverTime = date / 1000;
                data.status = data.serverTime > 0 ? 1 : 0;
            }
        } catch (Exception e) {
            // on failure the response keeps status 0
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }

    @Override
    protected void onPostExecute(Messages.MsgServerTimeResponseData data) {
        // Runs on the UI thread after doInBackground, delivering even failed results.
        NotificationCenter.sendMessage(59, data, 0, 0);
    }
}
