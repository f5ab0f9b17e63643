/*
 * Settings panel for push notifications with three switches: receive notifications, download in
 * background and location-based notifications. Each switch change comes in through
 * NotificationsLayoutListener and is turned into calls on the shared PushController, sometimes
 * also resetting the other switches. Subscriptions always use the ids of every title the
 * KioskKitController held when the view was built. Switch values are written back into the layout
 * with its listener detached, so those programmatic changes do not return as new events.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.LocationUtils;
import com.codesrousseau.codesrousseau.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements NotificationsLayout.NotificationsLayoutListener {
	// ///////////////////////////////////////////////////////////////////////
	// Members
	// ///////////////////////////////////////////////////////////////////////

	private NotificationsLayout notificationsLayout;
	private PushController pushController;
	/**
	 * Ids of all titles, rebuilt in onCreateView; passed to every subscribe call and checked for
	 * emptiness before background download is allowed.
	 */
	private List<String> subscribedTitleIds;

	// ///////////////////////////////////////////////////////////////////////
	// Life Cycle
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KioskStatsManager.getInstance(getActivity()).trackPageView(getActivity(), "notifications");

		// The controller is initialized here, before onCreateView queries its subscription state.
		String googleApiProjectNumber = getString(R.string.afdptek_public_notifications_sender_id);
		this.pushController = PushController.getInstance(getActivity());
		this.pushController.initialize(googleApiProjectNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.subscribedTitleIds = new ArrayList<String>();

		List<Title> titles = KioskKitController.getInstance(getActivity()).getTitles();
		for (Title title : titles) {
			this.subscribedTitleIds.add(title.getId());
		}

		this.notificationsLayout = new NotificationsLayout(getActivity());
		this.notificationsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Rows are hidden rather than disabled when the app setting turns the feature off.
		if (AppSettings.isNotificationsDownloadInBackground(getActivity()) == false) {
			this.notificationsLayout.setDownloadVisibility(View.GONE);
		}

		// The localization row is hidden if the setting is off or if neither location provider is
		// accessible; for example, setting on, GPS off and network on keeps it visible.
		if (AppSettings.isNotificationsLocalizationEnabled(getActivity()) == false || (LocationUtils.isGpsLocationAccessible(getActivity()) == false && LocationUtils.isNetworkLocationAccessible(getActivity()) == false)) {
			this.notificationsLayout.setLocalizationVisibility(View.GONE);
		}

		// Without a notification subscription, background download is switched off so that the
		// toggles start consistent.
		if (this.pushController.isSubscribedToNotifications(getActivity()) == false) {
			this.pushController.allowDownloadInBackground(false);
		}

		// Toggle values are set before the listener is attached, so on a fresh layout these
		// setChecked calls reach no listener and trigger no push calls.
		this.notificationsLayout.setNotificationsToggleButtonValue(this.pushController.isSubscribedToNotifications(getActivity()));
		this.notificationsLayout.setDownloadInBackgroundToggleButtonValue(this.pushController.isSubscribedToDownloadInBackground(getActivity()));
		this.notificationsLayout.setLocalizationToggleButtonValue(this.pushController.isSubscribedToLocalizedNotifications(getActivity()));
		this.notificationsLayout.setNotificationsLayoutListener(this);

		return this.notificationsLayout;
	}

	// ///////////////////////////////////////////////////////////////////////
	// NotificationsLayoutListener
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void onNotificationsToggled(boolean isActivated) {
		if (isActivated == true) {
			this.pushController.subscribeToNotifications(this.subscribedTitleIds);
		}
		else {
			// Turning notifications off also disallows background download and clears both
			// dependent toggles. The listener is detached meanwhile, so those setChecked calls do
			// not re-enter onDownloadInBackgroundToggled or onLocalizationToggled.
			this.pushController.unsubscribeToNotification();
			this.pushController.allowDownloadInBackground(false);
			this.notificationsLayout.setNotificationsLayoutListener(null);
			this.notificationsLayout.setDownloadInBackgroundToggleButtonValue(false);
			this.notificationsLayout.setLocalizationToggleButtonValue(false);
			this.notificationsLayout.setNotificationsLayoutListener(this);
		}
	}

	@Override
	public void onDownloadInBackgroundToggled(boolean isActivated) {
		// Enabling needs at least one title id: it subscribes first if needed, then marks the
		// notifications toggle on without firing onNotificationsToggled. Turning it off, or any
		// request with an empty id list, only disallows background download.
		if (isActivated == true && this.subscribedTitleIds.isEmpty() == false) {
			if (this.pushController.isSubscribedToNotifications(getActivity()) == false) {
				this.pushController.subscribeToNotifications(this.subscribedTitleIds);
			}
			this.pushController.allowDownloadInBackground(true);
			this.notificationsLayout.setNotificationsLayoutListener(null);
			this.notificationsLayout.setNotificationsToggleButtonValue(true);
			this.notificationsLayout.setNotificationsLayoutListener(this);
		}
		else {
			this.pushController.allowDownloadInBackground(false);
		}
	}

	@Override
	public void onLocalizationToggled(boolean isActivated) {
		if (isActivated == true) {
			// Only the network provider is checked here. When it is not accessible, device
			// location is allowed in KioskKitController and a dialog offers the Android location
			// settings; choosing cancel or dismissing the dialog cancels the notifications
			// location instead.
			if (LocationUtils.isNetworkLocationAccessible(getActivity()) == false) {
				KioskKitController.getInstance(getActivity()).setDeviceLocationAllowed(true);

				DialogUtils.showSimpleQuestionDial(getActivity(), 0, getString(com.ralvavan.dp.kioskwidgets.R.string.notifications), getString(com.ralvavan.dp.kioskwidgets.R.string.you_need_to_allow_location_in_your_device_preferences),
						getString(com.ralvavan.dp.kioskwidgets.R.string.ok), getString(com.ralvavan.dp.kioskwidgets.R.string.cancel), new DialogUtils.SimpleQuestionListener() {
							@Override
							public void dialogResponse(boolean isPositiveResponse, Object object1) {
								if (isPositiveResponse) {
									startActivity(LocationUtils.getAndroidLocationSettingsIntent());
								}
								else {
									pushController.cancelNotificationsLocation();
								}
							}

							@Override
							public void dialogCancelled(Object object1) {
								pushController.cancelNotificationsLocation();
							}
						});
			}
			else {
				// With network location available, the notifications location is updated right
				// away.
				this.pushController.updateNotificationsLocation();
			}
		}
		else {
			this.pushController.cancelNotificationsLocation();
		}
	}
}
