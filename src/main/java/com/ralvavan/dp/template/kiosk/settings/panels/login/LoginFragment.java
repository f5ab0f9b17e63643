/*
 * Lets the user link the device to an account with email and password, or unlink it, and keeps the
 * panel in step with connectivity and link state. LoginLayout reports user actions here, and the
 * fragment validates them, locks touch input and hands them to an AccountController. The
 * controller's results arrive in onAccountLinked, onAccountUnlinked and showInfoDialog. Those
 * unlock touch, refresh the layout and, on a clean result, call connect on the shared
 * KioskKitController.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.main.section.KioskSection;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.support.GoogleAnalyticsTracker;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.moodstocklibrary.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;

public class LoginFragment extends Fragment implements AccountControllerListener, KioskDialogListener, LoginLayout.LoginListener {
	// ///////////////////////////////////////////////////////////////////////
	// Members
	// ///////////////////////////////////////////////////////////////////////

	private LoginLayout loginLayout;
	private KioskKitController kioskKitController;
	/**
	 * Created in onCreateView, so it stays null until the first view is built.
	 */
	private AccountController accountController;

	// ///////////////////////////////////////////////////////////////////////
	// Life Cycle
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KioskStatsManager.getInstance(getActivity()).trackPageView(getActivity(), "account");
	}

	/**
	 * Builds a new LoginLayout and AccountController for every view, passing this fragment as the
	 * layout listener and as both controller listeners; onStart, onResume and updateLayout need
	 * these fields to be set already.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.kioskKitController = KioskKitController.getInstance(getActivity());

		// Build the layout and initialize the AccountController
		this.loginLayout = new LoginLayout(getActivity(), this);
		this.loginLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.accountController = new AccountController(getActivity());
		this.accountController.initialize(this, this);

		return this.loginLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.accountController.onStart();
	}

	/**
	 * Registers for account results and dialog requests before resuming the controller, then
	 * refreshes the layout so it shows the current connectivity and link state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		accountController.addAccountControllerListener(this);
		accountController.setKioskDialogListener(this);
		accountController.onResume();

		updateLayout(true);
	}

	/**
	 * Unregisters in the reverse order of onResume, so this fragment is registered with the
	 * controller only while it is resumed.
	 */
	@Override
	public void onPause() {
		accountController.setKioskDialogListener(null);
		accountController.removeAccountControllerListener(this);
		accountController.onPause();

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.accountController.onStop();
	}

	public void updateLayout(boolean isAnimationNeeded) {
		// Defaults to online when no activity is attached, since the connectivity check needs one.
		boolean isInternetConnectionAvailable = true;

		if (getActivity() != null) {
			isInternetConnectionAvailable = Internet.checkInternetConnection(getActivity());
		}

		boolean isAccountLinked = this.kioskKitController.isLinked();
		this.loginLayout.updateLayout(isInternetConnectionAvailable, isAccountLinked, isAnimationNeeded);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Account Controller Listener
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void addAccountActionListener(AccountActionListener accountActionListener) {
	}

	/**
	 * Result of a link started by onLogin, ignored when the fragment is not attached. On NoError
	 * the kiosk connects and no dialog appears; on UserCancelNoError neither happens; any other
	 * type shows the error's message in a dialog.
	 */
	@Override
	public void onAccountLinked(String userID, ConnectionError httpError) {
		if (isAdded() == true) {
			KioskStatsManager.getInstance(getActivity()).loginUser(getActivity(), userID);

			// Releases the lock taken in onLogin.
			TouchLocker.getInstance().unlock();
			updateLayout(true);
			// A session of the linked account is opened, so that the shelves show what it has.
			if (httpError.getType() == ConnectionError.ConnectionErrorType.NoError) {
				this.kioskKitController.connect();
			}

			if ((httpError.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError) && (httpError.getType() != ConnectionError.ConnectionErrorType.NoError)) {
				DialogUtils.showSimpleDialog(getActivity(), 0, this.getString(R.string.error), httpError.getMessage(), null);
			}
		}
	}

	/**
	 * Result of an unlink started by onUnlink: logs the user out of stats, unlocks touch and
	 * reconnects on NoError, then finishes the whole activity when an account is mandatory, or
	 * else refreshes the panel.
	 */
	@Override
	public void onAccountUnlinked(ConnectionError httpError) {
		if (isAdded() == true) {
			KioskStatsManager.getInstance(getActivity()).logoutUser(getActivity(), "");
			TouchLocker.getInstance().unlock();
			if (httpError.getType() == ConnectionError.ConnectionErrorType.NoError) {
				this.kioskKitController.connect();
			}

			if (this.isAdded() == true) {
				if (AppSettings.isAccountMandatory(getActivity()) == true) {
					getActivity().finish();
				}
				else {
					updateLayout(true);
				}
			}
		}
	}

	/**
	 * Asks a yes/no question for the controller and passes the answer to listener; touch is
	 * unlocked first, releasing the lock taken by onLogin or onUnlink, so the question can be
	 * answered.
	 */
	@Override
	public void showInfoDialog(int id, String message, String error, DialogUtils.SimpleQuestionListener listener) {
		if (isAdded() == true) {
			TouchLocker.getInstance().unlock();
			String positiveButton = getString(com.ralvavan.stats.R.string.yes);
			String negativeButton = getString(com.ralvavan.stats.R.string.no);
			DialogUtils.showSimpleQuestionDial(getActivity(), id, message, error, positiveButton, negativeButton, listener);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Login Listener
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void onLogin(String email, String password) {
		// Email is checked before password, so with both empty only the email message appears and
		// the controller is not called.
		if (TextUtils.isEmpty(email) == true) {
			this.loginLayout.setErrorMessage(true, getString(com.codesrousseau.codesrousseau.R.string.afdptek_login_email_missing));
		}
		else if ((TextUtils.isEmpty(password) == true)) {
			this.loginLayout.setErrorMessage(true, getString(com.codesrousseau.codesrousseau.R.string.afdptek_login_password_missing));
		}
		else {
			// Tracks the action
			GoogleAnalyticsTracker googleAnalyticsTracker = new GoogleAnalyticsTracker(getActivity());
			googleAnalyticsTracker.sendEvent("Account", "login");

			// Update UI before Login
			this.loginLayout.setErrorMessage(false, "");
			// Stays locked until onAccountLinked or showInfoDialog unlocks it.
			TouchLocker.getInstance().lock();

			// Switches the main tab activity to LIBRARY before linking starts: dispatch receives a
			// SectionListener and the LIBRARY argument, casts them and calls onSectionChanged.
			DispatchListenersManager.getInstance().perform(new DispatchEvent1(KioskMainTabActivity.SectionListener.class) {
				@Override
				public void dispatch(Object object, Object t1) {
					performSectionChange((KioskMainTabActivity.SectionListener) object, (KioskSection) t1);
				}

				public void performSectionChange(KioskMainTabActivity.SectionListener object, KioskSection t1) {
					object.onSectionChanged(t1);
				}
			}, KioskSection.LIBRARY);

			// Link the account
			if (AppSettings.isAccountCreationAllowed(getActivity()) == true) {
				this.accountController.linkOrCreateAccount(email, password, false);
			}
			else {
				this.accountController.linkDeviceWithUser(email, password, false);
			}
		}
	}

	/**
	 * Touch stays locked while the controller asks to confirm the unlink; showInfoDialog or
	 * onAccountUnlinked releases it.
	 */
	@Override
	public void onUnlink() {
		TouchLocker.getInstance().lock();
		this.accountController.promptUnlink();
	}

	/**
	 * The null check covers calls made before onCreateView has created the controller.
	 */
	@Override
	public void onRememberMeChanged(boolean checked) {
		if (this.accountController != null) {
			this.accountController.setUserDataPersistent(checked);
		}
	}

	/**
	 * Opens the link in an app that handles ACTION_VIEW for its URI; startActivity throws
	 * ActivityNotFoundException when none does.
	 */
	@Override
	public void onOpenUrl(String webLink) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(webLink));
		startActivity(i);
	}
}
