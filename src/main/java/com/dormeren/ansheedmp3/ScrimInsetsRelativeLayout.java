/*
 * Paints a foreground drawable over the parts of a RelativeLayout covered by system window insets.
 * The drawable is read from the insetForeground attribute; fitSystemWindows stores a copy of the
 * insets, consumes them and enables drawing only when that drawable exists. Each draw then places
 * four bands, top, bottom, left and right, over the children, with the left and right bands fitted
 * between the top and bottom ones.
 */
package com.dormeren.ansheedmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A custom RelativeLayout that can accept a scrim.
 * <p/>
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Read from insetForeground; when it is null, no scrim is ever drawn.
     */
    private Drawable scrimDrawable;

    /**
     * Null until fitSystemWindows supplies insets, so draw paints no scrim before that.
     */
    private Rect insets;

    /**
     * Shared by all four bands so each frame needs no new Rect.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This reuses the ScrimInsetsFrameLayout styleable.
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(attributes == null) {
            return;
        }
        this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();

        // Drawing is disabled at first; fitSystemWindows re-enables it when insets arrive and a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are painted first, so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if(this.insets != null && this.scrimDrawable != null) {
            int saveCount = canvas.save();
            // Moving the canvas by the scroll offset keeps the bands at the visible edges of the
            // view.
            canvas.translate(getScrollX(), getScrollY());
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Left and right bands stop at the top and bottom bands, so no corner is covered
            // twice. For 1920 by 1080 with top 24, left 120 and the others 0, the top band is
            // 0,0,1920,24, the left band 0,24,120,1080, and the bottom and right bands are empty.
            this.scrimBounds.set(0, this.insets.top, this.insets.left,
                    height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(width - this.insets.right, this.insets.top,
                    width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Returns the canvas to its saved state so the translation does not leak into later
            // drawing.
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Keeps the insets so that the scrim is drawn over them, and consumes them.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy so the caller's Rect can change without affecting the bands.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so neither this layout nor its children are padded
        // for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            // With the callback set, the drawable can trigger redraws of this view; it is cleared
            // again on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
