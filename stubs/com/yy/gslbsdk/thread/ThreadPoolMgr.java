/*
 * Stand-in for the HTTP-DNS service's thread pool type, which cannot be had here (see README).
 */
package com.yy.gslbsdk.thread;

public class ThreadPoolMgr {
    public interface ITaskExecutor {
    }
}
