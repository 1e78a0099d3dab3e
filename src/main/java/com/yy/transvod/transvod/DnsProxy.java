/*
 * Answers host-name lookups through GslbService and returns the results as byte arrays from static
 * methods; nativeClassInit is declared native. setContext stores the application context and
 * copies config fields. After that, each lookup or version query gets a GslbService from
 * getGslbService while holding mLock. Lookup replies are encoded as "success|ips|ttl" or
 * "fail|code" strings.
 */
package com.yy.transvod.transvod;

import android.content.Context;
import android.util.Log;

import com.yy.gslbsdk.DnsResult;
import com.yy.gslbsdk.GslbEvent;
import com.yy.gslbsdk.GslbService;
import com.yy.gslbsdk.thread._3f_aacj;
import com.yy.transvod.utils.TLog;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import java.util.ArrayList;
import java.util.List;

public class DnsProxy {
    /**
     * Both flags are compile-time constants. With GSLB set to true, every lookup returns from its
     * GSLB branch.
     */
    private static final boolean USE_GSLB_DNS = true;
    private static final boolean USE_SMART_DNS = false;

    private static Context mApplicationContext = null;
    private static GslbDnsEvent sGslbDnsEvent = null;
    /**
     * Filled field by field in setContext. Later reassignments in the caller's own config object
     * are not seen here.
     */
    private static YYPlayerProtocol.PlayerConfig mPlayerConfig = new YYPlayerProtocol.PlayerConfig();

    /**
     * Shared lock that serializes building the service and calling it across threads.
     */
    protected static Object mLock = new Object();

    /**
     * Logs every message the service reports through its listener.
     */
    protected static class GslbDnsEvent implements GslbEvent.Listener {
        @Override
        public void onMessage(String info) {
            TLog.info(this, info);
        }
    }

    public static void release() {
    }

    public static void SetHttpDnsAddr(String addrs, String port) {
        if (USE_GSLB_DNS) {
            String[] ips = addrs.split(",");

            if (ips != null && ips.length > 0) {
                List<String> ipList = new ArrayList<String>();
                for (String ip : ips) {
                    ipList.add(ip);
                }
            }
        }
    }

    public static void setDefaultHttpDnsAddr(boolean needSet) {
    }

    public static void setDnsCacheExpireTimeMs(long expiresMs) {
    }

    public static void setCacheMaxExpireTime(long maxExpiresSec) {
    }

    public static void setDnsCacheExpireTimeMs(String host, long expiresMs) {
    }

    public static long getNextRequstId() {
        return 0;
    }

    public static void cancelRequest(String host, long requestId) {
    }

    public static byte[] getClientWanIp() {
        return null;
    }

    /**
     * Returns the bytes of "success|ip1,ip2,|" followed by ttl when errorCode is 0; every
     * address is followed by a comma. Otherwise it returns "fail|" followed by errorCode. timeoutMs
     * and netType are ignored.
     */
    public static byte[] getHostByName(String host, long timeoutMs, int netType) {
        if (USE_GSLB_DNS) {
            String rets = new String();

            synchronized (mLock) {
                // result is dereferenced directly, so getIpsByHost must return a non-null result.
                DnsResult result = getGslbService().getIpsByHost(host);
                if (result.errorCode == 0) {
                    rets += "success|";
                    for (String ip : result.ips) {
                        rets += ip;
                        rets += ",";
                    }
                    rets += "|";
                    rets += result.ttl;
                } else {
                    rets += "fail|";
                    rets += result.errorCode;
                }

            }
            Log.i("gslbdns", "getHostByname ret =" + rets);
            // getBytes uses the platform default charset.
            return (rets == null) ? null : rets.getBytes();
        }

        if (USE_SMART_DNS) {
            return null;
        }

        return null;
    }


    public static native void nativeClassInit();

    public static void setUUid(String uuid) {

    }

    /**
     * Returns the same encoding as getHostByName; timeout, type and reqId are not read.
     */
    public static byte[] getByNameWithReqId(String host, long timeout, int type,
            long reqId) {
        if (USE_GSLB_DNS) {
            String rets = new String();

            synchronized (mLock) {
                DnsResult result = getGslbService().getIpsByHost(host);
                if (result.errorCode == 0) {
                    rets += "success|";
                    for (String ip : result.ips) {
                        rets += ip;
                        rets += ",";
                    }
                    rets += "|";
                    rets += result.ttl;
                } else {
                    rets += "fail|";
                    rets += result.errorCode;
                }
            }
            Log.i("gslbdns", "getByNameWithReqId ret =" + rets);

            return (rets == null) ? null : rets.getBytes();
        }

        if (USE_SMART_DNS) {
            return null;
        }

        return null;
    }

    public static void csDnsSetHostCacheExpireTime(String host, long expireTime) {
    }

    /**
     * Returns the service's version string as bytes, or null when the service gives none.
     */
    public static byte[] getSdkVersion() {
        if (USE_GSLB_DNS) {
            String sdkVersion = null;
            synchronized (mLock) {
                sdkVersion = getGslbService().getVersion();
            }

            return (sdkVersion == null) ? null : sdkVersion.getBytes();
        }

        if (USE_SMART_DNS) {
            return null;
        }

        return null;
    }

    /**
     * Must run before any lookup, because getGslbService reads the application context and event
     * handler stored here. The app id, device id, localize and executor fields are copied from
     * config.
     */
    public static void setContext(Context context, YYPlayerProtocol.PlayerConfig config) {
        // Stores the application-wide context rather than the caller's context, because the field
        // is static and outlives the caller.
        mApplicationContext = context.getApplicationContext();
        mPlayerConfig.mGslbAppId = config.mGslbAppId;
        mPlayerConfig.mDeviceId = config.mDeviceId;
        mPlayerConfig.mLocalize = config.mLocalize;
        mPlayerConfig.mExecutor = config.mExecutor;

        synchronized (mLock) {
            // Created once and then attached to the service on every getGslbService call.
            if (sGslbDnsEvent == null) {
                sGslbDnsEvent = new GslbDnsEvent();
            }
        }

    }

    /**
     * An empty app id is replaced with "transvod" and written back into mPlayerConfig, so later
     * calls use it too. The stored executor is cast to the service's executor type, and a
     * different type throws ClassCastException. The listener and two boolean switches are applied
     * again on every call.
     */
    private static GslbService getGslbService() {
        if (mPlayerConfig.mGslbAppId == null || mPlayerConfig.mGslbAppId.length() == 0) {
            mPlayerConfig.mGslbAppId = "transvod";
        }
        GslbService service = GslbService.getService(
                mApplicationContext, mPlayerConfig.mGslbAppId,
                (_3f_aacj._3f_aacm) mPlayerConfig.mExecutor, mPlayerConfig.mDeviceId);
        service.setEventListener(sGslbDnsEvent);

        service._3f_airo(true);
        service._3f_airr(true);

        return service;
    }

    /**
     * Only the context is reset. The config and listener remain, so setContext has to run again
     * before the next lookup.
     */
    public static void clearData() {
        mApplicationContext = null;
    }
}
