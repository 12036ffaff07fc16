package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garvinor.free.chat.cr.CRateApp;
import com.garvinor.free.chat.cr.CUserDataStorage;
import com.garvinor.free.chat.cr.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppRulesTest {
	/** The first auth schedules the dialog by the saved status and the run count; a later auth does not. */
	@Test
	public void firstAuthSchedulesByStatusAndRunCount() {
		// the activity only lends its handler: it is not created, so the app does not start
		MainActivity.Instance = Robolectric.buildActivity(MainActivity.class).get();
		assertEquals(300, secondsToDialog(new CRateApp(), "", 1));
		assertEquals(210, secondsToDialog(new CRateApp(), "", 2));
		assertEquals(210, secondsToDialog(new CRateApp(), CRateApp.STATUS_LATER, 3));
		assertEquals(-1, secondsToDialog(new CRateApp(), CRateApp.STATUS_NEVER, 3));
		assertEquals(-1, secondsToDialog(new CRateApp(), CRateApp.STATUS_SHOW, 3));
		CRateApp app = new CRateApp();
		secondsToDialog(app, "", 3);
		assertEquals(-1, secondsToDialog(app, "", 3));
	}

	/** Seconds until the scheduled MSG_SHOW_RATE_APP after onAuth, or -1 when none is scheduled. */
	private static long secondsToDialog(CRateApp app, String status, int runCount) {
		Handler handler = MainActivity.Instance.returnHandler();
		handler.removeMessages(CRateApp.MSG_SHOW_RATE_APP);
		CUserDataStorage.RateAppStatus = status;
		CUserDataStorage.RateAppRunCount = runCount;
		app.onAuth();
		if (!handler.hasMessages(CRateApp.MSG_SHOW_RATE_APP))
			return -1;
		return (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000;
	}
}
