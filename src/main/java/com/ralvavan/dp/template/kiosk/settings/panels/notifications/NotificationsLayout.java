/*
 * Inflates the notifications settings view into itself and exposes its three toggle buttons and
 * two optional rows to a controlling fragment. Each toggle's change is forwarded to the registered
 * NotificationsLayoutListener if one is set; with no listener, changes are dropped. Callers rely
 * on that: detaching the listener around setChecked updates a toggle without raising an event.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ralvavan.dp.template.kiosk.support.KioskDrawables;
import com.codesrousseau.codesrousseau.R;

public class NotificationsLayout extends LinearLayout {
	// ///////////////////////////////////////////////////////////////////////
	// Members
	// ///////////////////////////////////////////////////////////////////////

	private ToggleButton notificationsToggle;
	private ToggleButton downloadToggle;
	private ToggleButton localizationToggle;
	/**
	 * May be null, in which case toggle changes, including programmatic setChecked ones, go
	 * nowhere.
	 */
	private NotificationsLayoutListener notificationsLayoutListener;
	/**
	 * Rows looked up by id and shown or hidden by setDownloadVisibility and
	 * setLocalizationVisibility.
	 */
	private LinearLayout downloadLayout;
	private LinearLayout localizationLayout;

	// ///////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////

	public NotificationsLayout(Context context) {
		super(context);

		initViews();
	}

	private void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below can find them.
		layoutInflater.inflate(R.layout.settings_notifications_layout, this, true);

		this.notificationsToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_notifications_togglebutton);
		// The listener field is read when a change happens, not when this callback is built, so it
		// can be swapped at any time. CompoundButton calls this only when the checked state
		// actually changes, so setChecked with the current value is silent.
		this.notificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (NotificationsLayout.this.notificationsLayoutListener != null) {
					NotificationsLayout.this.notificationsLayoutListener.onNotificationsToggled(isChecked);
				}
			}
		});
		// Each toggle gets its own drawable from a separate getNotificationToggleBackground call.
		this.notificationsToggle.setBackgroundDrawable(KioskDrawables.getNotificationToggleBackground(getContext()));

		this.downloadToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_download_togglebutton);
		this.downloadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (NotificationsLayout.this.notificationsLayoutListener != null) {
					NotificationsLayout.this.notificationsLayoutListener.onDownloadInBackgroundToggled(isChecked);
				}
			}
		});
		this.downloadToggle.setBackgroundDrawable(KioskDrawables.getNotificationToggleBackground(getContext()));

		this.localizationToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_localization_togglebutton);
		this.localizationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (NotificationsLayout.this.notificationsLayoutListener != null) {
					NotificationsLayout.this.notificationsLayoutListener.onLocalizationToggled(isChecked);
				}
			}
		});
		this.localizationToggle.setBackgroundDrawable(KioskDrawables.getNotificationToggleBackground(getContext()));

		// The casts require these ids to be LinearLayouts in the inflated layout; any other view
		// type would throw ClassCastException here.
		this.downloadLayout = (LinearLayout) findViewById(R.id.afdptek_settings_notifications_layout_download_linearlayout);
		this.localizationLayout = (LinearLayout) findViewById(R.id.afdptek_settings_notifications_layout_localization_linearlayout);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Setter
	// ///////////////////////////////////////////////////////////////////////

	public void setNotificationsLayoutListener(NotificationsLayoutListener notificationsLayoutListener) {
		this.notificationsLayoutListener = notificationsLayoutListener;
	}

	/**
	 * Takes a View visibility constant such as View.GONE and applies it to the whole download row.
	 */
	public void setDownloadVisibility(int visibility) {
		this.downloadLayout.setVisibility(visibility);
	}

	public void setLocalizationVisibility(int visibility) {
		this.localizationLayout.setVisibility(visibility);
	}

	/**
	 * Setting a different value fires the toggle's change callback, and through it the listener if
	 * one is attached; detach the listener first for a silent update.
	 */
	public void setNotificationsToggleButtonValue(boolean value) {
		this.notificationsToggle.setChecked(value);
	}

	public void setDownloadInBackgroundToggleButtonValue(boolean value) {
		this.downloadToggle.setChecked(value);
	}

	public void setLocalizationToggleButtonValue(boolean value) {
		this.localizationToggle.setChecked(value);
	}

	// ///////////////////////////////////////////////////////////////////////
	// SubClasses
	// ///////////////////////////////////////////////////////////////////////

	public interface NotificationsLayoutListener {
		/**
		 * Each callback receives the new checked state of its toggle, whether from a tap or from a
		 * setChecked call made while the listener is attached.
		 */
		void onNotificationsToggled(boolean isChecked);

		void onDownloadInBackgroundToggled(boolean isChecked);

		void onLocalizationToggled(boolean isChecked);
	}
}
