// Stand-in for HoloGraphLibrary's PieGraph (library HoloGraph, which is not served here):
// draws its slices as a ring, clockwise from the top, and reports which slice was tapped.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieGraph extends View {

    public interface OnSliceClickedListener {
        void onClick(int index);
    }

    private ArrayList<PieSlice> slices = new ArrayList<>();
    private int thickness = 50;
    private OnSliceClickedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        postInvalidate();
    }

    public void removeSlices() {
        slices = new ArrayList<>();
        postInvalidate();
    }

    public void setSlices(ArrayList<PieSlice> slices) {
        this.slices = slices;
        postInvalidate();
    }

    public void setOnSliceClickedListener(OnSliceClickedListener listener) {
        this.listener = listener;
    }

    private float total() {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        return total;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = total();
        if (total <= 0) {
            return;
        }
        float stroke = Math.min(thickness, radius());
        float middle = radius() - stroke / 2;
        oval.set(getWidth() / 2f - middle, getHeight() / 2f - middle, getWidth() / 2f + middle, getHeight() / 2f + middle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        float start = 270;
        for (PieSlice slice : slices) {
            float sweep = slice.getValue() / total * 360;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }

    /**
     * A tapped slice is never drawn in a selected colour here, unlike the library, which
     * highlights it while touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            double distance = Math.hypot(dx, dy);
            float total = total();
            if (total > 0 && distance <= radius() && distance >= radius() - thickness) {
                // angle clockwise from the top, where the first slice starts
                double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 450) % 360;
                float end = 0;
                for (int i = 0; i < slices.size(); i++) {
                    end += slices.get(i).getValue() / total * 360;
                    if (angle < end) {
                        listener.onClick(i);
                        break;
                    }
                }
            }
        }
        return true;
    }
}
