package com.oppo.camera.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/** The GIF capture's progress bar: one step for each shot, lit as the shots are taken, turned to stay upright. */
public class GifRotateView extends View {
    private static final int STEPS = 10;
    private static final int HEIGHT = 24;
    private static final int GAP = 4;
    static final int COLOR_TAKEN = 0xFFFFC107;
    private static final int COLOR_TO_TAKE = 0xFF616161;

    private final Paint mPaint = new Paint();
    private int mProgress = 0;

    public GifRotateView(Context context) {
        super(context);
    }

    public void addToRootView(ViewGroup root) {
        root.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT);
    }

    public void showView() {
        setVisibility(VISIBLE);
    }

    public void hideView() {
        setVisibility(INVISIBLE);
    }

    /** progress: the shots taken, 0 to 10. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }

    /** Hides the bar and lets go of its progress before it is taken off the root view. */
    public void removeGifView() {
        hideView();
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getWidth() / STEPS;
        for (int i = 0; i < STEPS; i++) {
            mPaint.setColor(i < mProgress ? COLOR_TAKEN : COLOR_TO_TAKE);
            canvas.drawRect(i * step + GAP, 0, (i + 1) * step - GAP, getHeight(), mPaint);
        }
    }
}
