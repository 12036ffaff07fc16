/*
 * Stand-in for Google Analytics v3's Tracker: records each hit it is handed, as a list of
 * field maps ("hitType" and the hit's fields), and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}


	/** The hits handed to this tracker so far, oldest first. */
	public synchronized List<Map<String, Object>> getHits() {
		return new ArrayList<Map<String, Object>>(hits);
	}

	private synchronized void record(String hitType, Object... fields) {
		Map<String, Object> hit = new HashMap<String, Object>();
		hit.put("hitType", hitType);
		for (int i = 0; i + 1 < fields.length; i += 2)
			hit.put((String) fields[i], fields[i + 1]);
		hits.add(hit);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		record("event", "category", category, "action", action, "label", label, "value", value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		record("timing", "category", category, "interval", intervalInMilliseconds, "name", name,
				"label", label);
	}

	public void sendView(String appScreen) {
		record("appview", "screen", appScreen);
	}

	public void sendTransaction(Transaction transaction) {
		record("transaction", "transaction", transaction);
	}
}
