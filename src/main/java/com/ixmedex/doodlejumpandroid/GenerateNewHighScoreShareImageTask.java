/*
 * Builds a share image on a background thread and saves it to the app's private files.
 * processImage decodes a themed drawable as a mutable bitmap and, when the decoder gives an
 * immutable one, copies it through convertToMutable. It then draws a rotated sprite from assets
 * and a run of glyphs cut from a font bitmap and tinted one colour. Finally it compresses the
 * result as JPEG or PNG, chosen from the output name. All drawing inputs come from the imageData
 * message passed to the constructor, and nothing is returned to the caller besides the written
 * file.
 */
package com.ixmedex.doodlejumpandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class GenerateNewHighScoreShareImageTask extends AsyncTask<Void, Void, Void> {

    Messages.MsgNewHighScoreShareImageData imageData;
    private Context mContext;
    static final String TAG = "DoodleJump";

    public GenerateNewHighScoreShareImageTask(Context context, Messages.MsgNewHighScoreShareImageData imageData)
    {
        this.imageData = imageData;

        mContext = context;
    }

    /**
     * Copies the pixels out through a memory-mapped temp file in the cache directory, recycles the
     * input, and builds a new bitmap of the same size and config from them. Callers must drop the
     * input bitmap afterwards. Any exception yields null, and the finally block removes the temp
     * file on every path.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Bitmap convertToMutable(Context context, Bitmap imgIn) {
        int width = imgIn.getWidth(), height = imgIn.getHeight();
        Bitmap.Config type = imgIn.getConfig();
        File cacheDir = context.getCacheDir();
        File file = null;

        try {
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
            file.deleteOnExit();

            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping holds exactly one copy of the pixel data: for example, 640 px wide
            // ARGB_8888 is 2560 bytes per row, and 400 rows make a 1,024,000-byte map.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            imgIn.recycle();
            Bitmap result = Bitmap.createBitmap(width, height, type);
            // The buffer position is rewound because copyPixelsToBuffer advanced it to the end;
            // without this the read-back would start past the data.
            map.position(0);
            result.copyPixelsFromBuffer(map);
            channel.close();
            randomAccessFile.close();
            file.delete();

            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (file!=null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded, and closes the stream on every
     * path.
     */
    public Bitmap loadBitmapFromAssets(Context context, String s) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(s);
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
        }
        finally {
            if(stream!=null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    private void processImage() {
        FileOutputStream copyStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Asking for a mutable bitmap lets the Canvas draw on it directly; the check below
            // covers the case where the result is still immutable.
            options.inMutable = true;
            options.inDither = false;
            // The drawable name is built as the theme path plus "_popup_score" and is looked up by
            // name at run time.
            int id = mContext.getResources().getIdentifier(imageData.theme_asset_path + "_popup_score", "drawable", mContext.getPackageName());
            Bitmap mBitmap = BitmapFactory.decodeResource(mContext.getResources(), id, options);

            if (!mBitmap.isMutable())
                mBitmap = convertToMutable(mContext, mBitmap);

            Canvas canvas = new Canvas(mBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // An empty doodler path skips the sprite entirely.
            if (imageData.doodler_asset_path.length() > 0)
            {
                Bitmap doodlerBitmap = loadBitmapFromAssets(mContext, imageData.doodler_asset_path);

                // The canvas is turned 17 degrees about the image centre, the sprite is drawn
                // centred on (506, 159) in that rotated frame, and then the rotation is undone so
                // the glyphs are not affected by it.
                canvas.rotate((float) 17.0, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                canvas.drawBitmap(doodlerBitmap, 506 - doodlerBitmap.getWidth() / 2, 159.0f - doodlerBitmap.getHeight() / 2.0f, paint);
                canvas.rotate((float) -17.0, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            }

            // Each glyph takes 8 floats, so a length that is not a multiple of 8 skips all text;
            // an empty array passes the check but draws nothing.
            if (imageData.font_chars.length % 8 == 0)
            {
                canvas.rotate(imageData.font_rotation, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                Bitmap fontBitmap = loadBitmapFromAssets(mContext, imageData.font_asset_path);
                // SRC_IN keeps each glyph's alpha but replaces its colour with font_color, so one
                // font bitmap can be tinted to any colour.
                paint.setColorFilter(new PorterDuffColorFilter(android.graphics.Color.rgb(imageData.font_color[0], imageData.font_color[1], imageData.font_color[2]), PorterDuff.Mode.SRC_IN));

                int chars = imageData.font_chars.length / 8;
                for(int i = 0; i < chars; ++i)
                {

                    // Source rectangle is left [2], top [7], right [6], bottom [3] of the glyph's
                    // 8 values; glyph 1, for example, reads indices 10, 15, 14 and 11.
                    Rect src = new Rect((int)imageData.font_chars[i * 8 + 2], (int)imageData.font_chars[i * 8 + 7],
                            (int)imageData.font_chars[i * 8 + 6], (int)imageData.font_chars[i * 8 + 3]);

                    // Destination rectangle is left [0], top [1], right [4], bottom [5]; for glyph
                    // 1 those are indices 8, 9, 12 and 13.
                    Rect dest = new Rect((int)imageData.font_chars[i * 8 + 0], (int)imageData.font_chars[i * 8 + 1],
                            (int)imageData.font_chars[i * 8 + 4], (int)imageData.font_chars[i * 8 + 5]);

                    canvas.drawBitmap(fontBitmap, src, dest, paint);
                }
            }

            try {
                copyStream = mContext.openFileOutput(imageData.generated_file_path, Context.MODE_PRIVATE);
                // The format is picked by substring, so a name with neither extension gets no
                // compressed data written into the opened file.
                if (imageData.generated_file_path.contains(".jpg") || imageData.generated_file_path.contains(".jpeg")) {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, copyStream);
                }
                else if (imageData.generated_file_path.contains(".png")) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, copyStream);
                }
                mBitmap.recycle();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                if (copyStream != null)
                {
                    try {
                        copyStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        processImage();
        return null;
    }
}
