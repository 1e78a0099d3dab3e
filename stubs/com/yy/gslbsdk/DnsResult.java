/*
 * Stand-in for the HTTP-DNS service's lookup result, which cannot be had here (see README).
 */
package com.yy.gslbsdk;

public class DnsResult {
    /** 0 when the lookup succeeded, otherwise an error code */
    public int errorCode;
    /** the addresses */
    public String[] ips;
    /** how many seconds the answer holds */
    public int ttl;
}
