/*
 * Callback contract for reporting user activity to a StatsController. It covers page and sub-page
 * visits, link selection, typed actions, and video or podcast playback with duration, value and
 * label.
 */
package com.ralvavan.stats;

import com.ralvavan.dp.reader.model.stats.StatEventType;

/**
 * Listener for the operation controller
 *
 */
public interface StatOperationListener {
    void isAtPage(StatsController controller, String appId, String appName, String page);
    void isAtSubPage(StatsController controller, String appId);
    void selectLink(StatsController controller, String issueId, String linkId);
    void triggerAction(StatsController controller, StatEventType type, String label);
    void watchVideo(StatsController controller, String videoId, long duration, double Value, String label);
    void listenPodcast(StatsController controller, String podcastId, long duration, double Value, String label);
}
