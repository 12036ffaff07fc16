/*
 * Plays sounds named in text commands, using one MediaPlayer subclass instance per player id.
 * parseCMD reads space-separated commands that set a base URL, register tracks in Names, adjust
 * per-player volume setups, and start, loop or stop players held in the static MediaPlayerList.
 * Start hands the player to a new thread, where run resets it and, through getUrl, points it at a
 * bundled raw resource or at Path plus the file name. It then prepares and starts playback. Volume
 * is the track's percentage times a per-player factor from volSetup, and in loop mode onCompletion
 * moves to the next track and calls Start again.
 */
package com.garvinor.free.chat.cr;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.widget.SeekBar;

import com.garvinor.free.chat.R;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class MediaPlayerExt extends MediaPlayer implements Runnable, OnCompletionListener {
    /**
     * Index into mNameList of the track now playing; setTrackName resets it to 0 and onCompletion
     * advances it modulo the list size.
     */
    private int mCur = 0;
    public boolean mLoop = false;
    /**
     * Set by pauseMusic only when the player was playing, so resumeMusic restarts just those
     * players; cleared after each resume.
     */
    public boolean bNeedResume = false;
    /**
     * Track names from the last play or loop command, split from the comma-separated list given to
     * setTrackName.
     */
    private Vector<String> mNameList = new Vector<String> (1);

    public static String Path;
    /**
     * Track registry keyed by track name; each value is the 'add' command minus its first word,
     * e.g. 'beep beep.mp3 60', which GetFileName and GetVolume split again.
     */
    public static Hashtable<String, String> Names = new Hashtable<String, String>(5);
    /**
     * Per-player volume setups keyed by playerPrefix, filled by the add_track command and saved
     * through CUserDataStorage.
     */
    public static Hashtable<String, CVolumeSetup> volSetup = new Hashtable<String, CVolumeSetup>(5);

    /**
     * Players by id, created on demand by getPlayer and walked by the stop, pause, resume and
     * volume helpers.
     */
    public static HashMap<String, MediaPlayerExt> MediaPlayerList = new HashMap<String, MediaPlayerExt>(3);
    /**
     * File names listed here are played from bundled raw resources instead of being fetched from
     * Path.
     */
    public static HashMap<String, Integer> localSound     = new HashMap<String, Integer>();
    public String PlayerId;
    /**
     * Last volume applied to both channels, already multiplied by the per-player factor.
     */
    public float vol;

    /**
     * Volume percentage for every player whose id appears in playerPrefix, which
     * getVolumeForPlayer reads as a comma-separated list.
     */
    public static class CVolumeSetup {
        public String playerPrefix;
        public int vol = 100;
        public String text;
        public SeekBar bar;
        public int newVol = 100;
    }

    static {
        localSound.put("pm1.mp3", R.raw.pm1);
        localSound.put("msg.mp3", R.raw.msg);
    }

    /**
     * Dispatches on the first word of a space-separated command; a command with too few words for
     * its keyword does nothing.
     */
    public static void parseCMD(String cmd) {
        String[] parts = CPort.split(cmd, " ");
        if (parts.length > 0) {
            if (parts[0].equals("url")) {
                if (parts.length > 1) {
                    setPath(parts[1]);
                }
            }
            else if (parts[0].equals("add")) {
                if (parts.length > 2) {
                    // Stores everything after the first space, so the value keeps the track name
                    // as word 0, the file name as word 1 and an optional volume as word 2.
                    Names.put(parts[1], cmd.substring(cmd.indexOf(" ") + 1));
                }
            }
            else if (parts[0].equals("play")) {
                if (parts.length > 2) {
                    String player_id = parts[1];
                    MediaPlayerExt player = MediaPlayerExt.getPlayer(player_id);
                    player.mLoop = false;
                    // parts[2] may hold several comma-separated tracks; play starts the first and
                    // ends after it, while loop cycles through them in turn.
                    player.setTrackName(parts[2]);
                    player.Start();
                }
            }
            else if (parts[0].equals("loop")) {
                if (parts.length > 2) {
                    String player_id = parts[1];
                    MediaPlayerExt player = MediaPlayerExt.getPlayer(player_id);
                    player.mLoop = true;
                    player.setTrackName(parts[2]);
                    player.Start();
                }
            }
            else if (parts[0].equals("stoploop")) {
                if (parts.length > 1) {
                    String player_id = parts[1];
                    MediaPlayerExt player = MediaPlayerExt.getPlayer(player_id);
                    player.mLoop = false;
                }
            }
            else if (parts[0].equals("stop")) {
                if (parts.length > 1) {
                    // Uses a direct map lookup rather than getPlayer, so an unknown id creates no
                    // player; stopMusic ignores the resulting null.
                    MediaPlayerExt player = MediaPlayerExt.MediaPlayerList.get(parts[1]);
                    MediaPlayerExt.stopMusic(player);
                }
                else {
                    MediaPlayerExt.stopAllMusic();
                }
            }
            else if (parts[0].equals("add_track")) {
                if (parts.length > 2) {
                    // An existing entry keeps its vol and only gets new text; a new entry starts
                    // at 100 percent. Either way the whole table is saved afterwards.
                    if (MediaPlayerExt.volSetup.get(parts[1]) != null) {
                        MediaPlayerExt.volSetup.get(parts[1]).text = parts[2];
                    }
                    else {
                        CVolumeSetup vol = new CVolumeSetup();
                        vol.playerPrefix = parts[1];
                        vol.text = parts[2];
                        vol.vol = 100;
                        MediaPlayerExt.volSetup.put(parts[1], vol);
                    }

                    CUserDataStorage.SaveVolSetup();
                }
            }
            else if (parts[0].equals("transfer")) {
            }
        }
    }

    public static void setPath(String s) {
        Path = s;
        if (!Path.startsWith("http://") && !Path.startsWith("https://"))
            Path = "http://" + Path;
    }

    /**
     * Returns word 1 of the registered entry, e.g. 'beep.mp3' for 'beep beep.mp3 60', or null for
     * an unknown name.
     */
    public static String GetFileName(String name)
    {
        String s = Names.get(name);
        if (s != null)
            return CPort.split(s, " ")[1];
        else return null;
    }

    /**
     * Returns the percentage in word 2 of the entry, or 80 when the name is unknown or has no
     * volume; a non-numeric word makes parseInt throw.
     */
    public static int GetVolume(String name)
    {
        String s = Names.get(name);
        if (s != null) {
            String parts[] = CPort.split(s, " ");
            if (parts.length > 2)
                return Integer.parseInt(parts[2]);
        }
        return 80;
    }

    /**
     * Returns the registered instance for the id, or creates, tags and registers a new one the
     * first time the id is seen.
     */
    public static MediaPlayerExt getPlayer(String player_id) {
        MediaPlayerExt player = MediaPlayerList.get(player_id);
        if (player == null) {
            player = new MediaPlayerExt();
            player.PlayerId = player_id;
            MediaPlayerList.put(player_id, player);
        }
        return player;
    }

    public static void startPlayMusic(String url) {
    }

    public static void stopAllMusic() {
        if (MediaPlayerList.size() > 0) {
            for (MediaPlayerExt mp : MediaPlayerList.values())
                stopMusic(mp);
        }
    }

    public static void pauseAllMusic() {
        if (MediaPlayerList.size() > 0) {
            for (MediaPlayerExt mp : MediaPlayerList.values())
                pauseMusic(mp);
        }
    }

    public static void resumeAllMusic() {
        if (MediaPlayerList.size() > 0) {
            for (MediaPlayerExt mp : MediaPlayerList.values())
                resumeMusic(mp);
        }
    }

    public static void updateAllMusicVolume() {
        if (MediaPlayerList.size() > 0) {
            for (MediaPlayerExt mp : MediaPlayerList.values())
                mp.setVolume();
        }
    }

    public static void stopMusic(MediaPlayerExt player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exceptions from a player in a state that cannot pause are printed and swallowed, so
     * pauseAllMusic still reaches the remaining players.
     */
    public static void pauseMusic(MediaPlayerExt player) {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    player.bNeedResume = true;
                }
                else player.bNeedResume = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void resumeMusic(MediaPlayerExt player) {
        if (player != null) {
            try {
                if (player.bNeedResume)
                    player.start();
                player.bNeedResume = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preparing blocks, so it runs on a new thread; run is synchronized, so overlapping Starts on
     * one player run one after another.
     */
    public void Start() {
        new Thread(this).start();
    }

    /**
     * Returns a label used in the error log and also sets the data source for the current track,
     * so it must run after reset. Bundled files are opened as raw resource descriptors and
     * labelled 'local name'; other files are streamed from Path plus the file name.
     */
    public String getUrl() {
        String s;
        String filename = GetFileName(mNameList.elementAt(mCur));
        if (localSound.get(filename) != null) {
            int resid = localSound.get(filename);
            try {
                AssetFileDescriptor afd = MainActivity.Instance.getResources().openRawResourceFd(resid);
                if (afd == null) return null;

                setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            s = "local " + filename;
        }
        else {
            s = Path + filename;
            try {
                if (isPlaying()) stop();
                setDataSource(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Turns the current track's percentage into a fraction, e.g. 60 becomes 0.6, and hands it to
     * setVolume(float), which applies the player factor.
     */
    public void setVolume() {
        if (mNameList.size() > 0 && mCur < mNameList.size()) {
            int vol = GetVolume(mNameList.elementAt(mCur));
            setVolume(vol / 100.f);
        }
    }

    /**
     * Stop and reset bring the player back to the idle state, where a new data source is accepted.
     * Each step catches its own errors so the next step still runs.
     */
    @Override
    public synchronized void run() {

        try {
            if (isPlaying())
                stop();
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean needstop = false;
        String myUrl = "";
        try {
            myUrl = getUrl();
            setVolume();
            // Native looping stays off because loop mode is handled in onCompletion, which has to
            // move on to the next track.
            setLooping(false);
            setOnCompletionListener(MediaPlayerExt.this);
            prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Player", "url=" + myUrl);
            needstop = true;
        }

        // After a failed prepare the url has been logged and the player is stopped; start is still
        // tried, and its exception is printed.
        if (needstop)
            try {
                stop();
            } catch (Exception e) {
            }

        try {
            start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In loop mode steps to the next track, wrapping around (with three tracks index 2 goes to 0),
     * then restarts; otherwise playback just ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mLoop) {
            if (mNameList.size() > 0)
                mCur = (mCur + 1) % mNameList.size();
            Start();
        }
    }

    /**
     * Values outside 0..1 fall back to 1, then the player factor is applied, e.g. 0.6 with a setup
     * at 50 gives 0.3 on both channels.
     */
    public void setVolume(float volume) {
        if (volume < 0 || volume > 1)
            volume = 1f;

        vol = volume * getVolumeForPlayer(PlayerId);
        setVolume(vol, vol);
    }

    /**
     * Wraps both sides in commas so ids match whole list items, e.g. prefix 'a,b' matches 'b' but
     * not 'ab'. The first match in Hashtable enumeration order wins, and no match gives 1.
     */
    public float getVolumeForPlayer(String player_id) {
        Enumeration<CVolumeSetup> setups = volSetup.elements();
        while (setups.hasMoreElements()) {
            CVolumeSetup vol = setups.nextElement();
            String s = "," + vol.playerPrefix + ",";
            if (s.indexOf("," + player_id + ",") >= 0)
                return vol.vol / 100.f;
        }
        return 1;
    }

    /**
     * Replaces the whole list and restarts at index 0.
     */
    public void setTrackName(String name) {
        mNameList.removeAllElements();
        String names[] = CPort.split(name, ",");
        for (int i = 0; i < names.length; i++) {
            mNameList.add(names[i]);
        }
        mCur = 0;
    }
}
