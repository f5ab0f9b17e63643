/*
 * Instrumentation tests that run a DownloadUrlTask on a fixed remote URL into the app cache
 * directory, then check flags set by its listeners. One test lets the download finish and expects
 * progress and completion events and the file on disk; the other cancels mid-download and expects
 * the cancel event. setUp runs before each test: it deletes any leftover file, resets the flags
 * and builds a fresh task with its listeners. The flags are AtomicBooleans because listeners set
 * them while the test thread reads them after waiting.
 */
package com.ralvavan.utils.web.tests;

import android.test.InstrumentationTestCase;
import android.util.Log;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.utils.web.DownloadUrlTask;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class DownloadUrlTaskTest extends InstrumentationTestCase {
	private final String URL = "http://data.content-host.example/httpapi/file/907a1eb0d5fa6f4f39c91eb56a082a70/complete.zave";
	private String _destPath;
	private File _destFile;
	private DownloadUrlTask _task;
	private AtomicBoolean _progressListenerCalled;
	private AtomicBoolean _cancelListenerCalled;
	private AtomicBoolean _completeListenerCalled;
	private GenericEvent<String[]> _completeListener;
	private SimpleEvent _cancelListener;
	private GenericEvent<SimpleProgress> _progressListener;
	private GenericEvent<Exception> _exceptionListener;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_destPath = getInstrumentation().getContext().getCacheDir().toString() + File.separator + "toto.zave";
		_destFile = new File(_destPath);
		// A file left by an earlier run would let the exists check in testDownload pass without
		// this run writing it.
		if (_destFile.exists())
		{
			_destFile.delete();
		}
		_completeListenerCalled = new AtomicBoolean(false);
		_progressListenerCalled = new AtomicBoolean(false);
		_cancelListenerCalled = new AtomicBoolean(false);
		_task = new DownloadUrlTask(getInstrumentation().getContext(), URL, _destPath);
		
		// The listeners are registered as weak listeners; the listener fields keep a reference
		// to each for the whole test.
		_task.addWeakCompleteListener(_completeListener = new GenericEvent<String[]>() {
			@Override
			public void performed(Object sender, EventArgs<String[]> pArgs) {
				Log.e("Test", "Complete");
				_completeListenerCalled.set(true);
			}
		});
		
		_task.addWeakCancelListener(_cancelListener = new SimpleEvent() {
			
			@Override
			public void performed(Object sender) {
				Log.e("Test", "Canceled");
				_cancelListenerCalled.set(true);
			}
		});
		
		_task.addWeakProgressListener(_progressListener = new GenericEvent<SimpleProgress>() {

			@Override
			public void performed(Object sender, EventArgs<SimpleProgress> pArgs) {
				Log.e("Test", "Progress: " + pArgs.getValue1().getProgress());
				_progressListenerCalled.set(true);
			}
		});
		
		
		// Any exception the task reports is treated as a test failure.
		_task.addWeakExceptionListener(_exceptionListener = new GenericEvent<Exception>() {

			@Override
			public void performed(Object sender, EventArgs<Exception> pArgs) {
				pArgs.getValue1().printStackTrace();
				Assert.assertTrue(false);
			}
			
		});
		
	}
	
	public void testDownload() throws Exception {		
		_task.execute();
		// get() blocks until the task's work ends; the short sleep after it leaves time for the
		// listener calls.
		_task.get();
		Thread.sleep(500);
		assertTrue(_progressListenerCalled.get());
		assertTrue(_completeListenerCalled.get());
		assertTrue(_destFile.exists());		
	}
	
	public void testCancelDownload() throws Exception {				
		_task.execute();		
		// Waiting five seconds lets the download start, so cancel(true) hits it while running
		// rather than before it begins.
		Thread.sleep(5000);
		_task.cancel(true);
		try{
			// get() on a cancelled task throws CancellationException instead of returning a
			// result.
			_task.get();
		} catch (CancellationException ce) {
			//Ok, this is what is suppose to happen
		}
		//let time for the event to be sent
		Thread.sleep(500);
		assertTrue(_cancelListenerCalled.get());
	}

}
