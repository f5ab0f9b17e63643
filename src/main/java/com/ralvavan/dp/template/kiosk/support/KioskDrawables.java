/*
 * Builds tinted state drawables for login text fields, the notification toggle and login
 * checkboxes, using colors read from resources. A StateListDrawable shows the first entry whose
 * state set matches the view's state, so each method adds the most specific states first and an
 * empty-state fallback last. A separate helper tints a single drawable with the app's primary text
 * color.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.ralvavan.framework.utils.graphics.DrawableTinter;
import com.codesrousseau.codesrousseau.R;

/**
 * Builds tinted state drawables from resources
 */
public class KioskDrawables {
    public static Drawable getLoginEditTextBackground(Context context) {
        int loginEditTextFocusedColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_focused_color);
        int loginEditTextColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_default_color);
        Drawable d1 = DrawableTinter.tintDrawable(context, loginEditTextFocusedColor, R.drawable.afdptek_login_textedit);
        Drawable d2 = DrawableTinter.tintDrawable(context, loginEditTextColor, R.drawable.afdptek_login_textedit);
        StateListDrawable res = new StateListDrawable();
        // The focused entry must come before the empty-state entry, because the empty set matches
        // every state and would hide the focused look.
        res.addState(new int[]{android.R.attr.state_focused}, d1);
        res.addState(new int[]{}, d2);
        return res;
    }

    public static Drawable getNotificationToggleBackground(Context context) {
        int filterColor = context.getResources().getColor(R.color.afdptek_public_notifications_toggle_button_colorfilter);

        Drawable	on = DrawableTinter.tintDrawable(context, filterColor, R.drawable.afdptek_toggle_button_on),
                off= DrawableTinter.tintDrawable(context, filterColor, R.drawable.afdptek_toggle_button_off),
                onPressed = DrawableTinter.tintDrawable(context, filterColor, R.drawable.afdptek_toggle_button_on_pressed),
                offPressed = DrawableTinter.tintDrawable(context, filterColor, R.drawable.afdptek_toggle_button_off_pressed);

        StateListDrawable res = new StateListDrawable();
        // Checked-and-pressed comes first. If it came after the plain checked entry, a pressed
        // checked toggle would show the unpressed 'on' image.
        res.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, onPressed);
        res.addState(new int[]{android.R.attr.state_checked}, on);
        res.addState(new int[]{android.R.attr.state_pressed}, offPressed);
        res.addState(new int[]{}, off);
        return res;
    }

    public static Drawable getLoginCheckboxBackground(Context context) {
        int loginCheckedColor = context.getResources().getColor(R.color.afdptek_public_login_links_color);

        Drawable	on = DrawableTinter.tintDrawable(context, loginCheckedColor, R.drawable.afdptek_login_checkbox_checked),
                off= context.getResources().getDrawable(R.drawable.afdptek_login_checkbox_unchecked).mutate();

        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_checked}, on);
        res.addState(new int[]{}, off);
        return res;
    }

    public static Drawable getTintedDrawable(Context context, int id) {
        Drawable icon = context.getResources().getDrawable(id);
        // MULTIPLY scales each color channel by the primary text color, so white areas take that
        // color and black areas stay black.
        icon.setColorFilter(AppSettings.getPrimaryTextColor(context), PorterDuff.Mode.MULTIPLY);
        return icon;
    }
}
