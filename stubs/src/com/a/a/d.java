// Stand-in for the tap-target tour library: the overlay that points at one target over an activity.
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-window overlay added to the activity's decor view: it dims everything but the target
 * view's on-screen bounds, rings them, and shows the title and description beside them. A tap inside
 * the bounds calls listener.a(this), a tap elsewhere listener.c(this), the back key listener.b(this).
 * The overlay takes every touch, so nothing under it is reached while it is shown.
 */
public class d extends FrameLayout {

    /** Hears the overlay's taps. By default a target tap and a cancel dismiss it; an outer tap does nothing. */
    public static class a {
        /** The target was tapped. */
        public void a(d view) {
            view.dismiss();
        }

        /** The overlay was cancelled (back key). */
        public void b(d view) {
            view.dismiss();
        }

        /** The area outside the target was tapped. */
        public void c(d view) {
        }
    }

    private final b target;
    private final a listener;
    private final LinearLayout textBlock;
    private final Paint dimPaint = new Paint();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int targetPadding;
    private final int textGap;

    private d(Context context, b target, a listener) {
        super(context);
        this.target = target;
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        targetPadding = Math.round(8 * density);
        textGap = Math.round(16 * density);

        dimPaint.setColor(0xCC000000);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);

        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = Math.round(24 * density);
        textBlock.setPadding(sidePadding, 0, sidePadding, 0);

        TextView title = new TextView(context);
        title.setText(target.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        textBlock.addView(title);

        if (target.description != null) {
            TextView description = new TextView(context);
            description.setText(target.description);
            description.setTextColor(0xFFDDDDDD);
            description.setTextSize(16);
            textBlock.addView(description);
        }
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Shows an overlay for target over the activity's window and returns it. */
    public static d a(Activity activity, b target, a listener) {
        d overlay = new d(activity, target, listener);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
        return overlay;
    }

    /** The target view's bounds in this overlay's coordinates, widened by a small margin. */
    Rect targetBounds() {
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationOnScreen(own);
        target.view.getLocationOnScreen(at);
        int left = at[0] - own[0];
        int top = at[1] - own[1];
        Rect bounds = new Rect(left, top, left + target.view.getWidth(), top + target.view.getHeight());
        bounds.inset(-targetPadding, -targetPadding);
        return bounds;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes below a target in the upper half of the window, above one in the lower half.
        Rect bounds = targetBounds();
        int height = textBlock.getMeasuredHeight();
        int textTop = bounds.centerY() < getHeight() / 2
                ? bounds.bottom + textGap
                : bounds.top - textGap - height;
        textBlock.layout(textBlock.getLeft(), textTop, textBlock.getRight(), textTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = targetBounds();
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, bounds.top, dimPaint);
        canvas.drawRect(0, bounds.bottom, width, height, dimPaint);
        canvas.drawRect(0, bounds.top, bounds.left, bounds.bottom, dimPaint);
        canvas.drawRect(bounds.right, bounds.top, width, bounds.bottom, dimPaint);
        canvas.drawRect(bounds, ringPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (targetBounds().contains((int) event.getX(), (int) event.getY())) {
                listener.a(this);
            } else {
                listener.c(this);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.b(this);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
