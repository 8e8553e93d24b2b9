/*
 * Integer codes for three card kinds, numbered 0 to 2.
 */
package com.norrilin.mobilesdk;

public class CardType {

	public static final int DRIVERS_LICENSE = 0;
	public static final int MEDICAL_INSURANCE = 1;
	public static final int PASSPORT = 2;
}
