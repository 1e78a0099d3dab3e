/*
 * Checks DnsProxy's host lookups: the answers it returns as bytes, and the event lines read from
 * Robolectric's log under the tag GslbDnsEvent. There is one event line per lookup, naming the
 * host, the app id, the error code and the addresses.
 */
package com.yy.transvod.transvod;

import static com.yy.transvod.yyplayer.BasePlayerConstant.MSG_PLAYING;
import static org.junit.Assert.*;

import android.view.TextureView;

import com.yy.transvod.PlayerTestBase;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class DnsProxyTest extends PlayerTestBase {
    private static List<String> events() {
        return ShadowLog.getLogsForTag("GslbDnsEvent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void downloadsLookUpTheirHostWithThePlayersConfig() throws Exception {
        YYPlayerProtocol player = YYPlayerProtocol.Factory.createYYPlayer(context, null, new TextureView(context),
                new YYPlayerProtocol.PlayerConfig("vodapp", "device-1", "cn"));
        players.add(player);
        player.setOnMessageWrapperListener(listener);
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAYING);
        assertEquals(1, requests.get());
        assertTrue(events().stream().anyMatch(line -> line.startsWith("lookup localhost app=vodapp code=0 ips=127.0.0.1")));
    }

    @Test
    public void lookupsAnswerSuccessWithEveryAddressOrFail() {
        DnsProxy.setContext(context, new YYPlayerProtocol.PlayerConfig());
        // A success is "success|", then one or more addresses each followed by a comma, then
        // "|30", the TTL in seconds. A failure is "fail|1", where 1 is the unknown-host error
        // code.
        String pattern = "success\\|([^,|]+,)+\\|30";
        assertTrue(new String(DnsProxy.getHostByName("localhost", 1000, 0)).matches(pattern));
        assertTrue(new String(DnsProxy.getByNameWithReqId("localhost", 1000, 0, 7)).matches(pattern));
        // Names under .invalid are reserved and never resolve, so this lookup fails.
        assertEquals("fail|1", new String(DnsProxy.getHostByName("nothing.invalid", 1000, 0)));
        assertEquals("fail|1", new String(DnsProxy.getByNameWithReqId("nothing.invalid", 1000, 0, 8)));
        // Four lookups above give four events, so each call logs exactly one.
        assertEquals(4, events().size());
    }

    @Test
    public void versionDefaultAppIdAndClearedContext() {
        assertEquals("gslb-stand-in-1.0", new String(DnsProxy.getSdkVersion()));
        // The default config, a null app id and an empty app id must all fall back to
        // app=transvod.
        for (YYPlayerProtocol.PlayerConfig config : new YYPlayerProtocol.PlayerConfig[] {new YYPlayerProtocol.PlayerConfig(),
                new YYPlayerProtocol.PlayerConfig(null, "device-1", "cn"), new YYPlayerProtocol.PlayerConfig("", "device-1", "cn")}) {
            DnsProxy.setContext(context, config);
            DnsProxy.getHostByName("localhost", 1000, 0);
            assertTrue(events().get(events().size() - 1).startsWith("lookup localhost app=transvod "));
        }
        // After clearData, lookups must still succeed.
        DnsProxy.clearData();
        assertTrue(new String(DnsProxy.getHostByName("localhost", 1000, 0)).startsWith("success|"));
    }
}
