/*
 * Abstract base for card results: holds two aspect-ratio constants and an optional error string,
 * and leaves emptiness to each subclass.
 */
package com.norrilin.mobilesdk;

public abstract class Card {
	// Aspect ratio
	public static final float DRIVERS_LICENSE_CARD_ASPECT_RATIO = 0.637f;
	public static final float PASSPORT_CARD_ASPECT_RATIO = 0.677f;

	// Error card, if one was populated
	private String _errorCard;

	public abstract boolean isEmpty();

	public String getErrorCard() {
		return _errorCard;
	}

	public void setErrorCard(String errorCard) {
		_errorCard = errorCard;
	}
}
