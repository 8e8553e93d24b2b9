package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: four corner brackets around a centred card frame whose short
 * side is the given ratio of its long side, laid along the view's long side, as large as fits.
 */
public class ViewBracketsView extends View {
	/**
	 * Five percent of each side is kept clear, so a 1000 pixel wide view leaves 900 pixels for the
	 * frame.
	 */
	private static final float MARGIN = 0.05f;
	private final float ratio;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewBracketsView(Context context, AttributeSet attrs, float ratio) {
		super(context, attrs);
		this.ratio = ratio;
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8f);
	}

	/**
	 * The card frame in this view's coordinates for a view of the given size.
	 */
	private RectF getFrame(int width, int height) {
		float availableWidth = width * (1 - 2 * MARGIN);
		float availableHeight = height * (1 - 2 * MARGIN);
		float frameWidth;
		float frameHeight;
		// The frame's long side runs along the view's long side. At 1000 by 2000 with ratio 0.63,
		// the height is min(1800, 900 / 0.63 = 1428.6) and the width is 900.
		if (height >= width) {
			frameHeight = Math.min(availableHeight, availableWidth / ratio);
			frameWidth = frameHeight * ratio;
		} else {
			frameWidth = Math.min(availableWidth, availableHeight / ratio);
			frameHeight = frameWidth * ratio;
		}
		float left = (width - frameWidth) / 2;
		float top = (height - frameHeight) / 2;
		return new RectF(left, top, left + frameWidth, top + frameHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF frame = getFrame(getWidth(), getHeight());
		// Each bracket arm is a sixth of the frame's short side, so the arms never meet along
		// either edge.
		float arm = Math.min(frame.width(), frame.height()) / 6;
		canvas.drawLine(frame.left, frame.top, frame.left + arm, frame.top, paint);
		canvas.drawLine(frame.left, frame.top, frame.left, frame.top + arm, paint);
		canvas.drawLine(frame.right, frame.top, frame.right - arm, frame.top, paint);
		canvas.drawLine(frame.right, frame.top, frame.right, frame.top + arm, paint);
		canvas.drawLine(frame.left, frame.bottom, frame.left + arm, frame.bottom, paint);
		canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - arm, paint);
		canvas.drawLine(frame.right, frame.bottom, frame.right - arm, frame.bottom, paint);
		canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - arm, paint);
	}
}
