/*
 * Builds the share sheet for scores and level-ups, and starts generating a high-score share image,
 * both in response to messages. onShare asks the package manager for every activity that accepts
 * plain-text ACTION_SEND and makes one explicit intent per activity. The text, subject and image
 * of each intent are chosen by the package name, and all of them are shown together in a single
 * chooser. Images are read from the app's private files and offered through a FileProvider URI
 * that is granted to each receiving package. The share templates are format strings filled with
 * the score or the level.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidSharingManager implements MessageHandler
{
    final static String TAG = "DoodleJump";

    public static final String share_images_folder = "/DJU/";

    static final String share_levelup_title = "Beat my score!";
    /**
     * Every %s template takes one argument: score texts get the grouped score string, and level
     * texts get the raw value.
     */
    public static final String share_image_levelup = "I just reached level %s!";

    public static final String share_score_title = "Beat my score!";
    public static final String share_image_score = "I just scored %s.\nCan you beat that?";

    public static final String share_score_facebook = "";
    public static final String share_levelup_facebook = "";

    public static final String share_score_twitter = "I just scored %s on doodle jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU";
    public static final String share_levelup_twitter = "I got to level %s in Doodle Jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU";

    public static final String share_score_default = "I just scored %s on doodle jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU";
    public static final String share_levelup_default = "I reached level %s in Doodle Jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU";

    public static final String share_chooser_title = "\"Share with...\"";

    private Context mContext;

    public AndroidSharingManager(Activity activity)
    {
        mContext = activity;
    }

    /**
     * These three tests match by substring on the package name, so any package that contains one
     * of the words anywhere counts.
     */
    private boolean isFacebook(String url)
    {
        if (url.contains("facebook") == true)
        {
            return true;
        }

        return false;
    }

    private boolean isTwitter(String url)
    {
        boolean isTwitterPost = url.contains("twitter");
        isTwitterPost |= url.contains("com.twidroid");
        isTwitterPost |= url.contains("com.handmark.tweetcaster");
        isTwitterPost |= url.contains("com.thedeck.android");

        return isTwitterPost;
    }

    private boolean isImageOnlyApplication(String url)
    {
        boolean isImageOnly = url.contains("kik");
        isImageOnly |= url.contains("snapchat");
        isImageOnly |= url.contains("whatsapp");

        return isImageOnly;
    }

    /**
     * Null payloads are skipped; other message types are ignored and 0 is returned.
     */
    public int handleMessage(int messageType, Object obj, int value)
    {
        switch (messageType)
        {
            case Messages.Msg_Share_Message:
            {
                Messages.MsgShareMessageData data = (Messages.MsgShareMessageData) obj;

                if (data != null)
                {
                    onShare(data);
                }
            } break;

            case Messages.Msg_Generate_NewHighScoreShareImage:
            {
                Messages.MsgNewHighScoreShareImageData data = (Messages.MsgNewHighScoreShareImageData) obj;

                if (data != null)
                {
                    // The image is made by an AsyncTask, so handleMessage returns before the image
                    // is ready.
                    AsyncTask<Void, Void, Void> task = new GenerateNewHighScoreShareImageTask(mContext, data);
                    System.gc();
                    task.execute();
                }
            } break;
        }

        return 0;
    }

    public void onShare(Messages.MsgShareMessageData data)
    {
        mContext.getResources();
        PackageManager pm = mContext.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Candidates come from a text/plain query even though most intents built below use another
        // type; flags 0 lists every match, including several activities from one package.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        List<LabeledIntent> intentList = new ArrayList<>();

        // data.value must be a decimal integer string, or parseInt throws NumberFormatException
        // and nothing is shared; it is parsed even for level-ups, which use the raw string.
        int scoreValue = Integer.parseInt(data.value);

        // %,d groups digits by the default locale; for example, 1234567 becomes "1,234,567" in an
        // English locale.
        String scoreString = String.format("%,d", scoreValue);

        for (int i = 0; i < resInfo.size(); i++)
        {
            // Repackage each matching activity in a LabeledIntent with its label
            ResolveInfo info = resInfo.get(i);
            String packageName = info.activityInfo.packageName;
            Intent intent = new Intent();
            // An explicit component makes each chooser entry launch exactly this activity.
            intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            intent.setAction(Intent.ACTION_SEND);

            String extraText = "";
            String extraSubject = "";
            File file = null;

            if (isTwitter(packageName))
            {
                // A wildcard type lets a single intent carry both the text and the image.
                intent.setType("*/*");

                if (data.shareType == Messages.MsgShareMessageData.typeScore)
                {
                    extraText = String.format(share_score_twitter, scoreString);
                }
                else if (data.shareType == Messages.MsgShareMessageData.typeLevelUp)
                {
                    extraText = String.format(share_levelup_twitter, data.value);
                }

                // An empty image name means no attachment; data.image must not be null here.
                if (data.image.length() > 0)
                {
                    file = mContext.getFileStreamPath(data.image);
                }
            }
            else if (isFacebook(packageName) || isImageOnlyApplication(packageName))
            {
                // These apps only get the image
                intent.setType("image/*");

                if (data.image.length() > 0)
                {
                    file = mContext.getFileStreamPath(data.image);
                }
            }
            else
            {
                // Other apps get the image type together with the text and the subject.
                intent.setType("image/*");

                if (data.shareType == Messages.MsgShareMessageData.typeScore)
                {
                    extraText = String.format(share_score_default, scoreString);
                    extraSubject = share_score_title;
                }
                else if (data.shareType == Messages.MsgShareMessageData.typeLevelUp)
                {
                    extraText = String.format(share_levelup_default, data.value);
                    extraSubject = share_levelup_title;
                }

                if (data.image.length() > 0)
                {
                    file = mContext.getFileStreamPath(data.image);
                }
            }

            // extraText keeps its initial "" only when no template was applied, as for image-only
            // apps, and then no EXTRA_TEXT is added.
            if (extraText != "")
            {
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
            }

            if (file != null)
            {
                // The authority must match a FileProvider declared by the app, and the file must
                // lie under a path it exposes, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(mContext, "com.dormetix.doodlejump.share", file);

                // The intents carry no grant flags, so each receiving package is given access to
                // the URI directly.
                mContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            if (extraSubject != "")
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
            }

            // The label and icon come from the resolved activity, so the chooser shows each app by
            // its own name.
            intentList.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
        }

        if (intentList.size() > 0)
        {
            // convert intentList to array
            Intent chooser = Intent.createChooser(intentList.remove(0), share_chooser_title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

            startActivityWithLogging(mContext, chooser);
        }
    }

    /**
     * Logs the call and then starts the activity through the context; a null intent is skipped.
     */
    public static void startActivityWithLogging(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        context.startActivity(intent);
    }
}
