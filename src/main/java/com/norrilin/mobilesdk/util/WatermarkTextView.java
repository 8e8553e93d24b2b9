package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.widget.TextView;

/**
 * The watermark's text view of the automatic capture mode.
 */
public class WatermarkTextView extends TextView {
	public WatermarkTextView(Context context) {
		super(context);
	}
}
