/*
 * Fetches an ad configuration over HTTP on an AsyncTask worker thread, splits the marker-wrapped,
 * backtick-separated response into a string list, and posts it to NotificationCenter.
 * buildURIWithQueryString adds the device country to the request. createHttpConnection hands back
 * a body stream only for a 200 response, and doInBackground reads and splits that body.
 * onPostExecute turns the list into an array, or null on any failure, for a
 * Msg_Ads_Config_Received message.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DownloadAdsServerConfigurationTask extends AsyncTask<Void, Void, List<String>> {

    private Context context;

    public DownloadAdsServerConfigurationTask(Context context) {
        this.context = context;
    }

    private String buildURIWithQueryString(String url) {

        // "US" is used only if reading the default locale's country throws; an empty country
        // string from getCountry is passed through unchanged.
        String locale = "US";
        try {
            locale = Locale.getDefault().getCountry();
        } catch(Exception e) {
            // ignore
        }

        // For example, country "DE" yields the base URL followed by "?locale=DE".
        return String.format("%s?locale=%s", url, locale);
    }

    private InputStream createHttpConnection(String urlString) {

        // Stays null for a non-200 status or any exception, so callers must null-check; on success
        // the caller must close the returned stream.
        InputStream result = null;

        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // The 3 second limits bound how long the worker thread can block on a slow or
            // unreachable server.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = httpConnection.getInputStream();
            } else {
                // No stream is returned here, so the connection is released at once.
                httpConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<String> doInBackground(Void... voids) {

        InputStream is = null;
        List<String> result = null;

        try {
            is = createHttpConnection(buildURIWithQueryString("http://news.gamestudio.example/dju-config/default.aspx"));
            if(is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"));
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine drops line terminators, so a multi-line body is joined without
                // separators.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String content = sb.toString();
                // The payload is wrapped in start/end markers and its fields are separated by backticks
                if(content.contains("|djust|") && content.contains("|djuen|")) {
                    content = content.replaceAll("\\|djust\\|", "");
                    content = content.replaceAll("\\|djuen\\|", "");
                    String[] params = content.split("`");
                    result = Arrays.asList(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Drops the Context reference once the background work ends; onPostExecute does not use
        // it.
        context = null;
        return result;
    }

    @Override
    public void onPostExecute(List<String> strings) {

        Messages.MsgServerAdsConfiguration adsConfiguration = new Messages.MsgServerAdsConfiguration();
        if(strings != null) {
            adsConfiguration.params = strings.toArray(new String[0]);
        } else {
            adsConfiguration.params = null;
        }

        // Sent whether or not parsing succeeded, so listeners get a message whenever onPostExecute
        // runs; null params means nothing was parsed.
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Ads_Config_Received, adsConfiguration, 0, 0);
    }
}
