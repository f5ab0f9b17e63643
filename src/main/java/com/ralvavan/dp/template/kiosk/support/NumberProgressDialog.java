/*
 * Shows progress in an AlertDialog whose custom layout holds a progress bar, a current/max count
 * and a bold percentage. Setters called before onCreate find no progress bar and store their
 * values in pending fields, which onCreate replays onto the bar before the AlertDialog builds
 * itself. After that, setters change the bar directly and call postUpdate, which keeps at most one
 * handler message queued. Handling that message reads the bar's current values and rewrites both
 * text views.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.codesrousseau.codesrousseau.R;

import java.text.NumberFormat;

/**
 * Dialog class displaying a loader rendered as follow : percentage / current number progress
 */
public class NumberProgressDialog extends AlertDialog {

    private ProgressBar progressBar;
    private TextView progressNumberView;
    private TextView percentView;
    /**
     * Created in onCreate, so postUpdate does nothing before then; having no Looper argument, it
     * uses the looper of the thread that runs onCreate.
     */
    private Handler updateHandler;

    private String progressFormat;
    private NumberFormat percentFormat;

    // User has invoked various progress setting methods before onCreate.
    private boolean shown;
    /**
     * Pending numbers are applied in onCreate only when positive, so a pending 0 leaves the bar's
     * own value.
     */
    private int pendingMax;
    private int pendingProgress;
    private int pendingSecondaryProgress;
    /**
     * Increments made before creation add up; e.g. calls with 5 and then 3 are replayed as one
     * increment of 8.
     */
    private int pendingIncrement;
    private int pendingSecondaryIncrement;
    private Drawable pendingProgressDrawable;
    private Drawable pendingIndeterminateDrawable;
    private CharSequence pendingMessage;
    /**
     * Defaults to false, and onCreate always applies it.
     */
    private boolean pendingIndeterminate;

    public NumberProgressDialog(Context context) {
        super(context);
        initFormats();
    }

    private void initFormats() {
        // These are width flags, not argument positions: %1d pads to one character and %2d to two,
        // so 5 of 100 shows 5/100 and 3 of 7 shows 3/ 7.
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // With no fraction digits, 0.456 is shown as 46% in the default locale's style.
        percentFormat.setMaximumFractionDigits(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Refreshes the number and percent views from the progress bar state.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The bar is read when the message is handled, so several setter calls made before
                // then show only the latest values.
                int progress = progressBar.getProgress();
                int max = progressBar.getMax();
                if (progressFormat != null) {
                    String format = progressFormat;
                    progressNumberView.setText(String.format(format, progress, max));
                } else {
                    progressNumberView.setText("");
                }
                if (percentFormat != null) {
                    // e.g. progress 30 with max 200 gives 0.15, shown as 15%.
                    double percent = (double) progress / (double) max;
                    SpannableString tmp = new SpannableString(percentFormat.format(percent));
                    tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    percentView.setText(tmp);
                } else {
                    percentView.setText("");
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.afdptek_progress_dialog, null);
        progressBar = (ProgressBar) view.findViewById(R.id.afdptek_dialog_progress);
        progressNumberView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_number);
        percentView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_percent);
        // setView must come before super.onCreate, where the AlertDialog builds its content from
        // it.
        setView(view);

        // setMax is replayed before the progress so a pending progress above the bar's default max
        // survives; e.g. max 500 with progress 300 keeps 300.
        if (pendingMax > 0) {
            setMax(pendingMax);
        }
        if (pendingProgress > 0) {
            progressBar.setProgress(pendingProgress);
        }
        if (pendingSecondaryProgress > 0) {
            setSecondaryProgress(pendingSecondaryProgress);
        }
        // Increments are replayed after the absolute values, e.g. a pending progress of 10 plus an
        // increment of 5 leaves the bar at 15.
        if (pendingIncrement > 0) {
            incrementProgress(pendingIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgress(pendingSecondaryIncrement);
        }
        if (pendingProgressDrawable != null) {
            setProgressDrawable(pendingProgressDrawable);
        }
        if (pendingIndeterminateDrawable != null) {
            setIndeterminateDrawable(pendingIndeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        setIndeterminate(pendingIndeterminate);
        // First refresh of the text views, now that the handler and the views exist.
        postUpdate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // shown is true only between onStart and onStop.
        shown = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        shown = false;
    }

    public void setProgress(int value) {
        // Depends on shown rather than on the bar existing, so a value set while the dialog is not
        // started goes to pendingProgress.
        if (shown) {
            progressBar.setProgress(value);
            postUpdate();
        } else {
            pendingProgress = value;
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            postUpdate();
        } else {
            pendingSecondaryProgress = secondaryProgress;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            postUpdate();
        } else {
            pendingMax = max;
        }
    }

    public void incrementProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            postUpdate();
        } else {
            // Before creation, increments accumulate rather than replace each other.
            pendingIncrement += diff;
        }
    }

    public void incrementSecondaryProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            postUpdate();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            // Drawable changes leave the texts unchanged, so no update is posted.
            progressBar.setProgressDrawable(d);
        } else {
            pendingProgressDrawable = d;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            pendingIndeterminateDrawable = d;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            pendingIndeterminate = indeterminate;
        }
    }

    /**
     * Sets the current message displayed.
     */
    @Override
    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            // Before creation the message is kept and set in onCreate, ahead of super.onCreate.
            super.setMessage(message);
        } else {
            pendingMessage = message;
        }
    }

    public void setProgressFormat(String format) {
        // A null format makes the next refresh blank the count view; otherwise the format receives
        // progress and then max as two int arguments.
        progressFormat = format;
        postUpdate();
    }

    private void postUpdate() {
        // hasMessages(0) folds a burst of calls into one pending refresh.
        if (updateHandler != null && !updateHandler.hasMessages(0)) {
            updateHandler.sendEmptyMessage(0);
        }
    }

    public void setProgressVisibility(int visibility) {
        // Uses the views directly with no pending path, so onCreate must have run first.
        progressBar.setVisibility(visibility);
        progressNumberView.setVisibility(visibility);
        percentView.setVisibility(visibility);
    }
}
