package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.chat.MenuItem;
import com.garvinor.free.chat.cr.CRateApp;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.cr.MediaPlayerExt;
import com.garvinor.free.chat.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * Start-info SOUND lines and "snd" say commands play tracks from the server's url base or from
	 * raw resources, in volume groups the music settings dialog sets.
	 */
	@Test
	public void sndCommandsPlayTracksAndMusicSettingsSetGroupVolumes() throws Exception {
		// the device "prepares" every source
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		GameServer server = new GameServer();
		// a group with no title is ignored; userRate:false turns the rate-app dialog off
		server.startInfoExtra = "SOUND:add_track fx\nSOUND:add_track fx Effects\nuserRate:false\n";
		MainActivity activity = AppRun.play(server);
		assertEquals("http://" + server.getHost() + "/snd/", MediaPlayerExt.Path);
		assertEquals("Music", MediaPlayerExt.volSetup.get("music").text);
		assertEquals("Effects", MediaPlayerExt.volSetup.get("fx").text);
		assertFalse(activity.returnHandler().hasMessages(CRateApp.MSG_SHOW_RATE_APP));

		server.say("snd add bell bell.mp3 60");
		server.say("snd add msg msg.mp3");
		server.say("snd play fx bell");
		ShadowMediaPlayer fx = started("fx");
		assertEquals(DataSource.toDataSource(MediaPlayerExt.Path + "bell.mp3"), fx.getDataSource());
		assertEquals(0.6f, fx.getLeftVolume(), 0.001f);

		// a loop plays its list in turn: msg from the raw resources, then bell from the server
		server.say("snd loop music msg,bell");
		ShadowMediaPlayer music = started("music");
		assertNotEquals(DataSource.toDataSource(MediaPlayerExt.Path + "msg.mp3"), music.getDataSource());
		// a track added with no volume plays at 80
		assertEquals(0.8f, music.getLeftVolume(), 0.001f);
		music.invokeCompletionListener();
		AppRun.waitFor("next track", () -> DataSource.toDataSource(MediaPlayerExt.Path + "bell.mp3").equals(music.getDataSource()) && music.getState() == State.STARTED);
		server.say("snd stoploop music");
		server.say("snd stop fx");
		AppRun.waitFor("fx stopped", () -> fx.getState() == State.STOPPED);
		assertFalse(MediaPlayerExt.MediaPlayerList.get("music").mLoop);
		server.say("snd stop");
		AppRun.waitFor("music stopped", () -> music.getState() == State.STOPPED);

		// the options menu's music item: OK keeps and applies the slider's value
		shadowOf(activity).clickMenuItem(R.id.music);
		SeekBar[] bars = musicBars();
		slide(bars[1], 50);
		click(R.id.ButtonMusicOk);
		assertEquals(50, MediaPlayerExt.volSetup.get("fx").vol);
		assertEquals(50, prefs().getInt("fx_vol", 0));
		assertEquals(0.3f, fx.getLeftVolume(), 0.001f);

		// the menu row: Cancel leaves the volumes as they are
		ListView menu = (ListView) CGameChat.Instance.getMenuView().findViewById(R.id.menuList);
		for (int i = 0; i < menu.getCount(); i++)
			if ("__sound_settings".equals(((MenuItem) menu.getItemAtPosition(i)).getUrl()))
				menu.performItemClick(null, i, i);
		bars = musicBars();
		assertEquals(50, bars[1].getProgress());
		slide(bars[0], 20);
		click(R.id.ButtonMusicCancel);
		assertEquals(100, MediaPlayerExt.volSetup.get("music").vol);
		assertEquals(100, prefs().getInt("music_vol", 0));

		// a secure url base is kept as it is
		server.say("snd url https://" + server.getHost() + "/snd/");
		AppRun.waitFor("https base", () -> ("https://" + server.getHost() + "/snd/").equals(MediaPlayerExt.Path));
	}

	private static ShadowMediaPlayer started(final String player) throws Exception {
		AppRun.waitFor("player " + player, () -> MediaPlayerExt.MediaPlayerList.get(player) != null
				&& shadowOf(MediaPlayerExt.MediaPlayerList.get(player)).getState() == State.STARTED);
		return shadowOf(MediaPlayerExt.MediaPlayerList.get(player));
	}

	/** The dialog's sliders, in the order of its rows: music, fx. */
	private static SeekBar[] musicBars() throws Exception {
		AppRun.waitFor("music dialog", () -> AppRun.dialog(MainActivity.DIALOG_MUSIC) != null);
		LinearLayout rows = (LinearLayout) AppRun.dialog(MainActivity.DIALOG_MUSIC).getView().findViewById(R.id.LinearLayoutMusicDialog);
		SeekBar[] bars = new SeekBar[2];
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i) instanceof SeekBar) {
				SeekBar bar = (SeekBar) rows.getChildAt(i);
				for (MediaPlayerExt.CVolumeSetup vol : MediaPlayerExt.volSetup.values())
					if (vol.bar == bar)
						bars[vol.playerPrefix.equals("music") ? 0 : 1] = bar;
			}
		return bars;
	}

	private static void slide(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private static void click(int button) {
		AppRun.dialog(MainActivity.DIALOG_MUSIC).getView().findViewById(button).performClick();
	}

	private static SharedPreferences prefs() {
		return MainActivity.Instance.getSharedPreferences("cr_conf_m", MainActivity.MODE_PRIVATE);
	}
}
