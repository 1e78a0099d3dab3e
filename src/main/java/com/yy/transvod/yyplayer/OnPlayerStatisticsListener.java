/*
 * Callback for player statistics, which arrive either as a string report or as a VodMonitorMetric
 * object.
 */
package com.yy.transvod.yyplayer;

import com.yy.transvod.api.VodMonitorMetric;

public interface OnPlayerStatisticsListener {
    public void handleHiidoStats(String strStats);
    public void handleEagleEyesMetrics(VodMonitorMetric monitorMetric);
}
