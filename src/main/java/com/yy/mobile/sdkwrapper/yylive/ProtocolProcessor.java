/*
 * Wraps the proto client's channel session behind a single enum instance. Most calls build a
 * ChannelRequests or ProtoMessages request from their ids and send it on the current ProtoSession,
 * while service subscriptions and chat messages go through the client's request sender.
 * initialize() must run first to start a background HandlerThread and a LiveHandler on its looper.
 * initEventHandler() then attaches that handler and the caller's callback to the shared protocol
 * listener, which also becomes the session listener. Channel passwords live in a preference store
 * under per-channel keys, and reading one removes it.
 */
package com.yy.mobile.sdkwrapper.yylive;

import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.yy.mobile.ProtocolListener;
import com.yy.mobile.cuc;
import com.yy.mobile.sdkwrapper.SdkWrapper;
import com.yy.mobile.util.dub;
import com.yy.mobile.util.dud;
import com.yy.mobile.util.log.dxt;
import com.yy.mobile.util.pref.dyz;
import com.garvato.core.a.MessageInfo;
import com.yyproto.b.ChannelRequests;
import com.yyproto.b.ProtoClient;
import com.yyproto.b.ProtoMessages;
import com.yyproto.b.ProtoSession;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * YYLive SDK内部使用，外部勿调用
 * 协议请求封装统一处理
 *
 */
enum ProtocolProcessor implements LiveProtocol {
    /**
     * The lone constant makes the processor a process-wide singleton, so all callers share one
     * handler thread.
     */
    INSTANCE;

    private static final String TAG = "LiveProtocolProcessor";

    /**
     * Guards initialize so that repeated or concurrent calls start at most one thread.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean(false);

    private HandlerThread mThread;
    /**
     * Null until initialize() runs, so initEventHandler requires initialize to have been called
     * first.
     */
    private LiveHandler mHandler;

    @Override
    public void initialize() {
        // compareAndSet lets only the first caller through. Later calls, even after release(),
        // return without creating a new thread.
        if (!mInitialized.compareAndSet(false, true)) return;
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new LiveHandler(mThread.getLooper());
    }

    @Override
    public void release() {
        // Only detaches the handler from the listener. The thread and mInitialized are left as
        // they are, so initEventHandler can attach the same handler again.
        SdkWrapper.getInstance().getProtocolListener().removeHandler(mHandler);
    }

    @Override
    public void initEventHandler(@NonNull cuc eventCallback) {
        mHandler.setEventHandler(eventCallback);
        ProtocolListener l = SdkWrapper.getInstance().getProtocolListener();
        // The same listener is set on the session and registered with the client's event
        // dispatcher.
        getSession().setListener(l);
        ProtoClient.getInstance().getEventDispatcher().register(l);
        // Removing before adding keeps the handler registered once even if this method runs
        // repeatedly.
        l.removeHandler(mHandler);
        l.addHandler(mHandler);
    }

    @Override
    public void reqBulletin(final long channelAsid, final long channelSid) {
        // Both ids are narrowed to int, so only their low 32 bits reach the request.
        final ProtoMessages.BulletinReq bulletinReq = new ProtoMessages.BulletinReq((int) channelAsid, (int) channelSid);
        getSession().sendRequest(bulletinReq);
    }

    @Override
    public void subscribeService(int[] services, boolean isSubscribe) {
        // Both branches send through the client's request sender rather than the session.
        if (isSubscribe) {
            ProtoMessages.SubscribeServiceReq subscribeServiceReq = new ProtoMessages.SubscribeServiceReq(services);
            ProtoClient.getInstance().getRequestSender().send(subscribeServiceReq);
        } else {
            ProtoMessages.UnsubscribeServiceReq unsubscribeReq = new ProtoMessages.UnsubscribeServiceReq(services);
            ProtoClient.getInstance().getRequestSender().send(unsubscribeReq);
        }
    }


    @Override
    public void join(long topSid, long subSid, SparseArray<byte[]> profiles) {
        // Passes the fixed default-charset bytes of "app_join" as the fourth argument.
        getSession().join(topSid, subSid, profiles, "app_join".getBytes());
    }

    @Override
    public void join(final long channelAsid, final long channelSid, final SparseArray<byte[]> profiles, int extra, byte[] extendInfo) {
        getSession().joinWithExtra(channelAsid, channelSid, profiles, extra, extendInfo);
    }

    @Override
    public void leave() {
        getSession().leave();
    }

    @Override
    public void changeSubChannel(final long currentTopSid, final long conmmunitysid, final String markUuid) {
        // markUuid must be non-null, since its bytes are taken directly.
        final ChannelRequests.ChangeSubChannelReq changeSubChannelReq = new ChannelRequests.ChangeSubChannelReq(currentTopSid, conmmunitysid, markUuid.getBytes());
        getSession().sendRequest(changeSubChannelReq);
    }

