/*
 * Stand-in for Google Play billing, written from MainActivity's calls; not Google's library. It
 * answers UNPAID: no purchase is ever made and nothing is charged (charge always refuses; only a
 * subclass among the tests may answer otherwise). Answers come at once, on the caller's thread.
 */
package com.garvinor.free.chat.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBilling {
	public static final int OK = 0;
	public static final int UNPAID = 1;

	public static class Product {
		public final String id;
		public final double price;

		Product(String id, double price) {
			this.id = id;
			this.price = price;
		}
	}

	public static class Purchase {
		public final String orderId, productId, token;

		Purchase(String orderId, String productId, String token) {
			this.orderId = orderId;
			this.productId = productId;
			this.token = token;
		}
	}

	public interface Listener {
		/** The asked products the store sells, with their prices. */
		void onProducts(List<Product> products);

		/** OK with the purchase, or UNPAID with none. */
		void onPurchase(int result, Purchase purchase);
	}

	private static final Map<String, Double> prices = new HashMap<String, Double>();
	/** Tokens of completed purchases not consumed yet. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	/** Tokens consumed, oldest first. */
	public static final List<String> consumed = new ArrayList<String>();
	private static int orders = 0;

	public final Listener listener;

	public PlayBilling(Listener listener) {
		this.listener = listener;
	}

	/** The store's answer to a charge: always unpaid. */
	protected boolean charge(String productId) {
		return false;
	}

	/** The store sells the product at this price. */
	public static synchronized void setPrice(String productId, double price) {
		prices.put(productId, price);
	}

	public void queryProducts(String[] productIds) {
		List<Product> list = new ArrayList<Product>();
		synchronized (PlayBilling.class) {
			for (String id : productIds)
				if (prices.containsKey(id))
					list.add(new Product(id, prices.get(id)));
		}
		listener.onProducts(list);
	}

	public void purchase(String productId) {
		Purchase p = null;
		synchronized (PlayBilling.class) {
			if (prices.containsKey(productId) && charge(productId)) {
				orders++;
				p = new Purchase("order." + orders, productId, "token." + orders);
				owned.put(p.token, p);
			}
		}
		listener.onPurchase(p == null ? UNPAID : OK, p);
	}

	/** True when the token was a completed purchase not consumed yet. */
	public boolean consume(String token) {
		synchronized (PlayBilling.class) {
			if (owned.remove(token) == null)
				return false;
			consumed.add(token);
			return true;
		}
	}
}
