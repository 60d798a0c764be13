/*
 * Fetches a promo setting on a plain background thread and posts it to the UI thread as a float
 * message. The response text must contain both |djuprst| and |djupren| markers. After they are
 * removed, the rest is split on backticks, and the first field is parsed as the value. For
 * example, "|djuprst|12.5`x|djupren|" gives 12.5. Any network, format or parse failure still sends
 * a message, with value 0.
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

public class DownloadPromoConfigurationTask {
	private Activity activity = null;	

	private String buildURIWithQueryString (String serviceURI) {
		String locale = "US";
		try {
			locale = Locale.getDefault().getCountry();
		} catch (Exception ex) {			
		}
		
		String result = String.format("%s?locale=%s", serviceURI, locale);
		
		return result;
	}
	
    private void doInBackground() {
    	try {
			// A new thread is started per call, and 3-second connect and read timeouts bound how
			// long it can block.
			new Thread(new Runnable() {
			    public void run() {				    	
			    	try {
						final String serviceURI = "http://news.publisher.example/dju-config/promo_v7.aspx";
						URL url = new URL(buildURIWithQueryString(serviceURI));		
						List<String> result = null;
						
						final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						try {
						  	urlConnection.setRequestMethod("GET");
						  	urlConnection.setRequestProperty("Content-Type", "application/json");
						  	urlConnection.setConnectTimeout(3000);
						  	urlConnection.setReadTimeout(3000);
						  	
						  	if (urlConnection.getResponseCode() == 200) {
						    	final InputStream stream = urlConnection.getInputStream();
						        final String response = readStream(stream);		            
						        
						        if (response.contains("|djuprst|") && response.contains("|djupren|")) {
						        	List<String> parsedResult = Arrays.asList(
						        		response.replaceAll("\\|djuprst\\|", "").replaceAll("\\|djupren\\|", "").split("`")
						        	);
						        	result = parsedResult;
						        }
						    }
						  	
						  	// Called for every completed response, with a null result when the
						  	// status is not 200 or the markers are missing.
						  	onPostExecute(result);
						} finally {
						   urlConnection.disconnect();
						}
			    	} catch (IOException ex) {
			    		ex.printStackTrace();
			    		// An I/O failure still reports, so the listener always receives a message.
			    		onPostExecute(null);
			    	}
			    }
			}).start();			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
 
    private String readStream(final InputStream stream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        
        String line = null;
        
        // readLine strips line breaks, so multi-line responses are joined without separators
        // before the markers are checked.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        
        return builder.toString();
    }
 
    /**
     * Stores the activity before the thread starts, because onPostExecute needs it to reach the UI
     * thread.
     */
    public void execute(final Activity activity) {
    	this.activity = activity;
    	this.doInBackground();
    }
 
    public void onPostExecute(final List<String> result) {
    	activity.runOnUiThread(new Runnable() {
    		public void run() {   			
    			Messages.MsgWithFloat msg = new Messages.MsgWithFloat();
    			msg.value = 0.0f;
		    	
		    	try {
		    		// Only the first field is used; an empty or unparsable field leaves the
		    		// default 0.0.
		    		if ((result != null) && (result.size() >= 1)) {
		    			msg.value = Float.valueOf(result.get(0));
		    		}
				} catch (NumberFormatException nfe) {
					System.out.println("NumberFormatException: " + nfe.getMessage());
				}		    		
		    	
		    	NotificationCenter.sendMessageThreadSafe(Messages.Msg_DJ2Promo_timer, msg, 0, 0);    			    				
    		}
    	});
    }  
}
