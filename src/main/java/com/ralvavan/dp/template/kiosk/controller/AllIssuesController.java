/*
 * Keeps one shared issue controller that loads issues title by title from the kiosk controller,
 * pages through them with a limit that can be doubled, and reports readiness once each title has
 * answered. initialize reads the stored issues first, then on a background task fills _titles once
 * and calls updateIssues, which starts a fetch round over the titles. Each round counts down one
 * per title, whether the title is skipped as fresh or finished by its paginated callback. The last
 * count runs the end-of-round step, which notifies listeners and allows the next limit increase.
 * _lastUpdateTime, fullyLoadedTitles and issueOffsets persist across rounds and decide which
 * titles are asked for again.
 */
package com.ralvavan.dp.template.kiosk.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.ReaderLauncher;
import com.ralvavan.dp.template.kiosk.support.IssueTaskInfoFactory;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.tasks.TaskInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AllIssuesController extends IssueController {

	/**
	 * Created on the first getInstance call with that call's context; later calls return the same
	 * object whatever context they pass.
	 */
	private static AllIssuesController instance = null;
	/**
	 * Page size sent with each title request; starts at 10 and doubles on each accepted
	 * increaseIssuesLimit call, giving 10, 20, 40 and so on.
	 */
	private int issueLimit = 10;
	private boolean limitIncreased = false;
	/**
	 * Offset per title id sent with its request; set to 0 the first time a title is fetched and
	 * kept as it is afterwards in this class.
	 */
	Map<String, Integer> issueOffsets = new HashMap<>();
	/**
	 * Ids of titles whose last successful answer reported nothing more to load;
	 * clearUpdateTimes(true) leaves their times alone.
	 */
	Set<String> fullyLoadedTitles = new HashSet<>();

	/**
	 * Uptime in milliseconds of each title's last successful answer, or 0 after an error or a
	 * clear; having a key at all means the title has answered at least once, which is what
	 * allTitlesUpdated checks.
	 */
	private HashMap<String, Long> _lastUpdateTime = new HashMap<>();

	private List<Title> _titles = new ArrayList<>();

	private AllIssuesController(Context context) {
		super(context);
	}

	public static AllIssuesController getInstance(Context context) {
		if (instance == null) {
			instance = new AllIssuesController(context);
		}

		return instance;
	}

	@Override
	public void initialize(Context context, IssueControllerListener issuesControllerListener, KioskDialogListener kioskDialogListener) {
		// The application context is kept rather than the one passed in, so the long-lived
		// singleton does not hold on to an activity context.
		_context = context.getApplicationContext();
		_isInitialized = false;

		setIssuesControllerListener(issuesControllerListener);
		setKioskDialogListener(kioskDialogListener);
		// Locally stored issues are loaded first, and the network fetch starts only from their
		// callback; _titles is read from the kiosk controller just once, and later initialize
		// calls reuse it.
		updateIssuesKioskFromDB(new OnIssuesUpdated() {
			@Override
			public void onIssuesUpdated(List<IssueKiosk> kioskIssues) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if (_titles.isEmpty()) {
							_titles = _kkController.getTitles();
						}
						updateIssues();
						return null;
					}
				}.execute();
			}
		});

		_registerSDCard = false;
		_registerConnectivity = false;

		_connectivityReceiver = null;
		_sdCardReceiver = null;
	}

	/**
	 * Doubles issueLimit and starts a new round for titles not yet fully loaded. While
	 * limitIncreased is set, until some round ends, further calls do nothing, and their callback
	 * is never run.
	 */
	public void increaseIssuesLimit(@Nullable Runnable callback) {
		Log.d("DEBUG", "requestIncreaseIssuesLimit " + issueLimit + " " +
				limitIncreased);
		if (!limitIncreased) {
			Log.d("DEBUG", "Increasing limit");
			// The flag blocks further doubling until the current fetch round has completed.
			issueLimit *= 2;
			limitIncreased = true;
			// Only titles with more to load get time 0, so needsUpdate lets them through; fully
			// loaded titles keep their time and are skipped until 15 minutes have passed.
			clearUpdateTimes(true);
			fetchIssues(_titles, callback);
		}
	}

	@Override
	protected void updateIssues() {
		fetchIssues(_titles, null);
	}

	@Override
	protected List<Issue> getIssues() {
		return _kkController.getAllIssues();
	}

	@Override
	public void onReaderCalled(Activity activity, IssueKiosk issueKiosk, String annotationPackage, String startingPage, String readerName, Map<String, Object> extraParams) {
		ReaderLauncher.openReader(activity, issueKiosk, annotationPackage, startingPage, readerName, extraParams);
	}

	@Override
	protected TaskInfo getTaskInfoDownloader(IssueKiosk issueKiosk, boolean isPreview) {
		return new IssueTaskInfoFactory().getTaskInfo(issueKiosk, _context);
	}

	@Override
	public void onLoginCompleted(KioskKitController controller) {
		refreshIssues();
	}

	/**
	 * Requests issues for each title in _titles that needsUpdate allows, using the current
	 * issueLimit and that title's offset. endOfRound runs on the decrement that brings the title
	 * count to zero.
	 */
	private void fetchIssues(Collection<Title> titles, @Nullable final Runnable callback) {
		// One count per title, decremented once for a skipped title and once in a fetched title's
		// callback; AtomicInteger makes each decrement-and-test a single step.
		final AtomicInteger countdownLatch = new AtomicInteger(titles.size());
		// Start of the round in uptime milliseconds, used only for the duration log line.
		final long t = SystemClock.uptimeMillis();
		// Ends the round once the countdown reaches zero. Clearing limitIncreased lets
		// increaseIssuesLimit double the limit again once this round has finished.
		final Runnable endOfRound = new Runnable() {
			@Override
			public void run() {
				notifyIfAllUpdated();
				limitIncreased = false;
				if (callback != null) {
					callback.run();
				}
			}
		};

		for (Title title : _titles) {
			final String titleId = title.getId();
			// Fresh titles still count down, so a round where every title is skipped ends inside
			// this loop; with 3 fresh titles the count goes 2, 1, 0, and the third one runs
			// endOfRound.
			if (!needsUpdate(titleId)) {
				if (countdownLatch.decrementAndGet() == 0) {
					endOfRound.run();
				}
				continue;
			}
			if (!issueOffsets.containsKey(titleId)) {
				issueOffsets.put(titleId, 0);
			}
			Log.d("AllIssuesController", "Starting to fetch issues for " + titleId
					+ ", limit:" + issueLimit + ", offset: " + issueOffsets.get(titleId));

			_kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
				@Override
				public void onIssuesUpdated(Title title, List<Issue> newIssues, ConnectionError error) {
//					 The callback for this rabbit hole is the next method call below
				}

				@Override
				public void onIssuesUpdated(Title title, List<Issue> newIssues, boolean moreToLoad, ConnectionError error) {
					Log.d("AllIssuesController", "update ended (" + titleId + ") "
							+ (newIssues == null ? "null" : newIssues.size()) + ", moreToLoad? " + moreToLoad);
					// Success stamps the current uptime, so the title is skipped for the next 15
					// minutes; moreToLoad false adds it to fullyLoadedTitles, so a later limit
					// increase does not clear its time.
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
						_lastUpdateTime.put(titleId, SystemClock.uptimeMillis());
						if (!moreToLoad) {
							fullyLoadedTitles.add(titleId);
						}
					}
					else {
						// An error stores 0 instead of removing the key. The title still counts as
						// answered in allTitlesUpdated, but needsUpdate asks for it again in the
						// next round.
						_lastUpdateTime.put(titleId, 0L);
						performIssuesErrorOccurred(error);
					}
					// Runs only in the callback that brings the count to zero.
					if (countdownLatch.decrementAndGet() == 0) { // Also sends notification when all are done
						Log.e("AllIssuesController", "updateIssuesForTitles (took "  + (SystemClock.uptimeMillis() -t) + "ms)");
						endOfRound.run();
					}
				}
			}
					, false, issueLimit, issueOffsets.get(titleId));
		}
	}

	/**
	 * With clearIncomplete true, sets time 0 only for titles not in fullyLoadedTitles; with false,
	 * sets 0 for every title. Replacing the value of an existing key is not a structural change to
	 * the HashMap, so putting during the keySet loop is allowed, and allTitlesUpdated answers the
	 * same before and after.
	 */
	private void clearUpdateTimes(boolean clearIncomplete) {
		for (String loadedTitle : _lastUpdateTime.keySet()) {
			if (clearIncomplete && !fullyLoadedTitles.contains(loadedTitle)) {
				_lastUpdateTime.put(loadedTitle, 0L);
				Log.d("DEBUG", "Clearing " + loadedTitle
						+ " that has more to load");
			}
			else if (!clearIncomplete) {
				_lastUpdateTime.put(loadedTitle, 0L);
				Log.d("DEBUG", "Clearing " + loadedTitle);
			}
		}
	}

	/**
	 * Forces every title to be fetched again regardless of the 15-minute window; onLoginCompleted
	 * uses it too.
	 */
	public void refreshIssues() {
		clearUpdateTimes(false);
		updateIssues();
	}

	/**
	 * Runs at the end of each round; listeners are notified and the touch lock released only when
	 * every title in _titles has an entry in _lastUpdateTime.
	 */
	private void notifyIfAllUpdated() {
		if (allTitlesUpdated()) {
			onIssueListUpdated(null);
			TouchLocker.getInstance().unlock();
		}
	}

	/**
	 * True when each title id in _titles has a time entry, including a 0 left by an error or a
	 * clear; an empty _titles gives true.
	 */
	public boolean allTitlesUpdated() {
		boolean hasUpdated = true;
		for (Title title : _titles) {
			if (!_lastUpdateTime.containsKey(title.getId())) {
				hasUpdated = false;
			}
		}
		return hasUpdated;
	}

	@NonNull
	public List<IssueKiosk> getAcquiredIssues() {
		List<IssueKiosk> acquiredIssues = new ArrayList<>();
		for (IssueKiosk issue : _issuesList) {
			if (issue.isAcquired()) {
				acquiredIssues.add(issue);
			}
		}
		return acquiredIssues;
	}


	@NonNull
	public List<IssueKiosk> getAvailableIssues() {
		List<IssueKiosk> availableIssues = new ArrayList<>();
		for (IssueKiosk issue : _issuesList) {
			if (issue.isAvailable()) {
				availableIssues.add(issue);
			}
		}
		return availableIssues;
	}


	/**
	 * Returns false only for a positive time less than 15*60*1000 = 900000 ms old. For example, a
	 * last answer at uptime 1,000,000 checked at 1,500,000 gives 500,000, so the title is skipped;
	 * checked at 2,000,000 the gap is 1,000,000, so it is fetched.
	 */
	private boolean needsUpdate(@NonNull String titleId) {
		// A time of 0 (cleared, or after an error) asks for the title again, however long the
		// device has been up.
		if (_lastUpdateTime.containsKey(titleId) && _lastUpdateTime.get(titleId) > 0) {
			long milliSinceLastUpdate = SystemClock.uptimeMillis() - _lastUpdateTime.get(titleId);
			if (milliSinceLastUpdate < 15*60*1000) {
				Log.w("AllIssuesController", "Doesn't need update, request already made " + milliSinceLastUpdate + "ms ago.");
				return false;
			}
		}
		return true;
	}


	/**
	 * The base class handles the purchase first; then the buy is recorded with KioskStatsManager.
	 */
	@Override
	protected void onPurchaseSuccess(String productId, String transactionId, IssueKiosk issueKiosk, SourceInfo.SourceType sourceType,
			SourceInfo.SourceFormatType sourceFormat) {
		super.onPurchaseSuccess(productId, transactionId, issueKiosk, sourceType, sourceFormat);
		KioskStatsManager.getInstance(_context).trackIssueBuy(_context, issueKiosk, productId);
	}

	/**
	 * After the base class handling, the failed purchase is recorded as a cancelled buy.
	 */
	@Override
	protected void onPurchaseFailed(@NonNull Activity originActivity, String productId, ConnectionError error, boolean isRestore, IssueKiosk issueKiosk) {
		super.onPurchaseFailed(originActivity, productId, error, isRestore, issueKiosk);
		KioskStatsManager.getInstance(_context).cancelIssueBuy(_context, issueKiosk, productId);
	}
}
