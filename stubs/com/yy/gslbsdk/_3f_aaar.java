/*
 * Stand-in for the HTTP-DNS service, which cannot be had here (see README): it answers with the
 * system resolver.
 */
package com.yy.gslbsdk;

import android.content.Context;

import com.yy.gslbsdk.thread.ThreadPoolMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class _3f_aaar {
    /** error code of a name the resolver does not know */
    public static final int ERROR_UNKNOWN_HOST = 1;
    /** the JDK resolver's default time, in seconds, that a found address is kept */
    private static final int TTL_SECONDS = 30;
    private static final String VERSION = "gslb-stand-in-1.0";

    private static _3f_aaar sService = null;

    private Context mContext;
    private String mAppId;
    private String mDeviceId;
    private ThreadPoolMgr.ITaskExecutor mExecutor;
    private GslbEvent._3f_aaaq mEvent;
    private boolean mOptionO;
    private boolean mOptionR;

    public static synchronized _3f_aaar getService(Context context, String appId,
            ThreadPoolMgr.ITaskExecutor executor, String deviceId) {
        if (sService == null) {
            sService = new _3f_aaar();
        }
        sService.mContext = context;
        sService.mAppId = appId;
        sService.mExecutor = executor;
        sService.mDeviceId = deviceId;
        return sService;
    }

    public _3f_aaap _3f_airi(String host) {
        _3f_aaap result = new _3f_aaap();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            result._3f_aird = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                result._3f_aird[i] = addresses[i].getHostAddress();
            }
            result._3f_airc = TTL_SECONDS;
        } catch (UnknownHostException e) {
            result._3f_airb = ERROR_UNKNOWN_HOST;
        }
        GslbEvent._3f_aaaq event = mEvent;
        if (event != null) {
            event.onMessage("lookup " + host + " app=" + mAppId + " code=" + result._3f_airb
                    + (result._3f_aird != null ? " ips=" + String.join(",", result._3f_aird) : ""));
        }
        return result;
    }

    public String _3f_airs() {
        return VERSION;
    }

    public void _3f_airy(GslbEvent._3f_aaaq event) {
        mEvent = event;
    }

    public void _3f_airo(boolean enable) {
        mOptionO = enable;
    }

    public void _3f_airr(boolean enable) {
        mOptionR = enable;
    }
}
