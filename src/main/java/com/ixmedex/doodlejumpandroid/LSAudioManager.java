/*
 * Holds one prepared MediaPlayer per looping identifier in players until an unload releases it.
 * Pause-all records the players it paused in pausedByAll, so resume-all restarts only those and
 * not players the game had paused itself. Stop means pause and rewind rather than
 * MediaPlayer.stop, so every player stays prepared and can start again. Every message returns 0,
 * and identifiers without a player are ignored.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the long sounds (codes 6-15): sounds loaded with isLooping are read from the assets by name
 * into a MediaPlayer each. Identifiers it did not load are left to AudioTrackManager.
 */
public class LSAudioManager implements MessageHandler {
    private static final String TAG = "LSAudioManager";
    private final Context context;
    private final HashMap<Long, MediaPlayer> players = new HashMap<Long, MediaPlayer>();
    private final ArrayList<MediaPlayer> pausedByAll = new ArrayList<MediaPlayer>();

    public LSAudioManager(Context context) {
        this.context = context;
    }

    @Override
    public int handleMessage(int message, Object data, int dataSize) {
        switch (message) {
            case Messages.Msg_Load_Sound: {
                Messages.MsgLoadSoundData msgData = (Messages.MsgLoadSoundData) data;
                if (!msgData.isLooping)
                    break;
                // Created before the try so the catch can release it when the asset is missing or
                // prepare fails; nothing is stored in that case.
                MediaPlayer player = new MediaPlayer();
                try {
                    AssetFileDescriptor fd = context.getAssets().openFd(msgData.filename);
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                    // Play sets looping again from the message's loop flag.
                    player.setLooping(true);
                    // A synchronous prepare blocks the calling thread until the data is ready, so
                    // later start calls need no callback.
                    player.prepare();
                    players.put(msgData.identifier, player);
                } catch (Exception e) {
                    player.release();
                    Log.e(TAG, "Failed to load sound: " + msgData.filename);
                }
                break;
            }
            case Messages.Msg_Unload_Sound: {
                MediaPlayer player = players.remove(((Messages.MsgSoundIdData) data).identifier);
                if (player != null) {
                    // Also dropped from pausedByAll, otherwise a resume-all would start a player
                    // that has been released.
                    pausedByAll.remove(player);
                    player.release();
                }
                break;
            }
            case Messages.Msg_Play_Sound: {
                Messages.MsgPlaySoundData msgData = (Messages.MsgPlaySoundData) data;
                MediaPlayer player = players.get(msgData.identifier);
                if (player != null) {
                    player.setVolume(msgData.volume, msgData.volume);
                    // Any non-zero loop value loops without end; unlike SoundPool there is no
                    // count.
                    player.setLooping(msgData.loop != 0);
                    // Play always starts over from the beginning, even when the player is already
                    // running.
                    player.seekTo(0);
                    player.start();
                }
                break;
            }
            case Messages.Msg_Stop_Sound: {
                MediaPlayer player = players.get(((Messages.MsgSoundIdData) data).identifier);
                if (player != null)
                    stop(player);
                break;
            }
            case Messages.Msg_Pause_Sound: {
                MediaPlayer player = players.get(((Messages.MsgSoundIdData) data).identifier);
                // The isPlaying check stops a pause from reaching a player that is not playing.
                if (player != null && player.isPlaying())
                    player.pause();
                break;
            }
            case Messages.Msg_Resume_Sound: {
                MediaPlayer player = players.get(((Messages.MsgSoundIdData) data).identifier);
                // Resume also starts a player that was stopped (rewound) or never played, from its
                // current position.
                if (player != null && !player.isPlaying())
                    player.start();
                break;
            }
            case Messages.Msg_Set_Sound_Volume: {
                Messages.MsgSoundVolumeData msgData = (Messages.MsgSoundVolumeData) data;
                MediaPlayer player = players.get(msgData.identifier);
                if (player != null)
                    player.setVolume(msgData.volume, msgData.volume);
                break;
            }
            case Messages.Msg_Pause_All_Sound:
                for (MediaPlayer player : players.values()) {
                    if (player.isPlaying()) {
                        player.pause();
                        // Only players that are actually playing are recorded, so those the game
                        // paused earlier stay paused after resume-all.
                        pausedByAll.add(player);
                    }
                }
                break;
            case Messages.Msg_Resume_All_Sound:
                for (MediaPlayer player : pausedByAll)
                    player.start();
                // Cleared after the restart, so a second resume-all does nothing.
                pausedByAll.clear();
                break;
            case Messages.Msg_Stop_All_Sound:
                for (MediaPlayer player : players.values())
                    stop(player);
                // Stopped players must not be brought back by a later resume-all.
                pausedByAll.clear();
                break;
            default:
                break;
        }
        return 0;
    }

    private void stop(MediaPlayer player) {
        if (player.isPlaying())
            player.pause();
        // Rewinding without MediaPlayer.stop keeps the player prepared, so the next start needs no
        // new prepare.
        player.seekTo(0);
    }
}
