package com.belmedex.libfilepicker.listgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Specific {@link android.widget.FrameLayout} that is always as high as it is wide.
 */
public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The packed measure specs, mode bits included, are compared, and the larger one is used
		// as the height spec. The width spec is passed through unchanged.
		int side = Math.max(widthSpec, heightSpec);
		super.onMeasure(widthSpec, side);
	}
}
