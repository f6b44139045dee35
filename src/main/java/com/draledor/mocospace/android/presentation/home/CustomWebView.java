/*
 * WebView whose size, focus, settings, animation, drawing, long-click and scroll callbacks each
 * delegate to WebView but catch and drop any Throwable. A failure inside the platform
 * implementation therefore never reaches the caller. Overrides that return a value fall back to
 * false when the super call throws, and getSettings falls back to null. A static helper reports
 * the default display's height.
 */
package com.draledor.mocospace.android.presentation.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    private final Handler handler = new Handler();


    public CustomWebView(Context context) {
        super(context);
    }


    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @SuppressWarnings("UnusedDeclaration")
    static public int getWindowHeight(Context context) {
        // Uses the default display's reported height in pixels; this view's own size plays no
        // part.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    // ========== override default behavior for safety on buggy/missing implementation WebView's ===========

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        // Catching Throwable also swallows Errors, so a failed resize leaves whatever state the
        // super call reached before it threw.
        try {
            super.onSizeChanged(w, h, ow, oh);
        } catch (Throwable ex) { // catch all just in case
        }
    }


    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Starts false so that a request which throws reports that focus was not taken.
        boolean ret = false;
        try {
            ret = super.requestFocus(direction, previouslyFocusedRect);
        } catch (Throwable ex) { // catch all just in case
        }
        return ret;
    }


    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Same fallback as requestFocus: if the super call throws, no descendant is reported as
        // having taken focus.
        boolean ret = false;
        try {
            ret = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        } catch (Throwable ex) { // catch all just in case
        }
        return ret;
    }


    @Override
    public WebSettings getSettings() {
        // Callers must cope with null, because a failing settings lookup returns null instead of
        // throwing.
        WebSettings ret = null;
        try {
            ret = super.getSettings();
        } catch (Throwable ex) { // catch all just in case
        }
        return ret;
    }


    @Override
    protected void onAnimationStart() {
        // If the super call throws, the animation still proceeds without this view's start
        // handling.
        try {
            super.onAnimationStart();
        } catch (Throwable ex) { // catch all just in case
        }
    }


    @Override
    protected void onAnimationEnd() {
        try {
            super.onAnimationEnd();
        } catch (Throwable ex) { // catch all just in case
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // A throwing draw leaves this frame partly or wholly undrawn instead of propagating
            // out of the draw pass.
            super.onDraw(canvas);
        } catch (Throwable ex) { // catch all just in case
        }
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // False on failure means no further invalidation is requested for this child.
        boolean ret = false;
        try {
            ret = super.drawChild(canvas, child, drawingTime);
        } catch (Throwable ex) { // catch all just in case
        }
        return ret;
    }


    @Override
    public boolean performLongClick() {
        // False on failure reports the long click as not consumed.
        boolean ret = false;
        try {
            ret = super.performLongClick();
        } catch (Throwable ex) { // catch all just in case
        }
        return ret;
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A failure here is dropped, so the view's focus bookkeeping may be incomplete for that
        // change.
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable ex) {
        }
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Scroll notifications that throw are dropped, and the scroll position itself is left as
        // it was set.
        try {
            super.onScrollChanged(l, t, oldl, oldt);
        } catch (Throwable ex) {
        }
    }
}
