/*
 * Holds the statistics of one playback, filled by parse from the JSON that
 * MediaPlaySession.statistics builds with the same keys.
 */
package com.yy.transvod.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playback's statistics, read from the JSON string the session sends with callback 5009.
 */
public class VodMonitorMetric {
    public String url;
    /** ms */
    public int totalTime;
    /** ms */
    public int playedTime;
    /** bytes */
    public long size;
    public int stalls;

    /**
     * Returns null when stats is not a JSON object.
     */
    public static VodMonitorMetric parse(String stats) {
        try {
            JSONObject json = new JSONObject(stats);
            VodMonitorMetric metric = new VodMonitorMetric();
            // A missing url stays null; missing or unparsable number fields become 0.
            metric.url = json.optString("url", null);
            metric.totalTime = json.optInt("totalTime");
            metric.playedTime = json.optInt("playedTime");
            metric.size = json.optLong("size");
            metric.stalls = json.optInt("stalls");
            return metric;
        } catch (JSONException e) {
            return null;
        }
    }
}
