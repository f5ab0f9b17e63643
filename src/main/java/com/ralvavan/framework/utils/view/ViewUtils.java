/*
 * Static helpers that choose between an older and a newer Android call by the running API level,
 * so callers need not branch. They set a background drawable, run JavaScript in a WebView from
 * that view's message queue, and cross-fade two views with the view property animator.
 */
package com.ralvavan.framework.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

/**
 * View helpers that work on every API level.
 */
public class ViewUtils {

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable background) {
        // setBackground exists only from JELLY_BEAN; older levels need the deprecated call, which
        // is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }

    /**
     * Runs the script in the page of the web view, on its thread.
     */
    public static void executeJavascript(final WebView webView, final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists only from KITKAT; older levels load a javascript: URL
                // instead, and the null callback drops any result either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Fades fadeIn in and fadeOut out at the same time, with the system's short animation time;
     * fadeOut ends GONE.
     */
    public static void crossFade(Context context, View fadeIn, final View fadeOut) {
        int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Alpha is zeroed before the view is shown so it never appears at full opacity for a
        // frame.
        fadeIn.setAlpha(0f);
        fadeIn.setVisibility(View.VISIBLE);
        // The animator belongs to the view and is reused, so clearing the listener stops one left
        // by an earlier animation from firing here.
        fadeIn.animate().alpha(1f).setDuration(duration).setListener(null);

        // withEndAction runs only when the animation ends normally, so a cancelled fade leaves
        // fadeOut visible.
        fadeOut.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                fadeOut.setVisibility(View.GONE);
            }
        });
    }
}
