/*
 * A layout that shows a progress bar while an image is fetched by URL in a background task, then
 * puts the bitmap into its image view and hides the bar. Bitmaps are kept in a map shared by every
 * instance and keyed by the URL string, so a URL that has decoded once is not fetched again. Each
 * constructor inflates the children, and callers then call processUrl.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class NetImageView extends ConstraintLayout {

    private Context mContext;
    private boolean sizeAligned = false;
    private ProgressBarView progressBar = null;
    private ImageView imageView = null;

    /**
     * Entries are only ever added here, never removed, so each cached bitmap stays for as long as
     * the class is loaded.
     */
    private static Map<String, Bitmap> bitmapsStorage = new HashMap<String,Bitmap>();

    private void init() {

        // The layout is inflated into this view before the lookups, so both children are found by
        // their ids; mContext must be set first.
        inflate(mContext, LayoutIds.netImageView, this);

        progressBar = (ProgressBarView)findViewById(ViewIds.progressBar);
        imageView = (ImageView)findViewById(ViewIds.imageView);

    }

    public void processUrl(String url) {

        // Each call starts a new task, whose bitmap reaches onPostExecute on the UI thread.
        new DownloadImageTask().execute(url);

    }

    public NetImageView(Context context) {
        super(context);
        mContext = context;

        init();

    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        init();
    }


    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private DownloadImageTask() {
        }

        @Override
        public Bitmap doInBackground(String... urls) {

            String urldisplay = urls[0];
            Bitmap mIcon11 = null;

            // Only urls[0] is used, and a cache hit skips the network.
            if (bitmapsStorage.containsKey(urldisplay)) {
                mIcon11 = bitmapsStorage.get(urldisplay);
            }
            else {
                // On an exception, or data that is no image, nothing is cached and the result stays
                // null, so a later call for the same URL tries again.
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    try {
                        mIcon11 = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (mIcon11 != null)
                        bitmapsStorage.put(urldisplay, mIcon11);
                } catch (Exception e) {
                    Log.e("Error downloading image", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            }

            return mIcon11;
        }

        @Override
        public void onPostExecute(Bitmap result) {

            // A null result from a failed download clears the image, and the bar is hidden in
            // either case.
            if (imageView != null ) {
                imageView.setImageBitmap(result);
            }

            if (progressBar != null) {
                progressBar.setHidden();
            }

        }

    }

}
