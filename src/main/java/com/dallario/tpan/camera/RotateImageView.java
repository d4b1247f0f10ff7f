package com.dallario.tpan.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 跟随手机方向旋转图标的ImageView, 界面本身固定为横屏.
 * setDegree之后图标以ANIMATION_SPEED的速度转到目标角度.
 */
public class RotateImageView extends ImageView {
	private static final int ANIMATION_SPEED = 270; // 度/秒

	private int mCurrentDegree = 0; // [0, 359]
	private int mStartDegree = 0;
	private int mTargetDegree = 0;
	private boolean mClockwise = false;
	private long mAnimationStartTime = 0;
	private long mAnimationEndTime = 0;

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * degree为0/90/180/270; 按最短方向转过去.
	 */
	public void setDegree(int degree) {
		degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
		if (degree == mTargetDegree)
			return;

		mTargetDegree = degree;
		mStartDegree = mCurrentDegree;
		mAnimationStartTime = SystemClock.uptimeMillis();

		int diff = mTargetDegree - mCurrentDegree;
		diff = diff >= 0 ? diff : 360 + diff; // [0, 359]
		diff = diff > 180 ? diff - 360 : diff; // [-180, 180]
		mClockwise = diff >= 0;
		mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
		invalidate();
	}

	/**
	 * 界面不可见时停掉旋转动画, 图标直接停在目标角度.
	 */
	public void recyleView() {
		mCurrentDegree = mTargetDegree;
		mAnimationEndTime = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		Rect bounds = drawable.getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;
		if (w == 0 || h == 0)
			return;

		if (mCurrentDegree != mTargetDegree) {
			long time = SystemClock.uptimeMillis();
			if (time < mAnimationEndTime) {
				int deltaTime = (int)(time - mAnimationStartTime);
				int degree = mStartDegree + ANIMATION_SPEED
						* (mClockwise ? deltaTime : -deltaTime) / 1000;
				degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
				mCurrentDegree = degree;
				invalidate();
			} else {
				mCurrentDegree = mTargetDegree;
			}
		}

		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();

		int saveCount = canvas.getSaveCount();
		canvas.translate(left + width / 2, top + height / 2);
		canvas.rotate(-mCurrentDegree);
		canvas.translate(-w / 2, -h / 2);
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
