/*
 * Shows a full-screen image view and drives ConnectionHelper through a fixed test sequence.
 * onCreate initializes the helper from a certificate file on external storage; only when that
 * callback reports success does it connect, with this activity as the ConnectionListener, and
 * start the tests. Results then arrive through the listener methods. A successful connection
 * triggers a source request for one issue and a request for all titles, and a preview result puts
 * its bitmap into the view. Most other callbacks only log the error message or do nothing.
 */
package com.ralvavan.dp.connection.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.zave.ZavePart;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TestActivity extends Activity implements ConnectionListener
{
	/**
	 * Tag for this activity's own logs; some callbacks log under other tags instead.
	 */
	private static final String TAG = "DPConnection";
	
	/**
	 * Null until onCreate assigns it, so every method using it relies on onCreate having run
	 * first.
	 */
	ConnectionHelper dpConnect = null;
	/**
	 * The only content view; onIssuePreviewFinished writes bitmaps into it.
	 */
	ImageView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		
		if (Debug.LOGENABLED)
		{
			Log.i(TAG, "onCreate");
		}
		
		this.view = new ImageView(this);
		this.view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(this.view);
		
		// The helper is stored in a field before initialize so that the anonymous callback can
		// reach it through TestActivity.this.
		this.dpConnect = ConnectionHelper.getInstance(this);
		// The path is the external storage root followed by a fixed relative path, and initialize
		// reads the certificate from it.
		String ciFilePath = Environment.getExternalStorageDirectory() + "/myKiosk/certificat.aveapp";
		
		this.dpConnect.initialize(ciFilePath, new OnConnectionHelperInitializedListener()
		{
			@Override
			public void onConnectionHelperInitialized(boolean v_initializationSuccess) 
			{
				// On failure nothing follows: no connect, no tests, so none of this activity's
				// listener methods fire.
				if(v_initializationSuccess)
				{
					// Passing the activity makes it the receiver of onConnectionEtablished and the
					// other ConnectionListener callbacks.
					TestActivity.this.dpConnect.connect(TestActivity.this);
					// Runs right after connect returns, without waiting for
					// onConnectionEtablished.
					launchTests();
				}
			}
		});
	}
	
	private void launchTests()
	{
		// Single entry point for the test suites; it runs pushTests only.
		this.pushTests();
	}
	
	private void inAppTests()
	{
		Log.d(TAG, "inAppTests");
		
		// Credential connect whose listener only logs the outcome message.
		this.dpConnect.connect("test@test.test", "1234", new OnConnectionEstablishedListener() {
			
			@Override
			public void onConnectionEtablished(ConnectionError connectionError)
			{
				Log.d(TAG, "test " + connectionError.getMessage());
			}
		}, true);
		
		this.dpConnect.getAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error)
			{
				for(TitleInfo t :  allTitles)
				{
					// Each title gets its own request, with new Date(0), the epoch, as the date
					// argument.
					dpConnect.getIssuesForTitle(
		    				t.getId(), new Date(0), ConnectionGlobals.IssueAvailability.All, null, 
		    			   	 	new AllIssuesListener() {
		    					
		    					@Override
		    					public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error)
		    					{
		    						Log.i(TAG, "onAllIssuesFinished, error:" + error.getMessage() + " allIssues:" + allIssues.size());
		    						for(IssueInfo i : allIssues)
		    						{
		    							Log.d(TAG, i.getId()) ;
		    						}
		    					}
		    				});
				}
			}
		});
		
		this.dpConnect.addIssueToCurrentAccount("9B21C53D3DD310D771A2C7B5AA82D3F6", "truc", "truc", "3", true, new OnIssueAddedListener()
		{
			
			@Override
			public void onIssueAdded(String issueId, ConnectionError error, String request)
			{
				Log.d(TAG, "onIssueAdded : error:\"" +  error.getMessage() + "\" requestId:" + request);
			}
		});
	}
	
	private void accountTests()
	{
		this.dpConnect.getAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error)
			{
				// Only the first title is queried, so the list must hold at least one entry.
				dpConnect.getIssuesForTitle(
						allTitles.get(0).getId(), null, ConnectionGlobals.IssueAvailability.All, null, 
						   	 	new AllIssuesListener() {
								
								@Override
								public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {
								}
							});
			}
		});
	}
	
	/**
	 * Holds two strings that stay empty unless the two-argument constructor is used.
	 */
	public class Hashes
	{
		private String hash = "";
		private String hashUBIH = "";
		
		Hashes()
		{
			
		}
		
		Hashes(String v_hash, String v_hashUBIH)
		{
			this.hash = v_hash;
			this.hashUBIH = v_hashUBIH;
		}
	}
	
	private void pushTests()
	{	
		// Subscribes with an empty string and null, passing this so that the result reaches
		// onNotificationSubscribed.
		this.dpConnect.subscribeToNotifications("", null, this);
	}
	
	@Override
	public void onUserSubscriptionsFinished(String userId, List<ProductInfo> userSubscriptions, ConnectionError error) {
	}
	
	@Override
	public void onConnectionEtablished(ConnectionError error)
	{
		// Success is signalled by an error object whose type is NoError, not by a null error, so
		// the object is dereferenced on every call.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
		{
			// Requests the source for one fixed issue id; the listener ignores the result.
			this.dpConnect.getSourceForIssue("730323899D7F4F5FA4801634405338DB", "", null, new SourceIssueListener() 
			{				
				@Override
				public void onIssueSourceFinished(String issueId, String sourceId, String path, String userId,
						ConnectionError error, List<ZavePart> parts) {
					
				}
			});
			
			this.dpConnect.getAllTitles(new AllTitlesListener() {
				
				@Override
				public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
					// Logs the whole title list via its toString under a separate tag.
					Log.e("Test", allTitles.toString());
					
				}
			});
		}
	}
	
	@Override
	public void onAccountCreationFinished(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperAccountCreationDidFinishWithError: " + error.getMessage());
	}
	
	@Override
	public void onLookUpAccountFinished(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperLookUpDidFinishWithError: " + error.getMessage());
	}
	
	@Override
	public void onAccountLinked(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperLinkDidFinishWithError: " + error.getMessage());		
	}
	
	@Override
	public void onAccountUnlinked(ConnectionError error)
	{
		Log.e("DPConnect", "ConnectionHelperUnlinkDidFinishWithError: " + error.getMessage());
	}
	
	@Override
	public void onIssueThumbFinished(HashMap<String, Object> result) 
	{
	}
	
	@Override
	public void onIssueMiniThumbFinished(HashMap<String, Object> result) 
	{
	}
	
	@Override
	public void onIssuePreviewFinished(HashMap<String, Object> result) 
	{
		// The result map carries the preview under the key "image", cast here to a Bitmap and
		// shown in the view.
		Bitmap myBitmap = (Bitmap) result.get("image");
		view.setImageBitmap(myBitmap);
	}
	
	@Override
	public void onIssueSummaryFinished(HashMap<String, Object> result) 
	{
	}
	
	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> result, ConnectionError error) 
	{
	}

	@Override
	public void onNotificationSubscribed(ConnectionError error)
	{
		// The message is logged whether or not subscription succeeded.
		Log.d(TAG, "onSubscribed : " + error.getMessage());
		
	}
	
	@Override
	public void onNotificationUnsubscribed(ConnectionError error)
	{
		Log.d(TAG, "onUnsubscribed : " + error.getMessage());
	}
	
	@Override
	public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues,
			ConnectionError error) 
	{
	}
	
	@Override
	public void onIssueSourceFinished(String issueId, String sourceId, String path, String userId,
			ConnectionError error, List<ZavePart> parts) 
	{
		
	}

	@Override
	public void onTransactionRestored(ConnectionError error,
			String transactionId) {
	}
}
