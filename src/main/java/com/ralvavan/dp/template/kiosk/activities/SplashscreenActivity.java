/*
 * Holds the splash screen until several conditions are all met, then opens either the forced login
 * screen or the main tab screen and finishes. The conditions are: titles were requested or are
 * already held, the optional interstitial ad has loaded or failed, the minimum splash time has
 * passed, and no clock-error dialog is open. Events that may complete a condition call
 * checkCanStart directly or schedule the shared _checkRunnable on _handler. Connecting starts from
 * onKioskKitInitialized, and onLoginCompleted or onLoginFailed then leads to the titles request.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.controller.AnnotationSyncController;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.codesrousseau.codesrousseau.R;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.List;

/**
 * Listens to the KioskKit controller for initialization, login and error events; the issue
 * callbacks are left empty.
 */
public class SplashscreenActivity extends SmartAdActivity implements
		KioskKitControllerListener, OnKioskKitInitializedListener {

	// -----------------------
	// PROPERTY
	// -----------------------

	private static long START_DELAY = 3000;

	/**
	 * Scheduled start checks and the delayed ad load go through this handler, so removeCallbacks
	 * on it can cancel a pending check.
	 */
	private Handler _handler = SafeHandler.getInstance().createHandler();
	/**
	 * LOADING holds the start back, while LOADED, FAILED and DISABLE let it go on; after onCreate
	 * only the ad response handler changes it.
	 */
	private SmartAdState _smartAdLoadState;

	/**
	 * Set when the controller already holds titles or a title request has answered, even with an
	 * error, so a failed request still lets the splash move on once its dialog is closed.
	 */
	private boolean _titlesRequestPerformed = false;
	private KioskKitController _kkController;

	// Start
	private long _startTime;

	/**
	 * Delay before loadInterstitialAd is called, counted from startSplashscreen.
	 */
	private static final long START_DELAY_SMART_AD = 1000;
	/**
	 * After the interstitial has loaded, the start check waits this long unless
	 * onSmartAdViewHidden checks earlier.
	 */
	private static final long SMART_AD_DURATION = 8000;

	// Annotations sync
	private AnnotationSyncController _annotationsController;

	private static final boolean ANNOTATIONS_SYNCHRONIZATION_ENABLED = true;

	// Date dialog
	private boolean _needCloseDateDialog;

	// -----------------------
	// LIFECYCLE
	// -----------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KioskStatsManager.getInstance(this).trackPageView(this, "splashScreen");

		// Must be set before any check can run, since checkCanStart and remainingSplashTime both
		// measure from it.
		_startTime = System.currentTimeMillis();
		// The value must equal "true" exactly; any other value disables the ad, which then counts
		// as settled at once.
		_smartAdLoadState = getString(R.string.afdptek_public_smartad_enable).equals("true")
				? SmartAdState.LOADING
				: SmartAdState.DISABLE;
				
		buildUI();
	
		// startSplashscreen reads the same ad setting, so the first check is either scheduled
		// after START_DELAY or left to the ad callbacks.
		startSplashscreen();

		_kkController = KioskKitController.getInstance(this);
		_kkController.addKioskKitControllerListener(this);
		_kkController.isInitialized(this);


        // Init annotations
		if (ANNOTATIONS_SYNCHRONIZATION_ENABLED) {
			_annotationsController = new AnnotationSyncController(this);
			_kkController.addKioskKitConnectionListener(_annotationsController);
			_kkController.addKioskKitControllerListener(_annotationsController);
		}

		// Check date
		DeviceUtils.getNetworkDateDifferenceAsync(new DeviceUtils.OnCheckDateDifferenceListener() {
			@Override
			public void onDateDifferenceChecked(long timeDifference) {
				// Math.abs makes a clock that is ahead or behind count alike; e.g. a difference of
				// -700000 ms is past the 600000 ms limit and shows the dialog.
				if (Math.abs(timeDifference) > 1000 * 60 * 10) { // If date is
																	// different
																	// by
																	// more than
																	// 10min
					_needCloseDateDialog = true;
					// While _needCloseDateDialog is true every start check fails, until this
					// runnable clears it.
					showDialogDateError(new Runnable() {
						@Override
						public void run() {
							_needCloseDateDialog = false;
							checkCanStart();
						}
					});
				}
			}
		});
	}

	/**
	 * Inflates a fresh splash layout and sets it as content; onConfigurationChanged calls it again
	 * so the layout matches the new configuration.
	 */
	private void buildUI() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.splashscreen_layout, null, false);
		
		View loginButtonView = contentView.findViewById(R.id.splashscreen_layout_login_linearlayout);
		 View rememberMe = contentView.findViewById(R.id.splashscreen_layout_remember_me_layout);
		
	 	boolean isItReady = KioskKitController.getInstance(this).isLinked();
	 	boolean isForced = AppSettings.isLoginPopupForced(this);
	 	boolean isSuggested = AppSettings.isLoginPopupSuggested(this);
	 	// Boolean.valueOf is true only for "true" in any case; otherwise the remember-me layout
	 	// keeps the visibility set in its layout file.
	 	boolean isRememberMeChkBx = Boolean.valueOf(getString(R.string.afdptek_public_login_remember_me_checkbox_enable));
	 	// The login button is made INVISIBLE, keeping its space, under the same condition that
	 	// makes startMainActivity open KioskForcedLoginActivity.
	 	if (!isItReady && (isForced || isSuggested)) {
	 		loginButtonView.setVisibility(View.INVISIBLE);
	 	}
	 	
	 	if (isRememberMeChkBx) {
	 		rememberMe.setVisibility(View.VISIBLE);
	 	}
		
		setContentView(contentView);
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		buildUI();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reading the titles runs off the UI thread; checkCanStart then runs on the UI thread in
		// onPostExecute.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Titles already held by the controller count as a performed request, and the OR
				// keeps an earlier true from being reset by an empty list.
				_titlesRequestPerformed = _titlesRequestPerformed || !_kkController.getTitles().isEmpty();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				checkCanStart();
			}
		}.execute();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The listener and the pending check removed in onStop are restored, and titles are
		// requested again if a login callback was missed while stopped (once the connection is
		// initialized; before that, the initialization's callback leads to them).
		_kkController.addKioskKitControllerListener(this);
		if (!_titlesRequestPerformed && ConnectionHelper.getInstance(this).isInitialized()) {
			requestTitles();
		}
		startCheckDelayed(remainingSplashTime());
	}

	@Override
	public void onStop() {
		super.onStop();
		// With the listener and pending check gone, a stopped splash does not start the next
		// screen from these sources; onRestart restores both.
		_kkController.removeKioskKitControllerListener(this);
		removeStartCheck();
	}

	// -----------------------
	// PRIVATE METHODS
	// -----------------------

	private void startSplashscreen() {
		if (!isFinishing()) {
			if (getString(R.string.afdptek_public_smartad_enable).equals("true")) {
				// With ads on, no start check is scheduled here; the ad response handler schedules
				// it once the load succeeds or fails.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadInterstitialAd();
					}
				}, START_DELAY_SMART_AD);
			} else {
				startCheckDelayed(START_DELAY);
			}
		}
	}

	private void checkCanStart() {
		// True when waiting is over: the ad has loaded, failed or is disabled. While the ad is
		// LOADING it stays false.
		boolean smartAdSettled = _smartAdLoadState == SmartAdState.LOADED || _smartAdLoadState == SmartAdState.FAILED || _smartAdLoadState == SmartAdState.DISABLE;
		// The comparison is strict: with START_DELAY at 3000, 3000 ms elapsed still fails and 3001
		// passes, which is why remainingSplashTime adds 1.
		boolean splashTimeOver = System.currentTimeMillis() - _startTime > START_DELAY;

		// A splash that has started the next screen starts none again (a dialog closed later
		// checks again).
		if (_titlesRequestPerformed && smartAdSettled && splashTimeOver && !_needCloseDateDialog && !isFinishing()) {
			startMainActivity();

		}
	}

	private void startMainActivity() {
		// Cancels any queued check so it cannot fire after this activity has handed over.
		removeStartCheck();

		boolean isForced = AppSettings.isLoginPopupForced(this);
		boolean isSuggested = AppSettings.isLoginPopupSuggested(this);
		// Login is shown only to an unlinked user and only when the login popup is forced or
		// suggested; otherwise the main tabs open.
		boolean needToStartLoginActivity = (isForced || isSuggested) && !_kkController.isLinked();

		// The splash's own intent extras are passed on, so data the app was launched with reaches
		// the next screen.
		startActivity(new Intent(this, needToStartLoginActivity ? KioskForcedLoginActivity.class : KioskMainTabActivity.class).putExtras(getIntent()));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	private void requestTitles() {
		_kkController.requestAllTitles(new AllTitlesListener() {
			@Override
			public void onAllTitlesFinished(List<TitleInfo> titleInfoList, ConnectionError error) {
				// Set before the error is looked at, so both success and failure count as a
				// performed request.
				_titlesRequestPerformed = true;

				if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
					checkCanStart();
				} else {
					String errorString = error.getMessage();

					// Having no connection, or getting a server error, adds the app-not-run notice
					// to the error message.
					if (!Internet.checkInternetConnection(SplashscreenActivity.this) || error.getType() == ConnectionError.ConnectionErrorType.ServerError) {
						errorString += "\n\n" + getString(R.string.afdptek_dialog_alert_app_not_run);
					}

					if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
						// START_DELAY is static, so this multiplication lasts for the rest of the
						// process. Each further DemoEnable error multiplies it by four again, 3000
						// then 12000 then 48000 ms. The start is checked again once it has passed,
						// whether the dialog is still shown or not.
						SplashscreenActivity.START_DELAY = SplashscreenActivity.START_DELAY * 4;
						startCheckDelayed(START_DELAY);
					}

					// Closing the dialog runs checkCanStart, and since _titlesRequestPerformed is
					// now true the splash can move on after the user dismisses it.
					showDialogError(errorString);
				}
			}

		});
	}

	private void showDialogError(String message) {
		// Nothing is shown once the activity is finishing, and any exception raised while showing
		// the dialog is only printed.
		if (!isFinishing()) {
			try {
				DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(com.ralvavan.moodstocklibrary.R.string.afdpreaderengine_dialog_title_error), message, new Runnable() {
					@Override
					public void run() {
						checkCanStart();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// -- Start check scheduling.
	//
	// --------------------------------------------------------------------------------------------

	public void startCheckDelayed(long delayInMillis) {
		// Removing first keeps at most one check queued, so a later call replaces the earlier
		// delay instead of adding another.
		_handler.removeCallbacks(_checkRunnable);
		_handler.postDelayed(_checkRunnable, delayInMillis);
	}

	public void startCheckImmediately() {
		_handler.removeCallbacks(_checkRunnable);
		// Runs the check at once on the calling thread, after cancelling any queued one.
		_checkRunnable.run();
	}

	public void removeStartCheck() {
		_handler.removeCallbacks(_checkRunnable);
	}

	private long remainingSplashTime() {
		// Time left until checkCanStart's strict comparison passes: e.g. started 1200 ms ago with
		// START_DELAY at 3000 gives 1801, and once the time is over it gives 1.
		return Math.max(0, START_DELAY - (System.currentTimeMillis() - _startTime)) + 1;
	}

	/**
	 * The subscription controller is initialized before its products are refreshed, and the
	 * connection is started last.
	 */
	@Override
	public void onKioskKitInitialized(boolean initialized) {
        ((KioskApplication) getApplicationContext()).getSubscriptionController().initialize(getApplicationContext());	        	
		((KioskApplication) getApplicationContext()).getSubscriptionController().refreshProducts();
		
		_kkController.connect();
	}

	@Override
	public void onLoginCompleted(KioskKitController controller) {
		// Login success and login failure both lead to requestTitles, so the titles are fetched
		// either way.
		requestTitles();
	}

	@Override
	public void onLoginFailed(KioskKitController controller, ConnectionError error) {
		requestTitles();
	}

	@Override
	public void onIssueListUpdated(KioskKitController controller) {

	}

	@Override
	public void onIssueContentUpdated(KioskKitController controller, Issue issue) {

	}

	@Override
	public void onError(KioskKitController controller, ConnectionError error) {
		// Closing this dialog also runs checkCanStart.
		showDialogError(error.getMessage());
	}

	@Override
	public void canRemoveDataForIssue(List<Issue> issue) {

	}

	private enum SmartAdState {
		LOADING, LOADED, FAILED, DISABLE,
	}

	// ----------------------
	// INNER CLASS
	// ----------------------
	private Runnable _checkRunnable = new Runnable() {
		// A single shared instance, so removeCallbacks can find and cancel it.
		@Override
		public void run() {
			checkCanStart();
		}
	};

	// --------------------------------------------------------------------------------------------
	//
	// -- Override Methods (SmartAdActivity).
	//
	// --------------------------------------------------------------------------------------------

	@Override
	protected SASAdView.a_2 getAdResponseHandler() {
		// Handed to the ad view as its load handler: the first a marks the ad as loaded, the
		// second marks a failure.
		return new SASAdView.a_2() {

			@Override
			public void a(com.smartadserver.android.library.d.a_2 adView) {
				Log.i("Sample", "Interstitial loading completed");
				_smartAdLoadState = SmartAdState.LOADED;
				// Keeps the splash up for SMART_AD_DURATION so the interstitial can be seen;
				// hiding the ad earlier ends the wait through onSmartAdViewHidden.
				startCheckDelayed(SMART_AD_DURATION);
			}

			@Override
			public void a(Exception e) {
				Log.i("Sample", "Interstitial loading failed: " + e.getMessage());
				_smartAdLoadState = SmartAdState.FAILED;
				// Waits only for what remains of the splash time, e.g. 1801 ms if the failure came
				// 1200 ms after the start.
				startCheckDelayed(remainingSplashTime());
			}
		};
	}

	// --------------------------------------------------------------------------------------------
	//
	// -- Override Methods (ad view events).
	//
	// --------------------------------------------------------------------------------------------

	@Override
	protected void onSmartAdViewDefault() {
		Log.i("Sample", "onSmartAdViewDefault");

	}

	@Override
	protected void onSmartAdViewExapanded() {
		Log.i("Sample", "onSmartAdViewExapanded");

	}

	@Override
	protected void onSmartAdViewHidden() {
		// Closing the ad replaces the pending wait with an immediate check.
		startCheckImmediately();
	}

	protected void showDialogDateError(Runnable afterDialogClosedRunnable) {

		// The caller's runnable is handed to DialogUtils.showSimpleDialog along with the two date
		// texts and an icon id of 0.
		DialogUtils.showSimpleDialog(this, 0, getResources().getString(com.ralvavan.stats.R.string.annot_date_innacurate), getResources().getString(com.ralvavan.stats.R.string.annot_date_innacurate_please_enable_automatic_date),
				afterDialogClosedRunnable);

	}

}
