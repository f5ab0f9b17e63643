package com.ralvavan.dp.reader;

/**
 * The reader activity of this application: the reader intents name ReaderActivity, and the kiosk
 * starts this one in its place.
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
