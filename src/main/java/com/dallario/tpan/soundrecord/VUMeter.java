/*
 * Draws a needle-style level meter. Each redraw reads the attached Recorder's state and peak
 * amplitude, turns them into a needle angle between 50 and 130 degrees, and paints the hand bitmap
 * rotated about a pivot with the circle bitmap on top. While the recorder is recording, onDraw
 * schedules its own next redraw, so the needle animates with no outside calls; in other states it
 * redraws only when invalidated, as setRecorder does. mCurrentAngle carries the needle position
 * between frames so the needle can jump up at once and fall back slowly.
 */
package com.dallario.tpan.soundrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dallario.tpan.R;

public class VUMeter extends View {
    static final float PIVOT_Y_OFFSET = 10.0f;	//PIVOT的Y軸位置
    static final float PIVOT_RADIUS = 3.5f;		//PIVOT的半徑
    
    /**
     * Degrees the needle may fall per frame; at 30 ms frames, a drop from 130 to 50 takes 80 / 2.5
     * = 32 frames, about 0.96 s.
     */
    static final float DROPOFF_STEP = 2.5f;	//在此處調整回復原狀的速度，值愈高愈快速回復
    /**
     * Threshold in degrees, not raw amplitude: with the 80-degree range, peaks at or below about
     * 3277 of 32768 leave the needle at its minimum.
     */
    static final float MIN_IGNORE_SOUND = 8.0f;	//調整最小能觸動指針的音源
    
    final float MIN_ANGLE = 50f;	//最小角度
    final float MAX_ANGLE = 130f;	//最大角度
    final float ANGLE_REGION = (MAX_ANGLE - MIN_ANGLE);

    Paint mPaint;
    Paint mShadow;
    Matrix mMatrix;
    Bitmap mHandBitmap;
    Bitmap mCircleBitmap;
    /**
     * Needle angle kept between frames; it starts at 0 and is raised to at least 50 on the first
     * draw, whatever the recorder state.
     */
    float mCurrentAngle;

    Recorder mRecorder;

    public VUMeter(Context context) {
        super(context);
        init(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        mPaint = new Paint();
        mPaint.setColor(0xFFFF0000);
        mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadow.setColor(Color.argb(60, 0, 0, 0));
        mRecorder = null;
        mCurrentAngle = 0;
        mMatrix = new Matrix();
        mHandBitmap = ((BitmapDrawable)context.getResources()
                .getDrawable(R.drawable.sr_middle_hand)).getBitmap();
        mCircleBitmap = ((BitmapDrawable)context.getResources()
                .getDrawable(R.drawable.sr_middle_circle)).getBitmap();
    }

    public void setRecorder(Recorder recorder) {
        mRecorder = recorder;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(
                0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        float angle = MIN_ANGLE;	//最小角度
        
        // state 0: 閒置, 指針直接回到最小角度
        if (mRecorder != null && mRecorder.state() == Recorder.IDLE_STATE) {
            mCurrentAngle = MIN_ANGLE;
        } else {
            // state 1: 錄音中
            if (mRecorder != null && mRecorder.state() == Recorder.RECORDING_STATE) {
                // Example: a peak of 16384 gives 80 * 0.5 = 40 degrees, which is above the
                // threshold, so the target becomes 90 and the needle stands upright.
                float deltaAngle = ANGLE_REGION * mRecorder.getMaxAmplitude() / 32768.0f;	//音源正規化為0~32768後換算的角度
                
                //只有在大於最小觸動指針的音源時才作動
                if (deltaAngle > MIN_IGNORE_SOUND)
                    angle += deltaAngle;
            }

            // Rises jump straight to the target, while falls are limited to DROPOFF_STEP per
            // frame; from 100 toward 50, the next value is 97.5.
            if (angle > mCurrentAngle) {
                mCurrentAngle = angle;
            } else {
                mCurrentAngle = Math.max(angle, mCurrentAngle - DROPOFF_STEP);
            }
            mCurrentAngle = Math.min(MAX_ANGLE, mCurrentAngle);	//最大角度
        }

        float w = getWidth();
        float handHeight = mHandBitmap.getHeight();
        float handWidth = mHandBitmap.getWidth();
        float cd = mCircleBitmap.getWidth();
        float px = w / 2;
        // The pivot lies five sixths down the hand bitmap, shifted by the same offset used to
        // place the hand, so rotation turns the hand about a fixed point inside it.
        float py = 5.0f * handHeight / 6.0f + PIVOT_Y_OFFSET;

        // draw needle
        mMatrix.reset();
        mMatrix.postTranslate(px - handWidth / 2 - PIVOT_RADIUS,
                PIVOT_Y_OFFSET);
        // Converts to a rotation from vertical: 90 draws the hand as in the bitmap, 50 tilts it 40
        // degrees counterclockwise and 130 tilts it 40 degrees clockwise.
        int r = (int)(mCurrentAngle - 90);
        mMatrix.postRotate(r, px, py);
        canvas.drawBitmap(mHandBitmap, mMatrix, mPaint);

        // draw pivot circle
        mMatrix.reset();
        mMatrix.postTranslate(px - cd / 2, py - cd / 2);
        canvas.drawBitmap(mCircleBitmap, mMatrix, mPaint);

        // if recording, voice is inputing and needle is moving so we should invalidate the view.
        if (mRecorder != null && mRecorder.state() == Recorder.RECORDING_STATE)
            postInvalidateDelayed(ANIMATION_INTERVAL);
    }

    /**
     * Delay in milliseconds between self-scheduled redraws while recording.
     */
    static final long ANIMATION_INTERVAL = 30; /* ms */
}
