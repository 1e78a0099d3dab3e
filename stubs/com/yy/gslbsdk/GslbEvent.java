/*
 * Stand-in for the HTTP-DNS service's event type, which cannot be had here (see README).
 */
package com.yy.gslbsdk;

public class GslbEvent {
    public interface _3f_aaaq {
        void onMessage(String info);
    }
}
