/*
 * Mutable holder for one player message: a type code plus optional numeric, string, object and
 * Bundle payloads, which default to zero or null.
 */
package com.yy.transvod.yyplayer;

import android.os.Bundle;

public class MsgParamsEventArgs {
    public int type = 0;
    public long param1 = 0;
    public long param2 = 0;
    public String param3 = null;
    public Object paramObj = null;
    public Bundle bundle = null;
}
