/*
 * Decides when to ask the user to rate the app and records the answer. onAuth reads the stored
 * status and run count from CUserDataStorage and, on this object's first call only, posts
 * MSG_SHOW_RATE_APP to MainActivity's handler after a delay. The Select methods store the user's
 * choice and save it through CGame.m_UserDataStorage when that object exists. SelectRemindLater
 * also schedules the message again, and Disable stops later onAuth calls from scheduling it.
 */
package com.garvinor.free.chat.cr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CRateApp {

	public static final int MSG_SHOW_RATE_APP = 10987;

	// delays in seconds
	public static final int TIME_BEFORE_SHOW_DIALOG = 210;
	/**
	 * Converted to milliseconds before posting, so 300 becomes a 300000 ms delay.
	 */
	public static final int TIME_BEFORE_SHOW_DIALOG_ON_FIRST_RUN = 300;
	public static final int TIME_BEFORE_REPEAT_SHOW_DIALOG = 600;

	public final static String STATUS_NEVER = "never";
	public final static String STATUS_LATER = "later";
	public final static String STATUS_SHOW = "show";

	public final static int RUN_BEFORE_SHOW_DIALOG = 2;
	public final static int MAX_COUNT_SHOW_DIALOG = 0;

	public static boolean enable = true;

	public static void Disable() {
		enable = false;
	}

	boolean firstAuth = true;

	public void onAuth() {
		String status = CUserDataStorage.RateAppStatus;
		int runCount = CUserDataStorage.RateAppRunCount;

		// firstAuth is cleared after every call, whatever the outcome, so only the first
		// authentication can schedule the dialog.
		if (status != null && firstAuth && enable) {
			if (!status.equals(STATUS_NEVER) && !status.equals(STATUS_SHOW)) {
				// Only an empty or "later" status schedules the dialog; any other stored value
				// does not.
				if (status.equals("") || status.equals(STATUS_LATER)) {

					// A run count of 2 or more waits 210000 ms, while a count of 0 or 1 waits
					// 300000 ms.
					if (runCount > 1)
						MainActivity.Instance.returnHandler().sendEmptyMessageDelayed(MSG_SHOW_RATE_APP, TIME_BEFORE_SHOW_DIALOG * 1000L);
					else
						MainActivity.Instance.returnHandler().sendEmptyMessageDelayed(MSG_SHOW_RATE_APP, TIME_BEFORE_SHOW_DIALOG_ON_FIRST_RUN * 1000L);

				}

			}
		}
		firstAuth = false;
	}

	public void SelectGoToMarket(Context context) {
		// The status is saved before the store is opened, so a failed launch still counts as
		// shown.
		CUserDataStorage.RateAppStatus = STATUS_SHOW;
		if (CGame.m_UserDataStorage != null)
			CGame.m_UserDataStorage.Save();

		// If no activity handles the market URI, the exception is swallowed and the method simply
		// returns.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	public void SelectNever() {
		CUserDataStorage.RateAppStatus = STATUS_NEVER;
		if (CGame.m_UserDataStorage != null)
			CGame.m_UserDataStorage.Save();

	}

	public void SelectRemindLater() {

		CUserDataStorage.RateAppStatus = STATUS_LATER;
		if (CGame.m_UserDataStorage != null)
			CGame.m_UserDataStorage.Save();

		// This ignores enable and firstAuth and reposts after 600000 ms.
		MainActivity.Instance.returnHandler().sendEmptyMessageDelayed(MSG_SHOW_RATE_APP, TIME_BEFORE_REPEAT_SHOW_DIALOG * 1000L);

	}

}
