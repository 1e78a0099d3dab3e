/*
 * Stand-in for the HTTP-DNS service's lookup result, which cannot be had here (see README).
 */
package com.yy.gslbsdk;

public class _3f_aaap {
    /** 0 when the lookup succeeded, otherwise an error code */
    public int _3f_airb;
    /** the addresses */
    public String[] _3f_aird;
    /** how many seconds the answer holds */
    public int _3f_airc;
}
