package com.ralvavan.playerscreen.localization;

import android.content.Context;

/**
 * The player's texts by key: the string resource named "player_" followed by the key, in the
 * language of the context given to initialize (the key itself when there is no such string).
 */
public class LocalizationManager
{
	private static LocalizationManager instance;

	private Context context;

	public static synchronized LocalizationManager getInstance()
	{
		if (instance == null)
			instance = new LocalizationManager();
		return instance;
	}

	/**
	 * Must run before the first getString, with the context whose resources hold the texts.
	 */
	public void initialize(Context iContext)
	{
		// The singleton keeps the application context so that it holds no activity.
		this.context = iContext.getApplicationContext();
	}

	public String getString(String key)
	{
		// For example, the key "next" looks up player_next. getIdentifier gives 0 when no such
		// string exists.
		int id = context.getResources().getIdentifier("player_" + key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : key;
	}
}
