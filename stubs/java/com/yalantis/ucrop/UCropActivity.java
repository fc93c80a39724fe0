// Stand-in for uCrop's UCropActivity (library uCrop, which is not served here in an AndroidX form): the user
// drags the crop frame (or its corners); Crop writes the cropped image, scaled to the maximum size, to the destination.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only the crop frame can be dragged here. The library's rotate, scale and aspect-ratio controls
 * and its pinch and rotate gestures are absent.
 */
public class UCropActivity extends AppCompatActivity {
    private Bitmap source;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        if (source == null) {
            finishWithError(new IOException("The image could not be decoded"));
            return;
        }
        int toolbarColor = intent.getIntExtra(UCrop.EXTRA_TOOL_BAR_COLOR, Color.DKGRAY);
        int widgetColor = intent.getIntExtra(UCrop.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(toolbarColor);
        TextView title = new TextView(this);
        title.setText("Edit Photo");
        title.setTextColor(widgetColor);
        title.setTextSize(20);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setTextColor(widgetColor);
        crop.setOnClickListener(v -> cropAndSave());
        toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        toolbar.addView(crop);
        // The frame is drawn in the active-controls colour. In the library that colour tints the
        // selected controls, and the frame has its own crop-frame colour option.
        cropView = new CropView(this, intent.getIntExtra(UCrop.EXTRA_UCROP_COLOR_CONTROLS_WIDGET_ACTIVE, Color.WHITE));
        root.addView(toolbar);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void finishWithError(Throwable error) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        finish();
    }

    private void cropAndSave() {
        Intent intent = getIntent();
        RectF c = cropView.crop;
        // Cropping, scaling and writing all run on the main thread here, where the library does
        // this work in a background task.
        Bitmap result = Bitmap.createBitmap(source, (int) c.left, (int) c.top, Math.max(1, (int) c.width()), Math.max(1, (int) c.height()));
        int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxX > 0 && maxY > 0 && (result.getWidth() > maxX || result.getHeight() > maxY)) {
            float scale = Math.min((float) maxX / result.getWidth(), (float) maxY / result.getHeight());
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(result.getWidth() * scale)),
                    Math.max(1, Math.round(result.getHeight() * scale)), true);
        }
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // like the library, the destination is a file Uri
        try (OutputStream out = new FileOutputStream(destination.getPath())) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        // The result carries only the output Uri; the library also adds the crop's aspect ratio,
        // width, height and offsets.
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        finish();
    }

    /** Shows the image fitted into the view with the crop frame; the frame is kept in image pixels. */
    private class CropView extends View {
        final RectF crop = new RectF(0, 0, source.getWidth(), source.getHeight());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float touchSlop = 24 * getResources().getDisplayMetrics().density;
        private final int frameColor;
        private int corner = -1; // 0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom, 4 the whole frame
        private float lastX, lastY;

        CropView(Context context, int frameColor) {
            super(context);
            this.frameColor = frameColor;
        }

        private float scale() {
            return Math.min((float) getWidth() / source.getWidth(), (float) getHeight() / source.getHeight());
        }

        private float offsetX() {
            return (getWidth() - source.getWidth() * scale()) / 2;
        }

        private float offsetY() {
            return (getHeight() - source.getHeight() * scale()) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale(), x = offsetX(), y = offsetY();
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(source, null, new RectF(x, y, x + source.getWidth() * s, y + source.getHeight() * s), null);
            RectF frame = new RectF(x + crop.left * s, y + crop.top * s, x + crop.right * s, y + crop.bottom * s);
            Path dim = new Path();
            dim.setFillType(Path.FillType.EVEN_ODD);
            dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            dim.addRect(frame, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawPath(dim, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(touchSlop / 8);
            paint.setColor(frameColor);
            canvas.drawRect(frame, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float s = scale();
            float x = (event.getX() - offsetX()) / s, y = (event.getY() - offsetY()) / s;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float slop = touchSlop / s;
                float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
                corner = crop.contains(x, y) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(corners[i][0] - x) < slop && Math.abs(corners[i][1] - y) < slop) {
                        corner = i;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && corner >= 0) {
                float dx = x - lastX, dy = y - lastY, min = 2 * touchSlop / s;
                if (corner == 4) {
                    dx = Math.max(-crop.left, Math.min(source.getWidth() - crop.right, dx));
                    dy = Math.max(-crop.top, Math.min(source.getHeight() - crop.bottom, dy));
                    crop.offset(dx, dy);
                } else {
                    if (corner == 0 || corner == 3) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
                    if (corner == 1 || corner == 2) crop.right = Math.min(source.getWidth(), Math.max(crop.left + min, crop.right + dx));
                    if (corner == 0 || corner == 1) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
                    if (corner == 2 || corner == 3) crop.bottom = Math.min(source.getHeight(), Math.max(crop.top + min, crop.bottom + dy));
                }
                invalidate();
            }
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
