package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Starts the reader on an issue: the launch options are put as extras; the issue's folder is found
 * from its zave id ("ExtraUniqueZaveID"), the type of its document read from its document.xml (a
 * PDF document names its file), and the intent of the reader activity handed to the listener.
 */
public class ReaderFactory implements IReaderFactory {

	public static final String EXTRA_DOCUMENT_PATH = "ExtraDocumentPath";
	public static final String EXTRA_DOCUMENT_TYPE = "ExtraDocumentType";
	public static final String EXTRA_READER_KEY = "ExtraReaderKey";
	public static final String EXTRA_INTEGRITY_FINGERPRINT = "ExtraIntegrityFingerprint";
	public static final String EXTRA_INTEGRITY_ISSUE_ID = "ExtraIntegrityIssueId";
	public static final String EXTRA_UNIQUE_ZAVE_ID = "ExtraUniqueZaveID";

	private static final String READER_ACTIVITY = "com.ralvavan.dp.reader.ReaderActivity";

	private final Activity activity;
	private final Bundle extras = new Bundle();

	public ReaderFactory(Activity activity, String readerKey) {
		this.activity = activity;
		extras.putString(EXTRA_READER_KEY, readerKey);
	}

	@Override
	public void putExtraIntegrityInfo(String fingerprint, String issueId) {
		extras.putString(EXTRA_INTEGRITY_FINGERPRINT, fingerprint);
		extras.putString(EXTRA_INTEGRITY_ISSUE_ID, issueId);
	}

	@Override
	public void putExtra(String key, String value) {
		extras.putString(key, value);
	}

	@Override
	public void putExtra(String key, boolean value) {
		extras.putBoolean(key, value);
	}

	@Override
	public void putExtra(String key, Serializable value) {
		extras.putSerializable(key, value);
	}

	/** Reads the document's type away from the main thread; the listener is called on the main thread. */
	@Override
	public void start(final EventsListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Intent intent = buildIntent();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDocTypeDetermined(intent);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDocTypeDeterminationException(e);
						}
					});
				}
			}
		}, "ReaderFactory").start();
	}

	private Intent buildIntent() throws Exception {
		String zaveId = extras.getString(EXTRA_UNIQUE_ZAVE_ID);
		if (zaveId == null) {
			throw new IllegalArgumentException("No " + EXTRA_UNIQUE_ZAVE_ID);
		}
		File documentXml = new File(ZaveDownloadManager.getInstance(activity).getZavePath(zaveId), "document.xml");
		if (!documentXml.isFile()) {
			throw new FileNotFoundException(documentXml.getPath());
		}
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(activity.getPackageName(), READER_ACTIVITY));
		intent.putExtras(extras);
		intent.putExtra(EXTRA_DOCUMENT_PATH, documentXml.getPath());
		intent.putExtra(EXTRA_DOCUMENT_TYPE, documentType(documentXml));
		return intent;
	}

	/** A document whose root names a PDF file is a PDF document. */
	private static Constants.AVEDocumentType documentType(File documentXml) throws Exception {
		InputStream in = new FileInputStream(documentXml);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			while (parser.next() != XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					throw new IllegalArgumentException("No document in " + documentXml);
				}
			}
			return parser.getAttributeValue(null, "pdf") != null ? Constants.AVEDocumentType.AVEDocumentTypePdf
					: Constants.AVEDocumentType.AVEDocumentTypeMag;
		} finally {
			in.close();
		}
	}
}
