package com.ralvavan.playerscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.comic.model.Comic;
import com.ralvavan.comic.model.Cursor;
import com.ralvavan.comic.model.Page;
import com.ralvavan.comic.model.Scene;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.playerscreen.localization.LocalizationManager;
import com.ralvavan.playerscreen.screenview.PlayerView;
import com.ralvavan.playerscreen.screenview.navigation.NavigationEvent;
import com.ralvavan.playerscreen.screenview.navigation.NavigationListener;
import com.ralvavan.playerscreen.screenview.navigation.NavigationModel;
import com.ralvavan.utils.players.PlayerSettings;

import java.io.File;
import java.io.IOException;

/**
 * The comic player: reads the comic file that ReaderFactory's intent names, shows its
 * current scene, steps on taps (and on the keypad's arrows when the settings activate it), jumps
 * to the previous or next page and opens the settings and instructions from the menu. A comic or
 * page that cannot be loaded shows the error dialog, whose OK closes the player.
 */
public class PlayerActivity extends AppCompatActivity implements NavigationListener
{
	/** The comic file in the issue folder (its format: see Comic), whose path ReaderFactory gives. */
	public static final String COMIC_FILE = "comic.txt";

	private File folder;
	private Comic comic;
	private NavigationModel navigationModel;
	private PlayerDialogs dialogs;
	private PlayerView playerView;
	private Page shownPage;
	private Scene shownScene;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LocalizationManager.getInstance().initialize(this);
		dialogs = new PlayerDialogs(this);
		playerView = new PlayerView(this);
		setContentView(playerView);

		// The intent must carry the document path, and the page images are looked up in the same
		// folder as the comic file.
		File comicFile = new File(getIntent().getStringExtra(ReaderFactory.EXTRA_DOCUMENT_PATH));
		folder = comicFile.getParentFile();
		try
		{
			comic = Comic.read(comicFile);
		}
		catch (IOException e)
		{
			dialogs.showErrorDialog(this, getString(R.string.player_error_comic, e.getMessage()));
			// The navigation model stays null from here on, which is why the menu and keypad
			// handlers check for it.
			return;
		}
		navigationModel = new NavigationModel(comic);
		// The listener and model are wired before the first showing so that later steps reach this
		// activity and the view.
		navigationModel.addListener(this);
		playerView.setNavigationModel(navigationModel);
		// shownPage and shownScene are still null, so this first call loads the starting page and
		// shows its scene.
		onNavigationChanged(null);
	}

	public NavigationModel getNavigationModel()
	{
		return navigationModel;
	}

	/**
	 * Shows the model's page, scene and cursor, and hands back to the model the scene and cursor
	 * now shown, from which it steps next.
	 */
	@Override
	public void onNavigationChanged(NavigationEvent event)
	{
		Page page = navigationModel.getPage();
		Scene scene = navigationModel.getScene();
		Cursor cursor = navigationModel.getCursor();
		// Only a new scene resets the model's last scene and cursor activity. A cursor step inside
		// the same scene leaves them as they are.
		if (scene != shownScene)
		{
			navigationModel.setLastScene(scene);
			navigationModel.setCursorActive(scene.getFirstCursor() != null);
		}
		navigationModel.setPendingCursor(cursor);

		if (page != shownPage)
		{
			String path = new File(folder, page.getImage()).getPath();
			// A null result means the image could not be read, or for an encrypted comic could not
			// be decrypted.
			byte[] bytes = PlayerUtils.loadFileBytes(path, PlayerGlobals.cacheKey, comic.isEncrypted());
			Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
			// A failed page leaves shownPage and shownScene unchanged and opens the error dialog,
			// whose OK closes the player.
			if (bitmap == null)
			{
				dialogs.showErrorDialog(this, getString(R.string.player_error_page, page.getImage()));
				return;
			}
			playerView.setPage(bitmap);
			// shownPage is set only once the bitmap has been handed to the view.
			shownPage = page;
			setTitle(comic.getChapter(page.getId()).getTitle());
		}
		// This runs on every change, so the bubble follows the cursor even when the page and scene
		// stay the same.
		playerView.show(scene, cursor);
		shownScene = scene;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.player_settings)
			dialogs.showSettingsDialog();
		else if (id == R.id.player_instructions)
			dialogs.showInstructionsDialog();
		else if (id == R.id.player_previous_page && navigationModel != null)
			navigationModel.jumpToPreviousPage();
		else if (id == R.id.player_next_page && navigationModel != null)
			navigationModel.jumpToNextPage();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The arrows are taken only when the keypad is activated in the settings. Every other key
		// gets the default handling.
		if (navigationModel != null && PlayerSettings.getInstance(this).isKeypadActivated())
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				navigationModel.stepBack();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				navigationModel.stepForward();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
