/*
 * Loads and plays numbered audio tracks. Tracks whose kind is 0 are read from "n.amr" into Nokia
 * Sound objects, and tracks of kind 1 are read from "n.mid" into MMAPI Players that are realized
 * and prefetched. preload fills both arrays for ids below 7, and playTrack plays only tracks
 * already loaded. Starting a track stops the current one, records it in currentTrack, and opens a
 * lockout of durationsMs during which tracks with canOverride false are refused. Each method
 * returns early unless its sealKey matches Integrity.checks.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    public static boolean soundEnabled = true;
    
    public static boolean paused = false;
    
    /**
     * Indexed by track id: the time in milliseconds after a play request during which tracks that
     * cannot override are refused.
     */
    public static final short[] durationsMs = {20000, 800, 5000, 800, 1000, 5000, 800, 800, 5000, 800};
    public static final boolean[] canOverride = {true, false, true, false, true, true, false, false, true, true};
    
    /**
     * Clock time in milliseconds at which the current lockout ends.
     */
    public static long nextPlayTime = 0;
    
    // 0: sampled sound, 1: MIDI
    public static short[] kinds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
    
    public static final Sound[] sounds = new Sound[7];
    public static final Player[] players = new Player[7];
    
    /**
     * The starting value of -2 makes the array access in stopAll throw, and that exception is
     * swallowed.
     */
    public static int currentTrack = -2;

    /**
     * Reads at most 70000 bytes for track 0 and 10000 for any other track, zero-padded when the
     * file is shorter. The sound is started and stopped once on creation, and any failure leaves
     * the slot null.
     */
    private static void loadSound(final int idx) {
        if (sealKey15 != Integrity.checks[15]) {
            return;
        }
        if (sounds[idx] != null) {
            return;
        }
        DataInputStream dis = Renderer.openResource(idx + ".amr");
        if (dis == null) {
            return;
        }
        try {
            byte[] data = Renderer.readBytes(dis, idx != 0 ? 10000 : 70000);
            sounds[idx] = new Sound(data, 5);
            sounds[idx].play(1);
            sounds[idx].stop();
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void preload() {
        if (sealKey17 != Integrity.checks[17]) {
            return;
        }
        loadSounds();
        loadMidis();
    }

    private static void loadSounds() {
        if (sealKey15 != Integrity.checks[15]) {
            return;
        }
        for (int i = 0; i < sounds.length; i++) {
            if (kinds[i] == 0) {
                loadSound(i);
            }
        }
    }

    private static void loadMidi(int idx) {
        if (sealKey17 != Integrity.checks[17]) {
            return;
        }
        if (players[idx] != null) {
            return;
        }
        DataInputStream dis = Renderer.openResource(idx + ".mid");
        if (dis == null) {
            return;
        }
        try {
            players[idx] = Manager.createPlayer(dis, "audio/midi");
            players[idx].realize();
            players[idx].prefetch();
        } catch (Exception e) {
        }
    }

    private static void loadMidis() {
        if (sealKey15 != Integrity.checks[15]) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (kinds[i] == 1) {
                loadMidi(i);
            }
        }
    }
    
    public final static void play2(int sndId){
        if (sealKey17 != Integrity.checks[17]) {
            return;
        }
        playTrack(sndId);
    }

    /**
     * Negative ids are ignored. A request made before nextPlayTime is dropped unless canOverride
     * allows it, and the lockout is left as it was. Example: track 1 at t=1000 blocks until 1800,
     * so track 3 at 1500 is dropped while track 0 plays.
     */
    private static void playTrack(int trackId) {
        if (sealKey15 != Integrity.checks[15]) {
            return;
        }
        if (trackId < 0) {
            return;
        }
        if (System.currentTimeMillis() - nextPlayTime < 0 && !canOverride[trackId]) {
            return;
        }
        if (isSoundEnabled()) {
            if (sounds[trackId] != null || players[trackId] != null) {
                stopAll();
                if (players[trackId] != null) {
                    try {
                        // Rewinding makes a replayed MIDI start from its beginning.
                        players[trackId].setMediaTime(0);
                    } catch (Exception e) {
                    }
                    try {
                        players[trackId].start();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        sounds[trackId].play(1);
                        sounds[trackId].stop();
                        sounds[trackId].play(1);
                    } catch (Exception e) {
                    }
                }
                currentTrack = trackId;
            }
        }

        // The lockout restarts even when sound is off or the track is not loaded.
        nextPlayTime = durationsMs[trackId] + System.currentTimeMillis();
    }
    
    /**
     * Stops whichever of the Sound or Player exists for currentTrack and ignores the exceptions
     * from a missing object or a negative index. After any track has played, it drops players[0],
     * so track 0's MIDI stays unplayable until loadMidi runs again.
     */
    public final static void stopAll() {
        if (sealKey15 != Integrity.checks[15]) {
            return;
        }
        try {
            sounds[currentTrack].stop();
        } catch (Exception e) {
        }
        try {
            players[currentTrack].stop();
        } catch (Exception e) {
        }
        if (currentTrack >= 0 && players[0] != null) {
            players[0] = null;
        }
    }
    
    public synchronized static boolean isSoundEnabled() {
        if (sealKey17 != Integrity.checks[17]) {
            return false;
        }
        return soundEnabled;
    }
    
    public final static void setSoundEnabled(boolean s) {
        if (sealKey17 != Integrity.checks[17]) {
            return;
        }
        // Stops the current audio before the new flag takes effect.
        stopAll();
        soundEnabled = s;
    }
    public final static void setPaused(boolean p) {
        if (sealKey16 != Integrity.checks[16]) {
            return;
        }
        paused = p;
    }
    public static int sealKey14 = 24965;
    public static int sealKey15 = 14957;
    public static int sealKey16 = 4549;
    public static int sealKey17 = 57204;
}
