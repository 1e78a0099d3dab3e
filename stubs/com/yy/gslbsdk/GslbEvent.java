/*
 * Stand-in for the HTTP-DNS service's event type, which cannot be had here (see README).
 */
package com.yy.gslbsdk;

public class GslbEvent {
    public interface Listener {
        void onMessage(String info);
    }
}
