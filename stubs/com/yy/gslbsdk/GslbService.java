/*
 * Stand-in for the HTTP-DNS service, which cannot be had here (see README): it answers with the
 * system resolver.
 */
package com.yy.gslbsdk;

import android.content.Context;

import com.yy.gslbsdk.thread.ThreadPoolMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Lookups run on the caller's thread and give a fixed 30-second ttl or error code 1; getService
 * reuses one instance, and the executor, context, device id and both options are stored but never
 * read.
 */
public class GslbService {
    /** error code of a name the resolver does not know */
    public static final int ERROR_UNKNOWN_HOST = 1;
    /** the JDK resolver's default time, in seconds, that a found address is kept */
    private static final int TTL_SECONDS = 30;
    private static final String VERSION = "gslb-stand-in-1.0";

    private static GslbService sService = null;

    private Context mContext;
    private String mAppId;
    private String mDeviceId;
    private ThreadPoolMgr.ITaskExecutor mExecutor;
    private GslbEvent.Listener mListener;
    private boolean mOptionO;
    private boolean mOptionR;

    public static synchronized GslbService getService(Context context, String appId,
            ThreadPoolMgr.ITaskExecutor executor, String deviceId) {
        if (sService == null) {
            sService = new GslbService();
        }
        sService.mContext = context;
        sService.mAppId = appId;
        sService.mExecutor = executor;
        sService.mDeviceId = deviceId;
        return sService;
    }

    public DnsResult getIpsByHost(String host) {
        DnsResult result = new DnsResult();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            result.ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                result.ips[i] = addresses[i].getHostAddress();
            }
            result.ttl = TTL_SECONDS;
        } catch (UnknownHostException e) {
            result.errorCode = ERROR_UNKNOWN_HOST;
        }
        GslbEvent.Listener listener = mListener;
        if (listener != null) {
            listener.onMessage("lookup " + host + " app=" + mAppId + " code=" + result.errorCode
                    + (result.ips != null ? " ips=" + String.join(",", result.ips) : ""));
        }
        return result;
    }

    public String getVersion() {
        return VERSION;
    }

    public void setEventListener(GslbEvent.Listener listener) {
        mListener = listener;
    }

    public void _3f_airo(boolean enable) {
        mOptionO = enable;
    }

    public void _3f_airr(boolean enable) {
        mOptionR = enable;
    }
}
