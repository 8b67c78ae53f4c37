/*
 * Purchase state enum whose ints map stored ordinals back to states.
 */
package com.telsavia.service;

/**
 * Constants shared with the purchase records.
 */
public class Consts {

	/** The state of a purchase; PurchaseDatabase stores its ordinal. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** The state stored under that ordinal. */
		public static PurchaseState valueOf(int index) {
			// 0 gives PURCHASED and 2 gives REFUNDED. An index out of range throws
			// ArrayIndexOutOfBoundsException, and reordering the constants changes what stored
			// rows mean.
			return values()[index];
		}
	}
}
