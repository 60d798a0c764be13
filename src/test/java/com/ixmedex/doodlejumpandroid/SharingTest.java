/*
 * Drives the sharing path by handing messages 56 and 57 to Hub.fromNative and then checking what
 * the activity started or wrote. For 56, installApps registers fake text/plain ACTION_SEND
 * handlers on the activity's package manager. share sends the message and unpacks the resulting
 * chooser into one intent per package, and assertShared checks each intent's action, type, text,
 * subject and stream. For 57, addAssets mounts a zip of generated bitmaps as an extra asset path,
 * and shareImage sends the image message and waits for the background write. Every test calls
 * start first because the helpers read activity, and tearDown resets Hub so no state carries
 * between tests.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages 56 share (chooser, one intent per app) and 57 share image. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Package names used both to install fake share targets and as keys of the map that share
     * returns; MAIL has no constant of its own in AndroidSharingManager, and the tests expect it
     * to get the default text and a subject.
     */
    private static final String TWITTER = "com.twitter.android", FACEBOOK = "com.facebook.katana",
            WHATSAPP = "com.whatsapp", MAIL = "org.example.mail";
    /**
     * Every targeted intent is expected to carry this content URI in EXTRA_STREAM when the share
     * names an image file; it is compared as a string.
     */
    private static final String STREAM = "content://com.dormetix.doodlejump.share/files/score.png";

    /**
     * Set by start, so each test must call start before installApps, share or addAssets.
     */
    private Activity activity;

    @After
    public void tearDown() {
        Hub.reset();
    }

    /** MainActivity as Android starts it. */
    private void start() {
        activity = Hub.startGame(null).get();
    }

    /** Apps on the phone that take shared text. */
    private void installApps(String... packages) {
        for (String pkg : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".ShareActivity";
            info.nonLocalizedLabel = pkg;
            // Every ResolveInfo is registered against the same text/plain ACTION_SEND query, so a
            // lookup for that intent finds all installed packages.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /** Native sends 56; returns the chooser's intents by package. */
    private Map<String, Intent> share(int type, String value, String image) {
        Messages.MsgShareMessageData data = new Messages.MsgShareMessageData();
        data.shareType = type;
        data.value = value;
        data.image = image;
        Hub.fromNative(56, data);
        // The share must have started exactly this one activity, and it has to be an
        // ACTION_CHOOSER wrapper rather than a direct send.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, Intent> byPackage = new HashMap<String, Intent>();
        // The chooser holds one app's intent as EXTRA_INTENT and the rest as
        // EXTRA_INITIAL_INTENTS; both go into one map keyed by target package, so four installed
        // apps give four entries and a repeated package would overwrite its earlier entry.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        byPackage.put(first.getComponent().getPackageName(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            byPackage.put(((Intent) p).getComponent().getPackageName(), (Intent) p);
        return byPackage;
    }

    /**
     * Passing null for text, subject or stream asserts that the extra is absent; the stream Uri is
     * compared through toString so STREAM can stay a plain string.
     */
    private static void assertShared(Intent intent, String type, String text, String subject, String stream) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(subject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        Object uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(stream, uri == null ? null : uri.toString());
    }

    @Test
    public void shareScoreGivesEachAppItsIntent() {
        start();
        installApps(TWITTER, FACEBOOK, WHATSAPP, MAIL);
        Map<String, Intent> intents = share(Messages.MsgShareMessageData.typeScore, "1234567", "score.png");
        assertEquals(4, intents.size());
        assertShared(intents.get(TWITTER), "*/*", String.format(AndroidSharingManager.share_score_twitter, "1,234,567"), null, STREAM);
        assertShared(intents.get(FACEBOOK), "image/*", null, null, STREAM);
        assertShared(intents.get(WHATSAPP), "image/*", null, null, STREAM);
        assertShared(intents.get(MAIL), "image/*", String.format(AndroidSharingManager.share_score_default, "1,234,567"), "Beat my score!", STREAM);
        assertEquals(MAIL + ".ShareActivity", intents.get(MAIL).getComponent().getClassName());
    }

    @Test
    public void levelUpAndOtherTypesWithoutImage() {
        start();
        installApps(TWITTER, FACEBOOK, MAIL);
        // An empty image name must yield no EXTRA_STREAM, and the level-up value 12000 goes into
        // its format string without grouping, unlike the score.
        Map<String, Intent> intents = share(Messages.MsgShareMessageData.typeLevelUp, "12000", "");
        assertShared(intents.get(TWITTER), "*/*", String.format(AndroidSharingManager.share_levelup_twitter, "12000"), null, null);
        assertShared(intents.get(FACEBOOK), "image/*", null, null, null);
        assertShared(intents.get(MAIL), "image/*", String.format(AndroidSharingManager.share_levelup_default, "12000"), "Beat my score!", null);

        // Type 2 is neither typeScore nor typeLevelUp, so no target gets text, yet the per-app
        // MIME types still differ.
        intents = share(2, "5", "");
        assertShared(intents.get(TWITTER), "*/*", null, null, null);
        assertShared(intents.get(MAIL), "image/*", null, null, null);
    }

    @Test
    public void badScoreValueSharesNothing() {
        start();
        installApps(MAIL);
        // shareType keeps its default, and the value is not a plain number, so parsing it fails.
        Messages.MsgShareMessageData data = new Messages.MsgShareMessageData();
        data.value = "12 points";
        data.image = "";
        // The exception propagates out of Hub.fromNative before any chooser is started.
        assertThrows(NumberFormatException.class, () -> Hub.fromNative(56, data));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The doodler image and the font atlas, as the native core would ship them in the assets. */
    private void addAssets() throws Exception {
        // Entries are written under assets/ so that, once the zip is added as an asset path, they
        // open as share/doodler.png and share/font.png.
        File zip = new File(activity.getCacheDir(), "native-assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            Bitmap doodler = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            doodler.eraseColor(Color.GREEN);
            Bitmap font = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            font.eraseColor(Color.WHITE);
            for (Object[] asset : new Object[][] {{"share/doodler.png", doodler}, {"share/font.png", font}}) {
                out.putNextEntry(new ZipEntry("assets/" + asset[0]));
                ((Bitmap) asset[1]).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.closeEntry();
            }
        }
        // addAssetPath is reached by reflection and appends the zip to the activity's
        // AssetManager, so the image task can open both files by their asset paths.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());
    }

    /** Native sends 57; returns the written file once it is complete. */
    private File shareImage(String name) throws Exception {
        Messages.MsgNewHighScoreShareImageData data = new Messages.MsgNewHighScoreShareImageData();
        data.theme_asset_path = "classic";
        data.doodler_asset_path = "share/doodler.png";
        data.font_asset_path = "share/font.png";
        // one character: screen rect 100,300-140,340 from the atlas rect 0,0-32,32
        data.font_chars = new float[] {100, 300, 0, 32, 140, 340, 32, 0};
        // The atlas bitmap from addAssets is 32 by 32, so the atlas rect 0,0 to 32,32 in the
        // comment above covers the whole white font image.
        data.font_color = new int[] {255, 0, 0};
        // Only a file name is given: shareImage resolves it through getFileStreamPath, and its
        // extension, .png or .jpg, decides the encoding the tests check.
        data.generated_file_path = name;
        Hub.fromNative(57, data);
        // AsyncTask's serial executor runs this once the image task is done
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The ten-second bound makes a stuck image task fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Drains pending main-thread work before the file is read back.
        Hub.idle();
        return activity.getFileStreamPath(name);
    }

    /**
     * The doodler and the score are drawn only under NATIVE graphics, which cannot share the test
     * JVM with the other classes (the native library loads once per JVM): checked by eye.
     */
    @Test
    public void shareImageIsWrittenOnTheThemeBackground() throws Exception {
        start();
        addAssets();
        byte[] bytes = Files.readAllBytes(shareImage("score.png").toPath());
        // The first two bytes of the PNG signature are 0x89 and 'P'.
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals('P', bytes[1]);
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The written image is 640 by 400 whatever the 60 by 60 doodler's size, and pixel 5,5 must
        // be the background colour expected for the classic theme.
        assertEquals(640, image.getWidth());
        assertEquals(400, image.getHeight());
        assertEquals(Color.rgb(200, 230, 255), image.getPixel(5, 5));
    }

    @Test
    public void shareImageAsJpeg() throws Exception {
        start();
        addAssets();
        byte[] bytes = Files.readAllBytes(shareImage("score.jpg").toPath());
        // JPEG data starts with 0xFF 0xD8, so the .jpg name alone switched the encoder.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }
}
