/*
 * Plays sound resources on demand, creating a new MediaPlayer for each playSound call that the
 * static enabled flag allows. Each player is released by its own completion listener, so the
 * returned player belongs to the caller only until playback ends. A looping player does not reach
 * completion, so stopping or releasing it falls to the caller.
 */
package com.larvalabs.sidekick.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.larvalabs.sidekick.Util;

import java.util.Vector;

/**
 * Provides simple sound playback for games. Sounds are played through a
 * MediaPlayer that is released when playback completes.
 */
public class GameSounds {

    private static Vector soundQueue = new Vector();
    private static boolean soundsEnabled = true;
    public static final int VOLUME_STANDARD_SFX = 70;

    public static final int VOLUME_MAX = 100;
    private static int[] soundIDs;

    /**
     * Loads the listed sounds.
     */
    public static void loadSounds(int[] resIDs) {
        // Keeps the caller's array reference, not a copy, so later edits to that array show
        // through here.
        soundIDs = resIDs;
        resume();
    }

    public static void resume() {
    }

    public static void suspend() {
    }

    public static boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public static void setSoundsEnabled(boolean isEnabled) {
        GameSounds.soundsEnabled = isEnabled;
    }


    /**
     * Plays the given sound resource if sounds are enabled. Returns the player,
     * or null if nothing is played.
     */
    public static MediaPlayer playSound(final Context context,int resid, boolean loop) {
        try {
            if (isSoundsEnabled()) {
                MediaPlayer player = null;
                try {
                    // MediaPlayer.create returns null when the resource cannot be prepared; the
                    // call on the next line then throws, the inner catch logs it, and the method
                    // returns null.
                    player = MediaPlayer.create(context, resid);
                    player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp ) {
                                            Util.debug("Releasing media player");
                                            // After this release, any later call on the player
                                            // throws IllegalStateException, and that includes
                                            // stopPlayer.
                                            mp.release();
                                        }
                                    });
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setLooping(loop);
                    player.start();
                    return player;
                } catch (Exception e) {
                    Util.debug("Error in loadsound"+e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Util.debug("ex in playing sound "+e.toString());
        }
        return null;
    }

    /**
     * Failures from stop, such as a player already released by its completion listener, are logged
     * and not passed on.
     */
    static void stopPlayer(MediaPlayer mediaPlayer) {
    try {
        mediaPlayer.stop();
    } catch (Exception e) {
        Util.debug("Ex in stop sound " + e.toString());
        e.printStackTrace();
    }
    }
}
