/*
 * Callback that receives each player message as a MsgParamsEventArgs and is registered through
 * setOnMessageWrapperListener.
 */
package com.yy.transvod.yyplayer;

public interface OnMessageListenerWrapper {
    void handleMsg(MsgParamsEventArgs args);
}
