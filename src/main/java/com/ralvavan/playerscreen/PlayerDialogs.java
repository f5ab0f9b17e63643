/*
 * Builds and shows three dialogs for the player screen entirely from code: a settings dialog whose
 * two checkboxes edit the shared PlayerSettings, a scrollable instructions dialog, and an error
 * dialog whose OK button closes an Activity supplied by the caller. All three follow the same
 * pattern: an AlertDialog.Builder gets a Theme icon and a localized title, a view tree is built by
 * hand, and a neutral OK button is attached. Each show method builds new views and a new dialog on
 * every call and stores the dialog in its own field, which that dialog's OK handler reads when
 * clicked. The Context given to the constructor feeds every builder and view, so it must be one
 * that can host a dialog window, such as an Activity.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.playerscreen.localization.LocalizationManager;
import com.ralvavan.utils.players.PlayerSettings;

/**
 * Every method creates views and dialogs, so calls must come from the UI thread, as Android
 * requires for any view work.
 */
public class PlayerDialogs
{
	//CONTEXT
	private Context context;
	
	//SETTINGS
	private PlayerSettings settings;
	
	//DIALOGS
	private AlertDialog settingsDialog;
	/**
	 * Set on each showErrorDialog call; the OK handler reads this field when clicked rather than
	 * capturing a value when the dialog is built.
	 */
	private AlertDialog errorDialog;
	/**
	 * Set on each showInstructionsDialog call to the instance that is then shown; its OK handler
	 * dismisses through this field.
	 */
	private AlertDialog instructionsDialog;
	
	/**
	 * Stores the Context used for every builder, view and Theme lookup, and fetches the
	 * PlayerSettings instance once, so both settings checkboxes read and write the same object for
	 * as long as this PlayerDialogs lives.
	 */
	public PlayerDialogs(Context context)
	{
		this.context = context;
		
		//Load settings
		this.settings = PlayerSettings.getInstance(this.context);
	}
	
