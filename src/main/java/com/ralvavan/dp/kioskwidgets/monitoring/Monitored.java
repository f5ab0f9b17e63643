package com.ralvavan.dp.kioskwidgets.monitoring;

/**
 * Something recorded for the debug reports.
 */
public interface Monitored {
}
