/*
 * Stand-in for the HTTP-DNS service's executor type, which cannot be had here (see README).
 */
package com.yy.gslbsdk.thread;

public class _3f_aacj {
    public interface _3f_aacm extends ThreadPoolMgr.ITaskExecutor {
    }
}
