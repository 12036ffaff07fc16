/*
 * Forwards app lifecycle, error, timing, screen-view and purchase reports to a Google Analytics
 * tracker kept in static fields. While mGaTracker is null, each report method returns without
 * sending anything, so reporting stays off until code elsewhere assigns it. Events are grouped
 * under the categories App, Error and RateApp, and most carry a value of zero.
 */
package com.garvinor.free.chat.cr;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

public class CAnalytics {
	public static GoogleAnalytics mGaInstance;
	/**
	 * Assigned from outside this class; while it is null no report is sent.
	 */
	public static Tracker mGaTracker;
	
	public static long timeStartApp;
	public static long timeFinishApp;
	
	public static void onLoadMainMenu(long time) {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendTiming("Load", time, "show_main_menu", null);
	}
	
	public static void onStart() {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("App", "start_app", "", 0l);
		 
	}
	
	public static void onFinish() {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("App", "finish_app", "", 0l);
		 
	}
		
	public static void checkInternet(boolean res) {
		if (mGaTracker==null)return;

		// The boolean becomes the label text true or false through string concatenation.
		if (true) mGaTracker.sendEvent("App", "internet", ""+res, 0l);
			
	}
	
	public static void onErrorQuery(String query, String ex) {
		if (mGaTracker==null)return;

		// Query and exception text share one label, separated by a CR LF pair.
		if (true) mGaTracker.sendEvent("Error", "query", query+"\r\n"+ex, 0l);			
	}
	
	public static void onErrorQueryRepeat(String query, String ex) {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("Error", "query_repeat", query+"\r\n"+ex, 0l);
		
					
	}
	
	public static void onQuery(String query, long time) {
		// Only slow queries are reported: a time of 1500 is sent, while 1000 or less returns
		// before the tracker is even checked.
		if (time<=1000) return;
		
		if (mGaTracker==null)return;
		if (true) mGaTracker.sendTiming("Load", time, "query", query);
		
					
	}

	public static void onEndLoadFromDB(boolean res) {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("App", "load_from_db", ""+res, 0l);
			
	}

	public static void onEndLoadCache(int size) {
		if (mGaTracker==null)return;

		// The cache size travels in the event value rather than the label, and an int always fits
		// the long.
		if (true) mGaTracker.sendEvent("App", "cache_size", "", (long) size);
			
	}
	
	public static void onShowView(String view_name) {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendView(view_name);
			
	}
	
	public static void onSocketError(String str) {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("Error", "socket", str, 0l);
	}

	public static void onShowRateAppDialog() {
		if (mGaTracker==null)return;

		if (true) mGaTracker.sendEvent("RateApp", "ShowDialog", "", 0l);		
		
	}

	public static void onSelectButtonRateAppDialog(String btn) {
		if (mGaTracker==null)return;

		// The button name is the event action, and the value is 1 rather than the 0 used by the
		// other events.
		if (true) mGaTracker.sendEvent("RateApp", btn, "", 1l);					
	}
	
	public static void onRegister() {
		if (mGaTracker==null)return;
		if (true) mGaTracker.sendEvent("App", "Reg", "", 0l);
	}
	
	public static void onPay(String sum) {
		if (mGaTracker==null)return;
		if (true) mGaTracker.sendEvent("App", "Pay", sum, 0l);
	}	
	
	public static void onDisconnect() {
		if (mGaTracker==null)return;
		if (true) mGaTracker.sendEvent("Error", "socket", "Disconnect", 0l);
	}
	
	
	public static void onKeyPress(String key) {
		if (mGaTracker==null)return;
		if (true) mGaTracker.sendEvent("App", "keypress", key, 0l);		
	}
	
	public static void onPurchaseCompleted(String transferId, String item1, float sum) {
		try {
			// The float sum is scaled to micros, so 2.5 becomes 2500000, though float precision
			// can shift the last digits of other amounts; the same figure is both the total and
			// the price of one item bought once.
			Transaction myTrans = new Transaction.Builder(transferId, (long) (sum*1000000l))
				    .setAffiliation("GooglePlay")
				    .setTotalTaxInMicros(0)
				    .setShippingCostInMicros(0)
				    .setCurrencyCode("USD")
				    .build();
			myTrans.addItem(
					new Transaction.Item.Builder(item1, item1, (long) (sum*1000000l), 1l)
				    .setProductCategory("In-App Purchase")
				    .build());
			// The transaction is built even when no tracker exists, and any exception from
			// building or sending is caught and dropped.
			if (mGaTracker!=null) mGaTracker.sendTransaction(myTrans);
		} catch (Exception ex) {
			
		}
	}
	
	
}
