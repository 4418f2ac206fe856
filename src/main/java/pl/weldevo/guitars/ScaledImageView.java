/*
 * Image view that, on its first size change while holding a bitmap drawable, replaces that bitmap
 * with one scaled to the view and records the view and end bitmap sizes for callers. Scaling
 * either stretches to the exact view size or, after enableAspectRatio, matches the view height and
 * keeps the proportions.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaledImageView extends AppCompatImageView {

    private int viewHeight;
    int endBmWidth;
    private int endBmHeight;
    int viewWidth;

    Bitmap scaledBitmap = null; // scaled bitmap used for image

    private boolean useAspectRatio = false; // "true" if bitmap should be scaled
    // using aspect ratio
    private boolean needsImage = true;

    public ScaledImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * With aspect ratio, e.g. a 2000x1000 bitmap in a 500-high view gives a factor of 2 and a
     * 1000x500 result, which may be wider or narrower than the view.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        if (!useAspectRatio) {
            endBmWidth = viewWidth;
            endBmHeight = viewHeight;
            return Bitmap.createScaledBitmap(bm, endBmWidth, endBmHeight,
                    true);
        } else {
            float aspectRatio = (float) bm.getHeight() / viewHeight;
            endBmWidth = Math.round(bm.getWidth() / aspectRatio);
            endBmHeight = viewHeight;
            return Bitmap.createScaledBitmap(bm, endBmWidth, endBmHeight,
                    true);
        }
    }

    private void setImage(Bitmap bm) {
        scaledBitmap = scaleBitmap(bm);
        setImageBitmap(scaledBitmap);
        // The source bitmap is recycled, so callers must not reuse it. A source already of the
        // end size comes back as is and is shown, so it is kept.
        if (bm != scaledBitmap)
            bm.recycle();
    }

    int getEndBmHeight() {
        return endBmHeight;
    }

    public int getEndBmWidth() {
        return endBmWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Clears the field after recycling, so a second call does nothing.
     */
    void recycleBitmap() {
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    /**
     * Takes effect only if called before the size change that scales the image.
     */
    public void enableAspectRatio() {
        useAspectRatio = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // needsImage stays true until a bitmap is found, so sizes seen before an image is set are
        // recorded but scaling waits for a later change; the drawable must be a BitmapDrawable or
        // the cast throws.
        if (needsImage) {
            viewHeight = h;
            viewWidth = w;

            Drawable currentDrawable = this.getDrawable();
            Bitmap vBitmap = null;
            if (currentDrawable != null)
                vBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
            if (vBitmap != null) {
                setImage(vBitmap);

                needsImage = false;
            }
        }
    }
}
