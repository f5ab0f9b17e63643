package com.ralvavan.tasks;

import android.content.Context;
import android.content.Intent;

/**
 * The ongoing notification shown while tasks run: its icon, ticker, title and the intent it opens.
 */
public class TasksManagerNotifView {

    private final Context _context;
    private final int _icon;
    private final String _ticker;
    private final String _title;
    private final Intent _intent;

    public TasksManagerNotifView(Context context, int icon, String ticker, String title, Intent intent) {
        _context = context.getApplicationContext();
        _icon = icon;
        _ticker = ticker;
        _title = title;
        _intent = intent;
    }
}