    @Override
    public void saveChannelPassword(final long topSid, final long subSid, final String password) {
        try {
            // Uses the key format sub_pwd_<topSid>_<subSid>; for example, topSid 100 and subSid 5
            // give sub_pwd_100_5, the same key fetchChannelPassword reads. Any entry stored under
            // it is removed, and failures are logged, not thrown.
            final String key = "sub_pwd_" + topSid + "_" + subSid;
            if (dyz.aeix().aekg(key)) {
                dyz.aeix().aekd(key);
            }
        } catch (Exception e) {
            dxt.aedk(this, "saveChannelPassword error! topSid = " + topSid + ", subSid = " + subSid + ", error = " + e.toString());
        }
    }

    @Override
    public String fetchChannelPassword(final long topSid, final long subSid) {
        String pwd = null;
        try {
            final String key = "sub_pwd_" + topSid + "_" + subSid;
            String temp = null;
            // Reading consumes the entry because it is removed right after. A second fetch for the
            // same channel therefore returns an empty string.
            if (dyz.aeix().aekg(key)) {
                temp = dyz.aeix().aejm(key);
                dyz.aeix().aekd(key);
            }
            if (temp != null) {
                // The stored string is passed through dub.acre before it is returned.
                pwd = dub.acre(temp);
            }
        } catch (Exception e) {
            dxt.aedk(this, "getSavedChannelPassword error! topSid = " + topSid + ", subSid = " + subSid + ", error = " + e.toString());
        }

        // Returns an empty string, never null, when nothing was stored or any step threw.
        return pwd != null ? pwd : "";
    }

    @Override
    public void requestSubChannelInfo(final long topSid, final long subSid) {
        // Lists both the top and sub ids in the request, with topSid also given as the first
        // argument.
        final ChannelRequests.SubChannelInfoReq req = new ChannelRequests.SubChannelInfoReq(topSid, new long[]{topSid, subSid}, true);
        getSession().sendRequest(req);
    }

    @Override
    public void requestChannelInfo(final long channelSid) {
        final ChannelRequests.ChannelInfoReq req = new ChannelRequests.ChannelInfoReq(channelSid);
        getSession().sendRequest(req);
    }

    @Override
    public void subscribeOnlineStatChangeEvent(final long channelSid, final boolean reset) {
        final ChannelRequests.OnlineStatSubscribeReq subscribeReq = new ChannelRequests.OnlineStatSubscribeReq(channelSid, reset, 3);
        getSession().sendRequest(subscribeReq);
    }

    @Override
    public void requestSubChannelUserStructByPos(final long communitySid, final long channelSid, int num) {
        // Asks for num users starting at position 0 of channelSid, while the request's sid is set
        // to communitySid. The send result is only logged.
        final ChannelRequests.ChannelUserListReq listReq = new ChannelRequests.ChannelUserListReq(channelSid, 0, num);
        listReq.setSid(communitySid);
        int result = getSession().sendRequest(listReq);
        dxt.aedg(TAG, "requestChannelOnlineList result:" + result + ", subSid:" + channelSid + ", num:" + num);
    }

    @Override
    public void requestOnlineCount(final long topSid) {
        // topSid fills both id arguments.
        final ChannelRequests.OnlineCountReq req = new ChannelRequests.OnlineCountReq(topSid, topSid);
        getSession().sendRequest(req);
    }

    @Override
    public void sendMessage(MessageInfo msgInfo, String msg) {
        // A null msgInfo is logged and nothing is sent.
        if (msgInfo != null) {
            final ProtoMessages.SendMessageReq sendMessageReq = new ProtoMessages.SendMessageReq(msgInfo.topSid, msgInfo.subSid, msgInfo.uid, msgInfo.nickname, msgInfo.type);
            // Field 1 defaults to "0"; a non-empty extra from msgInfo replaces it.
            sendMessageReq.setExtra(1, "0".getBytes());
            // msgInfo.extra and msgInfo.content must be non-null, because their lengths are read
            // directly.
            if (msgInfo.extra.length > 0)
                sendMessageReq.setExtra(1, msgInfo.extra);
            if (msgInfo.content.length > 0)
                sendMessageReq.setContent(3, msgInfo.content);
            // msg is set last, so it replaces msgInfo.content in field 3 whenever dud.acsa(msg) is
            // false. Otherwise a non-empty msgInfo.content stays.
            if (!dud.acsa(msg)) {
                sendMessageReq.setContent(3, msg.getBytes());
            }
            // Sent through the request sender, not the session.
            ProtoClient.getInstance().getRequestSender().send(sendMessageReq);
        } else {
            dxt.aedk(TAG, "sendMessage req is null");
        }
    }

    @Override
    public void reqSubChannelAdminList(final long topSid, final long subSid) {
        // The admin list holds only subSid.
        ArrayList<Long> adminList = new ArrayList<>();
        adminList.add(subSid);
        ChannelRequests.SubChannelAdminListReq request = new ChannelRequests.SubChannelAdminListReq(topSid, adminList);
        dxt.aedg(TAG, "sessPullSubChAdminReq currentChannelInfo.topSid = " + topSid + " currentChannelInfo.subSid = " + subSid);
        getSession().sendRequest(request);
    }

