/*
 * Shows a view-wide window of a scaled guitar-neck bitmap, tracking a horizontal scrollOffset into
 * it and cutting a fresh slice to draw on each change. Touches either scroll the window or, once
 * enableSoundDrag has been called, go to a FretboardTouch with x shifted by scrollOffset into
 * bitmap coordinates. initSoundPlayer must run before the first size change, which resizes the
 * player and cuts the first slice that onDraw needs.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyGuitarView extends ScaledImageView {
    private float touchX;
    private float scrollOffset;
    private boolean inDragMode = false;
    private boolean touchable = false;
    private FretboardTouch soundPlayer = null;
    private Bitmap bitmap;
    private boolean firstLayout;

    public MyGuitarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.firstLayout = true;
        this.bitmap = null;
    }

    /**
     * Drag scrolling: dragging left by d pixels moves the window right by d. Example: touchX 200,
     * a move to 150, offset 0, view 800 and bitmap 2000 give an offset of 50. A step that would
     * leave the bitmap is dropped whole, and touchX is not updated.
     */
    private void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.touchX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                // scroll only while the visible window stays inside the scaled bitmap
                if (this.touchX - x + scrollOffset >= 0
                        && this.touchX - x + scrollOffset + this.viewWidth <= this.endBmWidth) {
                    this.scrollOffset += this.touchX - x;
                    this.touchX = x;
                    updateBitmap((int)this.scrollOffset);
                    invalidate();
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateBitmap(int offset) {
        if(bitmap != null && bitmap != scaledBitmap && !bitmap.isRecycled())
            bitmap.recycle();
        // Each scroll creates a new slice, and the previous one is recycled first, unless it is the
        // whole scaled bitmap itself.
        bitmap = Bitmap.createBitmap(scaledBitmap, offset, 0, getViewWidth(), getViewHeight());
    }

    @Override
    public void recycleBitmap() {
        super.recycleBitmap();
        if (soundPlayer != null) {
            // Clearing inDragMode stops onTouchEvent from handing later touches to the released
            // player.
            inDragMode = false;
            soundPlayer.release();
            soundPlayer = null;
        }
        if(this.bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change resets the offset and the slice; later ones keep the current
        // window.
        if(this.firstLayout) {
            this.soundPlayer.resize(getEndBmHeight(), getEndBmWidth());
            this.scrollOffset = 0;
            updateBitmap(0);
            invalidate();
            this.firstLayout = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.touchable) {
            if (this.inDragMode) {
                // Shifts x from view to bitmap coordinates so the player maps the touch onto the
                // whole neck; the event is always consumed.
                event.setLocation(this.scrollOffset + event.getX(), event.getY());
                this.soundPlayer.handleTouch(event);
            } else
                handleTouch(event);
        }
        return true;
    }

    /**
     * Clamps the fraction to 0..1 and caps the offset so the window fits: with bitmap 2000 and
     * view 800, 0.75 gives 1500, capped to 1200.
     */
    public void setScrollFraction(float percentage) {
        if (percentage > 1.0f)
            percentage = 1.0f;
        if (percentage < 0.0f)
            percentage = 0.0f;
        int newOffset = (int) (percentage * getEndBmWidth());
        if (getViewWidth() + newOffset > getEndBmWidth())
            newOffset = getEndBmWidth() - getViewWidth();
        updateBitmap(newOffset);
        invalidate();
        this.scrollOffset = newOffset;
    }

    public void initSoundPlayer(Context context, int s, int[][] soundTable) {
        try {
            this.soundPlayer = new FretboardTouch(context, s, soundTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableSoundDrag() {
        this.inDragMode = true;
    }

    public void setTouchable(boolean t) {
        this.touchable = t;
    }
}
