package com.nornevik.weppli;

import java.util.Locale;

/**
 * One language of an Accept-Language header, with its quality value.
 */
public class WebLocale {
	private Locale locale = null;
	private float quality = 1.0f;

	public WebLocale(Locale locale, float quality) {
		this.locale = locale;
		this.quality = quality;
	}

	public Locale getLocale() {
		return locale;
	}
	public float getQuality() {
		return quality;
	}
}
