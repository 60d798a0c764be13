/*
 * Fetches a news XML feed for the current country, pulls out a news id, link and image address,
 * and returns them with the image bytes to the UI through NotificationCenter. The image is cached
 * in the app cache directory, and its address and ETag are kept in shared preferences, so a later
 * run can reuse the file or send a conditional request. doInBackground reads those preferences,
 * downloads and parses the feed, picks the cache or network for the image, writes the preferences
 * back, and builds the result. onPostExecute then posts it from the UI thread.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class DownloadNewsTask extends AsyncTask<Void, Void, Messages.MsgNewsPanelResultData>  {
	private Context context = null;	
	/**
	 * When true, the result carries only the feed fields; the image may still be downloaded into
	 * the cache but is never returned.
	 */
	private boolean metadata_only;
	private boolean isFullGame = false;

	private String lastImageUri = null;
	private String imageETag = null;
	
	/**
	 * Shared by every task in the process; once any preference or cache step fails it stays true,
	 * since no code here resets it, and later tasks skip the cache.
	 */
	static private boolean isCacheDisabled = false;
	private static final String cacheFileName = "news-image.png";
	
	/**
	 * Appends the device country, falling back to "US" if the lookup throws; for example country
	 * "DE" with isFullGame set gives "<uri>?locale=DE&na=1".
	 */
	private String buildURIWithQueryString (String serviceURI) {
		String locale = "US";
		try {
			locale = Locale.getDefault().getCountry();
		} catch (Exception ex) {			
		}
		
		String result;
		
		if (isFullGame) {
			result = String.format("%s?locale=%s&na=1", serviceURI, locale);
		} else {
			result = String.format("%s?locale=%s", serviceURI, locale);
		}
		
		return result;
	}
	 
	/**
	 * Returns the body stream only for HTTP 200; any other status or exception yields null, which
	 * the caller treats as "no news". The caller closes the stream.
	 */
	private InputStream createHttpConnection(final String serviceURI) {
		InputStream result = null;
	  	    
	    try {
	    	HttpURLConnection connection = (HttpURLConnection) (new URL(serviceURI)).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {   
            	result = connection.getInputStream();           
            }
	    } catch (Exception ex) {					
			ex.printStackTrace();
		}
	    	    
	    return result;
	}
	
    @Override
    public Messages.MsgNewsPanelResultData doInBackground(Void... arg0) {
    	XmlPullParser parser = null;
    	String newsLink = "";
    	String imageUri = null;
    	InputStream result = null;
    	// Stays 0 unless the steps below succeed; 1 marks a usable result.
    	short status = 0;
    	int newsId = -1;
    	final String serviceURI = "http://news.publisher.example/webservices/doodlejumpandroidtablet/news/index_hd.aspx";
    	
    	ByteBuffer imageData = null;
    	int imageLength = 0;
    	
    	try {
    		
    		try {
    			// Loads the address and ETag of the image cached last time; if the preferences
    			// cannot be read, caching is turned off for the process.
    			final SharedPreferences preferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    			lastImageUri = preferences.getString("news-image-uri", null);
    			imageETag = preferences.getString("news-image-etag", null);
    		} catch (Exception ex) {
    			isCacheDisabled = true;
    		}
    		
    		result = createHttpConnection(buildURIWithQueryString(serviceURI));
    		
    		if (result != null) {
    			parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(result, null);				
			
			    int eventType = parser.getEventType();
			    
				while (eventType != XmlPullParser.END_DOCUMENT){
			        if (eventType == XmlPullParser.START_TAG) {
			        	// Elements are matched by their id attribute, not their tag name; for
			        	// example an element with id="NewsId" and content="7" sets newsId to 7. A
			        	// non-numeric content makes parseInt throw, and the outer catch then
			        	// returns status 0.
			        	String tag = parser.getAttributeValue(null, "id");
			        	
			        	if (tag != null) {
				           	if (tag.equals("NewsId")) {
				           		newsId = Integer.parseInt(parser.getAttributeValue(null, "content"));
				           	} else if (tag.equals("NewsLink")) {
				           		newsLink = parser.getAttributeValue(null, "href");
				           	} else if (tag.equals("NewsImg")) {
				           		imageUri = parser.getAttributeValue(null, "src");
				           	}
			        	}
			        }
				        	
			        eventType = parser.next();
				}
				
				boolean downloadImage = this.metadata_only ? false : true;
				
				boolean imageCacheAvailable = false;
				boolean imageETagAvailable = false;
				
				File imageFile = null;
				
				if (imageUri != null) {
					if (!isCacheDisabled) {
						imageFile = new File(context.getCacheDir(), cacheFileName);
						// The cached file is only trusted if it exists and was stored for exactly
						// the same image address as the one in the feed.
						imageCacheAvailable = imageFile.exists() && (lastImageUri != null) && lastImageUri.equals(imageUri);
						imageETagAvailable = imageCacheAvailable && (imageETag != null);
						
						// Forces a download in metadata-only mode too when there is no valid cache
						// (to refill it) or when an ETag allows a cheap revalidation.
						if (!imageCacheAvailable || imageETagAvailable) {
							downloadImage = true;
						}
					}
				}
				
				if (downloadImage) {
					// Loads the cached bytes first, so a later 304 Not Modified reply, which skips
					// the 200 branch, still leaves imageData holding the cached image.
					if (imageCacheAvailable && !this.metadata_only) {						
						try {
							imageLength = (int)imageFile.length();
						} catch (Exception ex) {
							imageLength = 0;
							imageCacheAvailable = false;
						}
						
						if (imageLength > 0) {							
							FileInputStream fis = null;
							
							try {
								byte[] buffer = new byte[256];
								int bytesToRead = imageLength;
								imageData = ByteBuffer.allocateDirect(bytesToRead);
								fis = new FileInputStream(imageFile);									
								
								while (bytesToRead > 0) {
									int chunkSize = fis.read(buffer, 0, buffer.length);
									imageData.put(buffer, 0, chunkSize);										
									bytesToRead -= chunkSize;								
								}
							} catch (Exception ex) {
								imageCacheAvailable = false;
								imageData = null;
							} finally {
								if (fis != null) {
									try { fis.close(); } catch (Exception ex) { }
								}
							}
						} else {
							imageCacheAvailable = false;
						}
					}
					
					// Goes to the network when nothing usable is cached, or when a cached copy has
					// an ETag and can be revalidated with If-None-Match.
					if (!imageCacheAvailable || (imageETagAvailable && imageCacheAvailable)) {
						FileOutputStream fileOutput = null;
						HttpURLConnection connection = null;
						InputStream input = null;
						
						try {
							connection = (HttpURLConnection) (new URL(imageUri)).openConnection();
				            connection.setRequestMethod("GET");
				            if (imageCacheAvailable && imageETagAvailable) {
				            	connection.setRequestProperty ("If-None-Match", imageETag);
							}
				            connection.connect();
				            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				                byte[] buffer = new byte[256];
				                
				                int contentLength = connection.getContentLength();
						            
				                input = connection.getInputStream();
				                
				                // The new ETag is kept even if writing the cache file fails below,
				                // and it is saved to preferences at the end of the run.
				                imageETag = connection.getHeaderField("eTag");
				                
				                ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
				                int chunkSize;
				                while ((chunkSize = input.read(buffer, 0, buffer.length)) != -1) {
				                	downloaded.write(buffer, 0, chunkSize);
				                }
				                
				                // getContentLength returns -1 when the server sends no length, so
				                // the check only applies when a length is known.
				                if (contentLength >= 0 && downloaded.size() != contentLength) {
				                	throw new IOException("Incomplete image download");
				                }
				                
				                imageLength = downloaded.size();
				                imageData = ByteBuffer.allocateDirect(imageLength);
				                imageData.put(downloaded.toByteArray());
				                
				                int bytesToRead = imageLength;
				                // Moves the position back to the start so the loop below can copy
				                // the bytes just put into the buffer out to the cache file.
				                imageData.rewind();
				                
				                // A failure while caching keeps the downloaded image but turns the cache off
				                try {
				                	fileOutput = new FileOutputStream(new File(context.getCacheDir(), cacheFileName), false);
				                	
				                	while (bytesToRead > 0) {
				                		int bytesToWrite = bytesToRead > buffer.length ? buffer.length : bytesToRead;
				                		imageData.get(buffer, 0, bytesToWrite);
				                		fileOutput.write(buffer, 0, bytesToWrite);
				                		bytesToRead -= bytesToWrite;
				                	}
				                	
				                	fileOutput.close();
				                	
				                	// The stored address changes only after the file is fully
				                	// written, so the address in preferences always matches a
				                	// complete cache file.
				                	lastImageUri = imageUri;
				                } catch (Exception ex) {
				                	isCacheDisabled = true;
				                	
				                	// Removes any earlier cached file so it cannot later be
				                	// matched against the updated address; imageFile is null when
				                	// caching was already off.
				                	if (imageFile != null) {
				                		try {
				                			imageFile.delete();
				                		} catch (Exception deleteEx) {
				                		}
				                	}
				                }
				            }
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (input != null) {
								input.close();
							}
							
							if (fileOutput != null) {
								fileOutput.close();
							}
						}
					}
				}		    						
				
				// In full mode success requires image bytes. In metadata-only mode success only
				// needs the feed to have been fetched, and the image fields are cleared.
				if (!metadata_only) {
					if ((imageData != null) && (imageLength > 0)) {
						status = 1;
					}	
				} else {
					imageData = null;
					imageLength = 0;
					status = 1;
				}		
    		} 		  		
    		
    		try {
    			// Runs even when the feed could not be fetched, which rewrites the values loaded
    			// at the start.
    			final SharedPreferences.Editor editor = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
    			editor.putString("news-image-uri", lastImageUri);
    			editor.putString("news-image-etag", imageETag);
    			editor.commit();
			} catch (Exception ex) {			
				isCacheDisabled = true;
			}
    	} catch (Exception ex) {
    		ex.printStackTrace();    		
    		imageData = null;
    		imageLength = 0;
    	} finally {
    		if (result != null) {				
				try {
					result.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}				
			}    		    		    		
		}
    	
    	Messages.MsgNewsPanelResultData data = new Messages.MsgNewsPanelResultData();
    	data.news_link = newsLink;
    	data.status = status;
    	data.news_id = newsId;
    	data.image = imageData;
    	data.image_length = imageLength;
    	
    	// Drops the Context reference once the background work is done, so the finished task no
    	// longer keeps it alive.
    	context = null;
    	
    	return data;
    }
 
    public DownloadNewsTask(final Context context, boolean metadataOnly) {
    	this.metadata_only = metadataOnly;
    	this.context = context;
    	// Captured here, before doInBackground runs, because buildURIWithQueryString reads it.
    	this.isFullGame = Util.ifga(context);
    }

    @Override
    public void onPostExecute(final Messages.MsgNewsPanelResultData data) {
    	// Runs on the UI thread after doInBackground and hands the result to whoever listens for
    	// Msg_NewsPanel_Result.
    	NotificationCenter.sendMessage(Messages.Msg_NewsPanel_Result, data, 0, 0);    	
    }   
}