	/**
	 * Lays out a two-row table with one row for the mask option and one for the keypad option,
	 * each a label followed by a checkbox. It loads each box from PlayerSettings and then shows
	 * the dialog. Toggling a box updates the settings object at once, and saving is left to the OK
	 * button.
	 */
	public void showSettingsDialog()
	{
		AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(this.context);
		settingsDialogBuilder.setCancelable(true);
		settingsDialogBuilder.setIcon(Theme.get(this.context).settingsIcon);
		settingsDialogBuilder.setTitle(LocalizationManager.getInstance().getString("dialog_settings_title"));
		
		TableLayout tableLayout = new TableLayout(this.context);
		tableLayout.setOrientation(LinearLayout.VERTICAL);
		tableLayout.setGravity(Gravity.CENTER);
		tableLayout.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
		LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(tableLayoutParams);
		
		// Each row is a label plus a checkbox; the keypad row below repeats this construction with
		// a different string and settings field.
		TableRow maskRow = new TableRow(this.context);
		maskRow.setOrientation(LinearLayout.HORIZONTAL);
		maskRow.setPadding(DensityUtils.dpToPx(10), 0, DensityUtils.dpToPx(10), 0);
		// Rows take TableLayout.LayoutParams because the TableLayout is their parent, and the
		// views inside a row take TableRow.LayoutParams for the same reason.
		LayoutParams maskRowParams = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		maskRow.setLayoutParams(maskRowParams);
		
			TextView maskText = new TextView(this.context);
			maskText.setText(LocalizationManager.getInstance().getString("settings_mask"));
			maskText.setTextColor(Color.parseColor("#FFFFFF"));
			LayoutParams maskTextParams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only the label has a weight, so any width the row hands out by weight goes to the
			// label, and the checkbox keeps its wrapped size.
			maskTextParams.weight = 1.0F;
			maskText.setLayoutParams(maskTextParams);
			
			CheckBox checkBoxDisplayMask = new CheckBox(this.context);
			LayoutParams checkboxParams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			checkBoxDisplayMask.setLayoutParams(checkboxParams);

			maskRow.addView(maskText);
			maskRow.addView(checkBoxDisplayMask);

		
		TableRow keypadRow = new TableRow(this.context);
		keypadRow.setOrientation(LinearLayout.HORIZONTAL);
		keypadRow.setPadding(DensityUtils.dpToPx(10), 0, DensityUtils.dpToPx(10), 0);
		LayoutParams keypadRowParams = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		keypadRow.setLayoutParams(keypadRowParams);
		
			TextView keypadText = new TextView(this.context);
			keypadText.setText(LocalizationManager.getInstance().getString("settings_keypad"));
			keypadText.setTextColor(Color.parseColor("#FFFFFF"));
			LayoutParams keypadTextParams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			keypadTextParams.weight = 1.0F;
			keypadText.setLayoutParams(keypadTextParams);
			
			CheckBox checkBoxDisplayKeypad = new CheckBox(this.context);
			LayoutParams checkboxKeypadParams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			checkBoxDisplayKeypad.setLayoutParams(checkboxKeypadParams);
			
			keypadRow.addView(keypadText);
			keypadRow.addView(checkBoxDisplayKeypad);
			
		// The add order sets the on-screen order: the mask row first, the keypad row below it.
		tableLayout.addView(maskRow);
		tableLayout.addView(keypadRow);
			
		// The table becomes the dialog body, and AlertDialog draws the title, icon and button
		// around it.
		settingsDialogBuilder.setView(tableLayout);
		
		// Stores the built dialog for the OK handler, which dismisses through this field.
		this.settingsDialog = settingsDialogBuilder.create();
		
		//Load data
		checkBoxDisplayMask.setChecked(this.settings.isDisplayMask());
		// The saved value is applied before the listener is attached. setChecked on a box that
		// already has a listener fires onCheckedChanged, so the opposite order would call the
		// setter back with the value just loaded.
		checkBoxDisplayMask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    	// Every toggle, including toggling back, goes straight into the shared settings
		    	// object; save() is not called here.
		    	PlayerDialogs.this.settings.setDisplayMask(isChecked);
		    }
		});
		
		// Same order as for the mask box: load the state, then attach the listener.
		checkBoxDisplayKeypad.setChecked(this.settings.isKeypadActivated());
		checkBoxDisplayKeypad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    	PlayerDialogs.this.settings.setKeypadActivated(isChecked);
		    }
		});
		
		//add button to dismiss dialog
		settingsDialogBuilder.setNeutralButton(LocalizationManager.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
		    // This is the only place this class calls settings.save(). Closing with Back, which
		    // setCancelable(true) allows, never reaches it, so those toggles are set on the object
		    // but never passed to save().
		    public void onClick(DialogInterface dialog, int id) {
		    	PlayerDialogs.this.settingsDialog.dismiss();
		    	
		    	//save settings
		    	PlayerDialogs.this.settings.save();
		    }
		});
		
		settingsDialogBuilder.show();
	}
	
	/**
	 * Shows the help screen in a full-screen dialog: a heading, the theme's instructions image,
	 * titled sections for three zones and a four-part footer, all as white text from
	 * LocalizationManager.
	 */
	public void showInstructionsDialog()
	{
		AlertDialog.Builder instructionsDialogBuilder = new AlertDialog.Builder(this.context);
		instructionsDialogBuilder.setCancelable(true);
		instructionsDialogBuilder.setIcon(Theme.get(this.context).instructionsIcon);
		instructionsDialogBuilder.setTitle(LocalizationManager.getInstance().getString("dialog_instructions_title"));
		
		// The outer layout carries the 5 dp padding around the ScrollView, so that margin stays
		// fixed while the content scrolls inside it.
		LinearLayout linearLayoutDialog = new LinearLayout(this.context);
		linearLayoutDialog.setGravity(Gravity.CENTER);
		linearLayoutDialog.setOrientation(LinearLayout.VERTICAL);
		linearLayoutDialog.setPadding(DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5));
		linearLayoutDialog.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// A ScrollView takes only one direct child, hence the inner LinearLayout that holds the
		// image and every text. Long text scrolls while AlertDialog keeps the title and OK button
		// in place.
		ScrollView scrollView = new ScrollView(this.context);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
			LinearLayout linearLayoutInstructions = new LinearLayout(this.context);
			linearLayoutInstructions.setOrientation(LinearLayout.VERTICAL);
			linearLayoutInstructions.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayoutInstructions.setPadding(DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5));
			
				TextView textViewTitle = new TextView(this.context);
				// Color.parseColor turns the hex string into an ARGB int with full alpha; every
				// text view in this class uses the same white.
				textViewTitle.setTextColor(Color.parseColor("#FFFFFF"));
				// Section headings get 10 dp of top padding to open a gap after the previous
				// section, while content lines get none so they sit right under their heading.
				textViewTitle.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				textViewTitle.setText(LocalizationManager.getInstance().getString("instructions_title"));
				LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				titleLayoutParams.weight = 1.0F;
				textViewTitle.setLayoutParams(titleLayoutParams);
				
				ImageView imageView = new ImageView(this.context);
				imageView.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				// CENTER_INSIDE only ever scales the bitmap down and keeps its aspect ratio, so a
				// small image keeps its pixel size and a wide one shrinks to fit the view.
				imageView.setScaleType(ScaleType.CENTER_INSIDE);
				imageView.setImageBitmap(Theme.get(this.context).instructionsImage);
				LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
				imageView.setLayoutParams(imageViewParams);
				
				TextView zone1_title = new TextView(this.context);
				zone1_title.setTextColor(Color.parseColor("#FFFFFF"));
				zone1_title.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				zone1_title.setText(LocalizationManager.getInstance().getString("instructions_zone1_title"));
				LinearLayout.LayoutParams zone1_title_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone1_title_layoutParams.weight = 1.0F;
				zone1_title.setLayoutParams(zone1_title_layoutParams);
				
				TextView zone1_content = new TextView(this.context);
				zone1_content.setTextColor(Color.parseColor("#FFFFFF"));
				zone1_content.setText(LocalizationManager.getInstance().getString("instructions_zone1_content"));
				LinearLayout.LayoutParams zone1_content_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone1_content_layoutParams.weight = 1.0F;
				zone1_content.setLayoutParams(zone1_content_layoutParams);
				
				TextView zone2_title = new TextView(this.context);
				zone2_title.setTextColor(Color.parseColor("#FFFFFF"));
				zone2_title.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				zone2_title.setText(LocalizationManager.getInstance().getString("instructions_zone2_title"));
				LinearLayout.LayoutParams zone2_title_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone2_title_layoutParams.weight = 1.0F;
				zone2_title.setLayoutParams(zone2_title_layoutParams);
				
				TextView zone2_content = new TextView(this.context);
				zone2_content.setTextColor(Color.parseColor("#FFFFFF"));
				zone2_content.setText(LocalizationManager.getInstance().getString("instructions_zone2_content"));
				LinearLayout.LayoutParams zone2_content_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone2_content_layoutParams.weight = 1.0F;
				zone2_content.setLayoutParams(zone2_content_layoutParams);
				
				TextView zone3_title = new TextView(this.context);
				zone3_title.setTextColor(Color.parseColor("#FFFFFF"));
				zone3_title.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				zone3_title.setText(LocalizationManager.getInstance().getString("instructions_zone3_title"));
				LinearLayout.LayoutParams zone3_title_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone3_title_layoutParams.weight = 1.0F;
				zone3_title.setLayoutParams(zone3_title_layoutParams);
				
				// Zone 3 text is split over three strings, each in its own TextView, so each part
				// starts on its own line; the footer below is split the same way into four.
				TextView zone3_content_part1 = new TextView(this.context);
				zone3_content_part1.setTextColor(Color.parseColor("#FFFFFF"));
				zone3_content_part1.setText(LocalizationManager.getInstance().getString("instructions_zone3_content_part1"));
				LinearLayout.LayoutParams zone3_content_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone3_content_layoutParams.weight = 1.0F;
				zone3_content_part1.setLayoutParams(zone3_content_layoutParams);
				
				TextView zone3_content_part2 = new TextView(this.context);
				zone3_content_part2.setTextColor(Color.parseColor("#FFFFFF"));
				zone3_content_part2.setText(LocalizationManager.getInstance().getString("instructions_zone3_content_part2"));
				LinearLayout.LayoutParams zone3_content_layoutParams2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone3_content_layoutParams2.weight = 1.0F;
				zone3_content_part2.setLayoutParams(zone3_content_layoutParams2);
				
				TextView zone3_content_part3 = new TextView(this.context);
				zone3_content_part3.setTextColor(Color.parseColor("#FFFFFF"));
				zone3_content_part3.setText(LocalizationManager.getInstance().getString("instructions_zone3_content_part3"));
				LinearLayout.LayoutParams zone3_content_layoutParams3 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				zone3_content_layoutParams3.weight = 1.0F;
				zone3_content_part3.setLayoutParams(zone3_content_layoutParams3);
				
				TextView footer_part1 = new TextView(this.context);
				footer_part1.setTextColor(Color.parseColor("#FFFFFF"));
				footer_part1.setPadding(0, DensityUtils.dpToPx(10), 0, 0);
				footer_part1.setText(LocalizationManager.getInstance().getString("instructions_footer_part1"));
				LinearLayout.LayoutParams footer_part1_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				footer_part1_layoutParams.weight = 1.0F;
				footer_part1.setLayoutParams(footer_part1_layoutParams);
				
				TextView footer_part2 = new TextView(this.context);
				footer_part2.setTextColor(Color.parseColor("#FFFFFF"));
				footer_part2.setText(LocalizationManager.getInstance().getString("instructions_footer_part2"));
				LinearLayout.LayoutParams footer_part2_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				footer_part2_layoutParams.weight = 1.0F;
				footer_part2.setLayoutParams(footer_part2_layoutParams);
				
				TextView footer_part3 = new TextView(this.context);
				footer_part3.setTextColor(Color.parseColor("#FFFFFF"));
				footer_part3.setText(LocalizationManager.getInstance().getString("instructions_footer_part3"));
				LinearLayout.LayoutParams footer_part3_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				footer_part3_layoutParams.weight = 1.0F;
				footer_part3.setLayoutParams(footer_part3_layoutParams);
				
				TextView footer_part4 = new TextView(this.context);
				footer_part4.setTextColor(Color.parseColor("#FFFFFF"));
				footer_part4.setText(LocalizationManager.getInstance().getString("instructions_footer_part4"));
				LinearLayout.LayoutParams footer_part4_layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				footer_part4_layoutParams.weight = 1.0F;
				footer_part4.setLayoutParams(footer_part4_layoutParams);
				
			// The add order is the display order: heading, image, each zone's title then its
			// content, then footer parts 1 to 4.
			linearLayoutInstructions.addView(textViewTitle);
			linearLayoutInstructions.addView(imageView);
			linearLayoutInstructions.addView(zone1_title);
			linearLayoutInstructions.addView(zone1_content);
			linearLayoutInstructions.addView(zone2_title);
			linearLayoutInstructions.addView(zone2_content);
			linearLayoutInstructions.addView(zone3_title);
			linearLayoutInstructions.addView(zone3_content_part1);
			linearLayoutInstructions.addView(zone3_content_part2);
			linearLayoutInstructions.addView(zone3_content_part3);
			linearLayoutInstructions.addView(footer_part1);
			linearLayoutInstructions.addView(footer_part2);
			linearLayoutInstructions.addView(footer_part3);
			linearLayoutInstructions.addView(footer_part4);
			
		scrollView.addView(linearLayoutInstructions);
		
		linearLayoutDialog.addView(scrollView);
		
		instructionsDialogBuilder.setView(linearLayoutDialog);
		
		//add button to dismiss dialog
		instructionsDialogBuilder.setNeutralButton(LocalizationManager.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
		    // Dismisses through the field set by create() below; the field is read only when OK is
		    // clicked, and by then it already holds this dialog.
		    public void onClick(DialogInterface dialog, int id) {
		    	PlayerDialogs.this.instructionsDialog.dismiss();
		    }
		});
		
		// getWindow() is usable once create() has run, so FLAG_FULLSCREEN is set after create()
		// and before show(); the flag hides the status bar while this dialog's window is in front.
		this.instructionsDialog = instructionsDialogBuilder.create();
		this.instructionsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.instructionsDialog.show();
	}
	
	/**
	 * Shows the caller's text as given, not looked up by key, under a localized title. OK
	 * dismisses the dialog and finishes the Activity passed in, which is final so the click
	 * handler can capture it. Closing with Back dismisses the dialog without finishing the
	 * Activity.
	 */
	public void showErrorDialog(final Activity activity, String text)
	{
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this.context);
		errorDialogBuilder.setCancelable(true);
		errorDialogBuilder.setIcon(Theme.get(this.context).errorIcon);
		errorDialogBuilder.setTitle(LocalizationManager.getInstance().getString("dialog_error_title"));
		
		LinearLayout linearLayoutDialog = new LinearLayout(this.context);
		linearLayoutDialog.setPadding(10, 10, 10, 10);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutDialog.setLayoutParams(layoutParams);
		
			TextView textView = new TextView(this.context);
			textView.setTextColor(Color.parseColor("#FFFFFF"));
			textView.setText(text);
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.weight = 1.0F;
			textView.setLayoutParams(textViewLayoutParams);
			
		linearLayoutDialog.addView(textView);
		
		errorDialogBuilder.setView(linearLayoutDialog);
		
		// Kept for the OK handler, which dismisses through this field.
		this.errorDialog = errorDialogBuilder.create();
		
		//add button to dismiss dialog
		errorDialogBuilder.setNeutralButton(LocalizationManager.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
		    // Dismiss runs first, and then finish() ends the Activity passed to showErrorDialog,
		    // which need not be the Context stored in this object.
		    public void onClick(DialogInterface dialog, int id) {
		    	PlayerDialogs.this.errorDialog.dismiss();
		    	//close activity and return
		    	activity.finish();
		    }
		});
		
		errorDialogBuilder.show();
	}
}
