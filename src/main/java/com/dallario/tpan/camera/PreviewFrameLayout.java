package com.dallario.tpan.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 预览框: 按照片的宽高比缩放自己, 子View(预览)填满它.
 */
public class PreviewFrameLayout extends FrameLayout {
	private double mAspectRatio = 4.0 / 3.0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ratio = 宽 / 高, 例如 4:3 的照片为 1.333.
	 */
	public void setAspectRatio(double ratio) {
		if (ratio <= 0.0)
			throw new IllegalArgumentException();

		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);

		// 在给定的区域内取最大的、宽高比为mAspectRatio的矩形
		if (width > 0 && height > 0) {
			if (width > height * mAspectRatio) {
				width = (int)(height * mAspectRatio + .5);
			} else {
				height = (int)(width / mAspectRatio + .5);
			}
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthSpec, heightSpec);
	}
}
