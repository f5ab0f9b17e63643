package com.ralvavan.AFDebugTools;

import android.app.Activity;

/**
 * Base of the reader's gallery screens.
 */
public class ReportableActivity extends Activity {
}