    @Override
    public void queryUserForbidden(final long topSid, final long subSid, final long uid) {
        ChannelRequests.QueryUserForbiddenReq req = new ChannelRequests.QueryUserForbiddenReq(topSid, subSid, uid);
        getSession().sendRequest(req);
    }

    @Override
    public void changeMicStatus(final long topSid, final boolean on) {
        ChannelRequests.ChangeMicStatusReq req = new ChannelRequests.ChangeMicStatusReq(topSid, on);
        // The request's sid is set to topSid as well.
        req.setSid(topSid);
        getSession().sendRequest(req);
    }

    @Override
    public void changeMicUser(long sid, boolean apply) {
        // apply false sends ReleaseMicReq and apply true sends ApplyMicReq. Both carry sid as
        // their sid.
        if (!apply) {
            ChannelRequests.ReleaseMicReq req = new ChannelRequests.ReleaseMicReq();
            req.setSid(sid);
            getSession().sendRequest(req);
        } else {
            ChannelRequests.ApplyMicReq req = new ChannelRequests.ApplyMicReq();
            req.setSid(sid);
            getSession().sendRequest(req);
        }
    }

    @Override
    public void changeMicUserByAdmin(long uid, long sid, boolean on) {
        if (on) {
            ChannelRequests.MicUserOnByAdminReq req = new ChannelRequests.MicUserOnByAdminReq(sid, uid);
            getSession().sendRequest(req);
        } else {
            ChannelRequests.MicUserOffByAdminReq req = new ChannelRequests.MicUserOffByAdminReq(sid, uid);
            getSession().sendRequest(req);
        }
    }

    @Override
    public void processMicInvited(long asid, long uid, boolean isOn) {
        ChannelRequests.MicInvitedReq req = new ChannelRequests.MicInvitedReq();
        // Here the request's sid holds the user's uid while asid goes in topSid. isOn maps to
        // accept 1 or 0.
        req.setSid(uid);
        req.topSid = asid;
        if (isOn) {
            req.accept = 1;
        } else {
            req.accept = 0;
        }
        getSession().sendRequest(req);
    }

    @Override
    public void reqMicInvited(long sid, long subSid, long appUid, boolean bOnMicInvite) {
        // appUid goes to the constructor, and bOnMicInvite sets the invite flag.
        ChannelRequests.MicInviteReq req = new ChannelRequests.MicInviteReq(appUid);
        req.invite = bOnMicInvite;
        req.topSid = sid;
        req.subSid = subSid;
        getSession().sendRequest(req);
    }

    @Override
    public void reqPrivateChat(long asid, long uid, String nickname, String strText) {
        ChannelRequests.PrivateChatReq req = new ChannelRequests.PrivateChatReq(asid, nickname);
        req.setSid(uid);
        req.setText(strText);
        getSession().sendRequest(req);
    }

    @Override
    public void queryUserStruct(final long topSid, @NonNull final long[] uids) {
        final ChannelRequests.UserStructReq req = new ChannelRequests.UserStructReq();
        req.setSid(topSid);
        req.uids = uids;
        getSession().sendRequest(req);
    }

    @Override
    public void forbitUser(final long topSid, final long subSid, final long uid, final boolean forbidon, final byte[] visiterNick) {
        ChannelRequests.ForbidUserReq req = new ChannelRequests.ForbidUserReq(subSid, uid, forbidon, topSid, visiterNick);
        getSession().sendRequest(req);
    }

    @Override
    public void reqSubChannelForbiddenList(final long topSid, final long subSid) {
        ChannelRequests.SubChannelForbiddenListReq req = new ChannelRequests.SubChannelForbiddenListReq(topSid, subSid);
        getSession().sendRequest(req);
    }

    @Override
    public void reqForbitText(final long topSid, final long subSid, final int on) {
        ChannelRequests.ForbidTextReq req = new ChannelRequests.ForbidTextReq(topSid, subSid, on);
        getSession().sendRequest(req);
    }

    @Override
    public void changeUserRole(final long topSid, final long subSid, final long uid, final int onoff, final int webRole) {
        // Only webRole 200 sends the final flag as false. Every other role sends true, and the
        // other arguments are the same in both branches.
        if (webRole == 200) {
            ChannelRequests.UserRoleReq req = new ChannelRequests.UserRoleReq(subSid, uid, topSid, onoff, webRole, false);
            getSession().sendRequest(req);
        } else {
            ChannelRequests.UserRoleReq req = new ChannelRequests.UserRoleReq(subSid, uid, topSid, onoff, webRole, true);
            getSession().sendRequest(req);
        }
    }

    @Override
    public void reqUserPermissions(final long topSid, final long subSid) {
        ChannelRequests.UserPermissionsReq req = new ChannelRequests.UserPermissionsReq(topSid, subSid);
        getSession().sendRequest(req);
    }

    @Override
    public long getSid() {
        // Reads the id from whichever session ProtoClient holds at call time.
        return getSession().getSid();
    }

    @Override
    public long getSubSid() {
        return getSession().getSubSid();
    }

    /**
     * Looked up on every call rather than cached, so each request goes to the client's current
     * session.
     */
    private ProtoSession getSession() {
        return ProtoClient.getInstance().getSession();
    }
}
