/*
 * Fetches an in-app purchase configuration on a plain background Thread and splits the
 * marker-wrapped, backtick-separated body into a string list. The first two fields become two
 * boolean messages, posted from the activity's UI thread. execute stores the Activity and then
 * starts the worker through doInBackground. The worker calls onPostExecute with the list, or with
 * null on a non-200 status, missing markers or an IOException. onPostExecute then sends
 * Msg_IAP_Config_Received and a second message with id -10002.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DownloadIAPConfigurationTask  {

    /**
     * Set by execute before the worker starts, because onPostExecute dereferences it from the
     * worker thread.
     */
    private Activity activity = null;

    private String buildURIWithQueryString(String url) {

        // Falls back to "US" only when reading the locale's country throws.
        String locale = "US";
        try {
            locale = Locale.getDefault().getCountry();
        } catch(Exception e) {
            // ignore
        }

        return String.format("%s?locale=%s", url, locale);
    }

    private void doInBackground() {

        try {
            // Results reach the UI only through onPostExecute, which switches to the UI thread
            // with runOnUiThread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String url = buildURIWithQueryString("http://news.gamestudio.example/dju-config/iap_v2.aspx");
                        URL obj = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                        try {
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setConnectTimeout(3000);
                            conn.setReadTimeout(3000);

                            // getResponseCode opens the connection implicitly, so the timeouts and
                            // method set above apply to it.
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                onPostExecute(null);
                            } else {

                                InputStream inputStream = conn.getInputStream();
                                String content = readStream(inputStream);

                                List<String> result = null;

                                // The payload is wrapped in start/end markers and its fields are separated by backticks
                                if(content.contains("|djupst|") && content.contains("|djupen|")) {
                                    content = content.replaceAll("\\|djupst\\|", "");
                                    content = content.replaceAll("\\|djupen\\|", "");
                                    String[] params = content.split("`");
                                    result = Arrays.asList(params);
                                }
                                onPostExecute(result);
                            }
                        } finally {
                            // Runs on every path after openConnection succeeds, including an
                            // exception thrown while reading the body.
                            conn.disconnect();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        onPostExecute(null);
                    }
                }
            });

            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String readStream(InputStream is) throws IOException {
        // No charset is given, so the platform default decodes the body; lines are concatenated
        // without separators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The activity must be stored before the worker starts, since the worker may call
     * onPostExecute almost immediately.
     */
    public void execute(Activity activity) {
        this.activity = activity;
        doInBackground();
    }

    public void onPostExecute(final List<String> strings) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Messages.MsgWithBoolean msgWithBooleanShowInAppPurchases = new Messages.MsgWithBoolean();
                try {
                    // A positive first field yields false; zero, a negative number, a missing
                    // field, a null list or a non-numeric value yields true. For example, "1"
                    // gives false, "0" gives true, and "abc" throws NumberFormatException and
                    // gives true.
                    if (strings != null && strings.size() > 0) {
                        int value = Integer.parseInt(strings.get(0));
                        if (value > 0) {
                            msgWithBooleanShowInAppPurchases.value = false;
                        } else {
                            msgWithBooleanShowInAppPurchases.value = true;
                        }
                    } else {
                        msgWithBooleanShowInAppPurchases.value = true;
                    }
                } catch (Exception e) {
                    msgWithBooleanShowInAppPurchases.value = true;
                }
                NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Config_Received, msgWithBooleanShowInAppPurchases, 0, 0);

                Messages.MsgWithBoolean msgWithBooleanShowCoins = new Messages.MsgWithBoolean();
                try {
                    // The second field has the opposite default: only a positive integer yields
                    // true. For example, ["0", "2"] makes both messages true, and a one-element
                    // list makes this one false.
                    if (strings != null && strings.size() > 1) {
                        int value = Integer.parseInt(strings.get(1));
                        if (value > 0) {
                            msgWithBooleanShowCoins.value = true;
                        } else {
                            msgWithBooleanShowCoins.value = false;
                        }
                    } else {
                        msgWithBooleanShowCoins.value = false;
                    }
                } catch (Exception e) {
                    msgWithBooleanShowCoins.value = false;
                }
                // Sent after the first message on every call, with the same fallback handling, so
                // listeners always receive both values.
                NotificationCenter.sendMessageThreadSafe(-10002, msgWithBooleanShowCoins, 0, 0);
            }
        });
    }
}
