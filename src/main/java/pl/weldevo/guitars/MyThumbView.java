/*
 * Draws a thumbnail of the neck scaled to the view. When highlight is above zero, it overlays the
 * visible window: a faint white box at the position fraction, an opaque coloured strip along its
 * bottom, and dark shading on both sides. setHighlight sets the window's width as a fraction of
 * the view width, and setPosition moves the window and redraws.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyThumbView extends ImageView {
    private final Paint    paintBrush = new Paint();
    private int            viewWidth = 0;
    private int            viewHeight = 0;
    private Bitmap         scaledBitmap = null;
    private float          highlight = 0.0f;
    private int            highlightHeight = 0;
    private int            highlightWidth = 0;
    private float          position = 0.0f;

    public MyThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the size from onSizeChanged; before the view is sized, width and height are 0, which
     * createScaledBitmap rejects.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, this.viewWidth, this.viewHeight, true);
    }

    public void clearBitmap() {
        this.scaledBitmap = null;
    }

    public void setPosition(float pos) {
        this.position = pos;
        invalidate();
    }

    public int getHighlightHeight() {
        return this.highlightHeight;
    }

    public int getHighlightWidth() {
        return this.highlightWidth;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.highlight > 0.0f) {
            // A width of 0 or 1, as when setHighlight ran before sizing, falls back to a tenth of
            // the screen width.
            if(this.highlightWidth <= 1)
                this.highlightWidth = MainActivity.screenWidth / 10;
            // Example: with view 500 and highlight 100, position 0.9 gives left 450, which is
            // clamped to 400 so the box ends at 500.
            int left = (int)(this.position * this.viewWidth);
            if(left < 0)
                left = 0;
            else if(left + this.highlightWidth > this.viewWidth)
                left = this.viewWidth - this.highlightWidth;
            int right = left + this.highlightWidth;
            this.paintBrush.setColor(Color.WHITE);
            this.paintBrush.setStrokeWidth(0.0f);
            this.paintBrush.setAlpha(50);
            canvas.drawRect(left, 0f, right, this.highlightHeight, this.paintBrush);
            // setColor also replaces the alpha, so each setAlpha has to come after its setColor.
            this.paintBrush.setColor(0xFFD700);
            this.paintBrush.setAlpha(255);
            canvas.drawRect(left, this.highlightHeight - 3, right, this.highlightHeight, this.paintBrush);
            this.paintBrush.setColor(Color.BLACK);
            this.paintBrush.setAlpha(100);
            canvas.drawRect(0, 0, left, this.highlightHeight, this.paintBrush);
            canvas.drawRect(right, 0, this.viewWidth, this.highlightHeight, this.paintBrush);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void setHighlight(float value) {
        this.highlight = value;
        this.highlightHeight = this.viewHeight;
        this.highlightWidth = (int)(this.viewWidth * value);
    }

    public void setImage(Bitmap bm) {
        this.scaledBitmap = scaleBitmap(bm);
        setImageBitmap(this.scaledBitmap);
    }
}
