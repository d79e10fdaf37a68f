/*
 * Draws one circle in the view's center that grows from initialRadius toward maxRadius while
 * fading out. start creates the circle and triggers a draw. onDraw repaints every 10 ms until the
 * circle expires, then clears it and calls stop, which runs the stop callback. Circle reads
 * duration, radii and interpolator live, so setters take effect on the next frame.
 */
package com.velnedor.hiLearningMobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class WaveCircleView extends View {

    private long duration = 2000;
    private float initialRadius;
    private float maxRadius;
    private Circle circle;
    private Interpolator interpolator = new LinearInterpolator();
    private Paint paint;
    private boolean isRunning;
    private Runnable stopCallback;

    public WaveCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setStyle(Paint.Style.FILL);
    }

    public WaveCircleView(Context context) {
        this(context, null);
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setOnStopCallback(Runnable stopCallback) {
        this.stopCallback = stopCallback;
    }

    /**
     * isRunning blocks a second circle while one is animating, and stop clears it so start works
     * again.
     */
    public void start() {
        if (!isRunning) {
            isRunning = true;
            newCircle();
        }
    }

    public void stop() {
        isRunning = false;
        if (stopCallback != null)
            stopCallback.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any draw without a live circle, including one before start, ends in stop and so runs the
        // callback.
        if (circle == null || (System.currentTimeMillis() - circle.startTime) >= duration || circle.getAlpha() <= 0) {
            circle = null;
        }

        if (circle != null) {
            paint.setAlpha(circle.getAlpha());
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, circle.getCurrentRadius(), paint);
        }
        if (circle != null)
            postInvalidateDelayed(10);
        else {
            stop();
        }
    }

    public void setInitialRadius(float radius) {
        this.initialRadius = radius;
    }

    public void setDuration(long millis) {
        this.duration = millis;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    private void newCircle() {
        circle = new Circle();
        invalidate();
    }

    private class Circle {
        private long startTime = System.currentTimeMillis();

        int getAlpha() {
            // Alpha fades five times faster than the radius grows. With the linear interpolator
            // and 2000 ms, at 200 ms alpha is 255 * 0.5 = 127 and the radius has covered 10%. At
            // 400 ms alpha reaches 0 and onDraw drops the circle.
            float percent = ((System.currentTimeMillis() - startTime)*5*1f) / duration;
            return (int) (255 * (1 - interpolator.getInterpolation(percent)));
        }

        float getCurrentRadius() {
            float percent = ((System.currentTimeMillis() - startTime)*1f) / duration;
            return initialRadius + interpolator.getInterpolation(percent) * (maxRadius - initialRadius);
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        // A null argument falls back to linear, so getAlpha and getCurrentRadius always have an
        // interpolator.
        if (this.interpolator == null) {
            this.interpolator = new LinearInterpolator();
        }
    }

}
