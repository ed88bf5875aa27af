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
		// The width spec is used as the height spec too, so the height follows the width.
		super.onMeasure(widthSpec, widthSpec);
	}
}
