/*
 * Lazily built shared holder of the player's dialog icon ids and the decoded instructions picture.
 * The first call to get decodes the bitmap from resources once, and later calls reuse it.
 */
package com.ralvavan.playerscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.codesrousseau.codesrousseau.R;

/**
 * The player's dialog icons and the picture of the instructions' tap zones.
 */
public class Theme
{
	private static Theme instance;

	public int settingsIcon = android.R.drawable.ic_menu_preferences;
	public int instructionsIcon = android.R.drawable.ic_menu_help;
	public int errorIcon = android.R.drawable.ic_dialog_alert;
	public Bitmap instructionsImage;

	private Theme(Context context)
	{
		instructionsImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.player_instructions);
	}

	public static synchronized Theme get(Context context)
	{
		// Only the application context is kept, so the static instance does not hold an activity.
		if (instance == null)
			instance = new Theme(context.getApplicationContext());
		return instance;
	}
}
