/*
 * Sends native's sound codes 6 to 15 into the audio handlers and inspects their private maps by
 * reflection. Load (6) gives a looping sound a MediaPlayer in players. Play (8) of a short sound
 * adds an entry to streams. The other codes pause, resume, stop, set volume and unload. Audio
 * codes go through receiveAudioMessageFromNative and take effect only after Hub.idle.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/** Sounds 6-15 as native sends them, through the two audio handlers MainApplication registers. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @After
    public void tearDown() {
        Hub.reset();
    }

    private static void load(long id, boolean looping, String file) {
        Messages.MsgLoadSoundData load = new Messages.MsgLoadSoundData();
        load.identifier = id;
        load.isLooping = looping;
        load.filename = file;
        Hub.fromNative(6, load);
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<Long, T> owned(String field) throws Exception {
        Field handlers = NotificationCenter.class.getDeclaredField("messageHandlers");
        handlers.setAccessible(true);
        for (Object handler : (Iterable<?>) handlers.get(null)) {
            for (Field f : handler.getClass().getDeclaredFields()) {
                if (f.getName().equals(field)) {
                    f.setAccessible(true);
                    return (Map<Long, T>) f.get(handler);
                }
            }
        }
        throw new AssertionError(field);
    }

    @Test
    public void soundsLoadPlayPauseResumeStopAndUnloadInTheirOwnHandler() throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay, so the shadow players
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        load(1, true, "sounds/silence.wav");
        load(2, false, "sounds/silence.wav");
        load(3, false, "sounds/missing.wav");
        Map<Long, MediaPlayer> players = owned("players");
        Map<Long, Integer> streams = owned("streams");
        // Only the looping sound gets a MediaPlayer, and the missing file loads nothing.
        assertEquals(1, players.size());
        MediaPlayer music = players.get(1L);

        // After the code come the id and the volume; the music plays at 0.5.
        NotificationCenter.receiveAudioMessageFromNative(8, 1, 0.5f, 1);
        NotificationCenter.receiveAudioMessageFromNative(8, 2, 1.0f, 0);
        NotificationCenter.receiveAudioMessageFromNative(8, 3, 1.0f, 0);
        Hub.idle();
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
        // The missing file never became a stream, so only id 2 is recorded.
        assertEquals(1, streams.size());
        assertTrue(streams.containsKey(2L));

        // 15 sets id 1 to 0.25, 12 and 13 with id 0 pause and resume everything, and 10 and 11
        // below pause and resume id 1 alone.
        NotificationCenter.receiveAudioMessageFromNative(15, 1, 0.25f, 0);
        NotificationCenter.receiveAudioMessageFromNative(12, 0, 0, 0);
        Hub.idle();
        assertEquals(0.25f, shadowOf(music).getLeftVolume(), 0);
        assertFalse(music.isPlaying());
        NotificationCenter.receiveAudioMessageFromNative(13, 0, 0, 0);
        Hub.idle();
        assertTrue(music.isPlaying());

        NotificationCenter.receiveAudioMessageFromNative(10, 1, 0, 0);
        Hub.idle();
        assertFalse(music.isPlaying());
        NotificationCenter.receiveAudioMessageFromNative(11, 1, 0, 0);
        Hub.idle();
        assertTrue(music.isPlaying());

        // 9 stops stream 2 and 14 stops everything, which leaves streams empty and the music
        // stopped.
        NotificationCenter.receiveAudioMessageFromNative(9, 2, 0, 0);
        NotificationCenter.receiveAudioMessageFromNative(14, 0, 0, 0);
        Hub.idle();
        assertFalse(music.isPlaying());
        assertTrue(streams.isEmpty());

        // 7 unloads id 1, removing its player and releasing it, as the END state shows.
        NotificationCenter.receiveAudioMessageFromNative(7, 1, 0, 0);
        Hub.idle();
        assertTrue(players.isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }
}
