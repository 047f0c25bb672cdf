package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the wave loading view library, which no registry serves: a plain view with only the
 * members that UpdateActivity calls. It draws one solid square, light grey, filled blue from the
 * bottom up to its progress value; it does not animate.
 */
public class WaveLoadingView extends View {

    public enum ShapeType {
        SQUARE
    }

    private final Paint paint = new Paint();
    private int progressValue;
    private float borderWidth;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setCenterTitleColor(int color) {
    }

    public void setBottomTitleSize(float size) {
    }

    public void setAmplitudeRatio(int amplitudeRatio) {
    }

    public void setTopTitleStrokeWidth(float strokeWidth) {
    }

    public void setAnimDuration(long duration) {
    }

    public void startAnimation() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float right = getWidth() - borderWidth;
        float bottom = getHeight() - borderWidth;
        paint.setColor(Color.rgb(224, 224, 224));
        canvas.drawRect(borderWidth, borderWidth, right, bottom, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        canvas.drawRect(borderWidth, bottom - (bottom - borderWidth) * progressValue / 100f, right, bottom, paint);
    }
}
