/*
 * Keeps two maps keyed by the game's sound identifier: sounds holds the SoundPool sample id
 * returned by load, and streams holds the stream id of the latest play. Every message returns 0
 * and unknown codes fall through to default, so this manager can receive the same messages as
 * LSAudioManager; identifiers it never loaded find nothing in its maps. SoundPool.load returns
 * before decoding is done, so a play sent straight after a load may not sound.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/**
 * Plays the short sounds (codes 6-15): sounds loaded without isLooping are read from the assets by
 * name into a SoundPool. Identifiers it did not load are left to LSAudioManager.
 */
public class AudioTrackManager implements MessageHandler {
    private static final String TAG = "AudioTrackManager";
    private final Context context;
    private final SoundPool soundPool;
    private final HashMap<Long, Integer> sounds = new HashMap<Long, Integer>();
    private final HashMap<Long, Integer> streams = new HashMap<Long, Integer>();

    public AudioTrackManager(Context context) {
        this.context = context;
        // Every play uses priority 1, and no more than 16 streams exist at once in this pool.
        this.soundPool = new SoundPool.Builder().setMaxStreams(16)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
    }

    @Override
    public int handleMessage(int message, Object data, int dataSize) {
        switch (message) {
            case Messages.Msg_Load_Sound: {
                Messages.MsgLoadSoundData msgData = (Messages.MsgLoadSoundData) data;
                // Looping sounds belong to LSAudioManager, so each identifier ends up in only one
                // of the two managers.
                if (msgData.isLooping)
                    break;
                try {
                    AssetFileDescriptor fd = context.getAssets().openFd(msgData.filename);
                    sounds.put(msgData.identifier, soundPool.load(fd, 1));
                    fd.close();
                } catch (Exception e) {
                    // A missing or unreadable asset only logs. Later messages for that identifier
                    // find no entry and do nothing.
                    Log.e(TAG, "Failed to load sound: " + msgData.filename);
                }
                break;
            }
            case Messages.Msg_Unload_Sound: {
                long identifier = ((Messages.MsgSoundIdData) data).identifier;
                Integer soundId = sounds.remove(identifier);
                if (soundId != null) {
                    // Stops the stream first so that no stream of the sample is left in streams
                    // once the sample is gone.
                    stop(identifier);
                    soundPool.unload(soundId);
                }
                break;
            }
            case Messages.Msg_Play_Sound: {
                Messages.MsgPlaySoundData msgData = (Messages.MsgPlaySoundData) data;
                Integer soundId = sounds.get(msgData.identifier);
                // Only the newest stream per identifier is kept: playing again overwrites it, so
                // stop, pause and volume messages reach only that stream. loop is passed on as
                // SoundPool's loop count (0 plays once, -1 repeats forever).
                if (soundId != null)
                    streams.put(msgData.identifier, soundPool.play(soundId, msgData.volume, msgData.volume, 1, msgData.loop, 1.0f));
                break;
            }
            case Messages.Msg_Stop_Sound:
                stop(((Messages.MsgSoundIdData) data).identifier);
                break;
            case Messages.Msg_Pause_Sound: {
                Integer stream = streams.get(((Messages.MsgSoundIdData) data).identifier);
                if (stream != null)
                    soundPool.pause(stream);
                break;
            }
            case Messages.Msg_Resume_Sound: {
                Integer stream = streams.get(((Messages.MsgSoundIdData) data).identifier);
                if (stream != null)
                    soundPool.resume(stream);
                break;
            }
            case Messages.Msg_Set_Sound_Volume: {
                Messages.MsgSoundVolumeData msgData = (Messages.MsgSoundVolumeData) data;
                Integer stream = streams.get(msgData.identifier);
                if (stream != null)
                    soundPool.setVolume(stream, msgData.volume, msgData.volume);
                break;
            }
            case Messages.Msg_Pause_All_Sound:
                // autoPause and autoResume act on every active stream of the pool, including
                // streams no longer tracked in streams.
                soundPool.autoPause();
                break;
            case Messages.Msg_Resume_All_Sound:
                soundPool.autoResume();
                break;
            case Messages.Msg_Stop_All_Sound:
                // Stops only the tracked latest streams and then forgets them; the samples stay
                // loaded.
                for (Integer stream : streams.values())
                    soundPool.stop(stream);
                streams.clear();
                break;
            default:
                break;
        }
        return 0;
    }

    private void stop(long identifier) {
        // Once the stream id is removed, a later pause, resume or volume message for this
        // identifier does nothing until the sound is played again.
        Integer stream = streams.remove(identifier);
        if (stream != null)
            soundPool.stop(stream);
    }
}
