/*
 * Fetches a leaderboard over HTTP on a new thread and posts the parsed result back on the UI
 * thread as a Msg_Highscores notification. execute must be called first, since it stores the
 * activity and request id that onPostExecute uses. doInBackground starts the thread, the thread
 * reads the body and calls onPostExecute, and parse converts the pipe-separated body into the
 * name, score and theme arrays. Status is 1 only when the response is HTTP 200 and parse succeeds.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHighscoresTask {
    public static final int LeaderboardId_Daily = 1;
    public static final int LeaderboardId_Weekly = 2;
    public static final int LeaderboardId_AllTime = 3;

    private Activity activity = null;
    private int requestId;

    /**
     * Needs both the "|datastart|" and "|dataend|" markers. After splitting on "|", the first two
     * and the last pieces are skipped. For "|datastart|a`10|b`20`3|dataend|", split gives five
     * pieces (the trailing empty one is dropped), so two slots are made: "a" with 10, and "b" with
     * 20 and theme 3.
     */
    private boolean parse(String rawData, Messages.MsgHighscoresData data)
    {
        if (rawData.isEmpty())
            return false;

        boolean dataStart = rawData.indexOf("|datastart|") > -1;
        boolean dataEnd = rawData.indexOf("|dataend|") > -1;
        if (!dataStart || !dataEnd)
            return false;

        String [] entries = rawData.split("\\|");
        if (entries == null) {
            return false;
        }

        int total = entries.length;
        if (total <= 3)
            return false;

        data.names = new String[total - 3];
        data.scores = new int[total - 3];
        data.themes = new int[total - 3];

        for (int i = 2; i < entries.length - 1; ++i) {
            String zero = entries[i];

            String [] split = zero.split("`");
            // A two-field entry leaves its theme at 0. An entry with another field count keeps a
            // null name and 0s. A number that fails to parse resets the slot to "" and 0.
            if (split.length == 2) {
                try {
                    data.names[i - 2] = split[0];
                    data.scores[i - 2] = Integer.parseInt(split[1]);
                } catch (Exception e) {
                    data.names[i - 2] = "";
                    data.scores[i - 2] = 0;
                }
            } else if (split.length == 3) {
                try {
                    data.names[i - 2] = split[0];
                    data.scores[i - 2] = Integer.parseInt(split[1]);
                    data.themes[i - 2] = Integer.parseInt(split[2]);
                } catch (Exception e) {
                    data.names[i - 2] = "";
                    data.scores[i - 2] = 0;
                    data.themes[i - 2] = 0;
                }
            }
        }

        return true;
    }

    /**
     * Lines are joined without their line breaks, so the pipe-separated payload is returned as a
     * single string.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(
                new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    private void doInBackground(final int leaderboard_id)
    {
        try {
            if (leaderboard_id == LeaderboardId_Daily)
            {
                String.valueOf(LeaderboardId_Daily);
            }
            else if (leaderboard_id == LeaderboardId_Weekly)
            {
                String.valueOf(LeaderboardId_Weekly);
            }
            else if (leaderboard_id == LeaderboardId_AllTime)
            {
                String.valueOf(LeaderboardId_AllTime);
            }
            else
            {
                // An unknown id is only logged; the request below is still sent with it.
                Log.e("GetHighscoresTask.doInBackground", "Invalid leader board id passed: " + String.valueOf(leaderboard_id));
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url;
                    try {
                        url = new URL("http://scores.example/webservices/phone/leaderboardth.cfm?l=" + String.valueOf(leaderboard_id));

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        try {

                            urlConnection.setRequestMethod("GET");
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);

                            int responseCode = urlConnection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                InputStream in = urlConnection.getInputStream();
                                String s = readStream(in);
                                onPostExecute(responseCode, s);
                            } else {
                                onPostExecute(responseCode, null);
                            }
                        } finally {
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A network or I/O failure is reported as HTTP_BAD_REQUEST, which
                        // onPostExecute turns into status 0.
                        onPostExecute(HttpURLConnection.HTTP_BAD_REQUEST, null);
                    }
                }
            }).start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void execute(Activity activity, int requestId, int leaderboard_id) {
        this.activity = activity;
        this.requestId = requestId;
        doInBackground(leaderboard_id);
    }

    /**
     * Called from the network thread; the work is posted to the activity's UI thread, so the
     * notification is sent from there. requestId is read when that runnable runs, which lets the
     * receiver match the reply to its request.
     */
    public void onPostExecute(final int responseCode, final String output)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Messages.MsgHighscoresData data = new Messages.MsgHighscoresData();

                boolean success = false;

                if (responseCode == HttpURLConnection.HTTP_OK)
                    success = true;

                if (success)
                {
                    success = parse(output, data);
                }

                data.requestId = requestId;
                data.status = success ? 1 : 0;

                NotificationCenter.sendMessage(Messages.Msg_Highscores, data, 0, 0);
            }
        });
    }
}
