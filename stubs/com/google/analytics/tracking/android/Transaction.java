/*
 * Stand-in for Google Analytics v3's Transaction: a plain value with its items, built the way the
 * app builds it, for the Tracker stand-in to record.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
	private final String transactionId;
	private final long totalCostInMicros;
	private String affiliation;
	private long totalTaxInMicros;
	private long shippingCostInMicros;
	private String currencyCode;
	private final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder builder) {
		transactionId = builder.transactionId;
		totalCostInMicros = builder.totalCostInMicros;
		affiliation = builder.affiliation;
		totalTaxInMicros = builder.totalTaxInMicros;
		shippingCostInMicros = builder.shippingCostInMicros;
		currencyCode = builder.currencyCode;
	}

	public String getTransactionId() {
		return transactionId;
	}




	public List<Item> getItems() {
		return items;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public static final class Builder {
		private final String transactionId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;
		private String currencyCode;

		public Builder(String transactionId, long totalCostInMicros) {
			this.transactionId = transactionId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static final class Item {
		private final String sku;
		private final String name;
		private final long priceInMicros;
		private final long quantity;
		private String productCategory;

		private Item(Builder builder) {
			sku = builder.sku;
			name = builder.name;
			priceInMicros = builder.priceInMicros;
			quantity = builder.quantity;
			productCategory = builder.productCategory;
		}






		public static final class Builder {
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String productCategory;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String productCategory) {
				this.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
