/*
 * The status codes of ChannelConfigManager and SubscribeManager for each stage that can fail: no
 * server, a reply that is not hex, one that does not decrypt, and one that is not XML.
 */
package com.alnoria.rokplayer.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alnoria.rokplayer.android.channels.ChannelConfigManager;
import com.alnoria.rokplayer.android.subscribe.SubscribeManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ManagerStatusTest {

    /**
     * Made only of characters that are not all hex digits ('<' is not one), so the reply fails at
     * the hex stage, the second status in each expected string.
     */
    private static final String NOT_HEX = "<MediaConfig/>";
    /**
     * Thirty hex digits, an even count, so it gets past hex decoding and fails at the next stage,
     * as the third expected status shows.
     */
    private static final String NOT_DECRYPTABLE = "00112233445566778899aabbccddee";
    /**
     * Encrypted and hex-encoded the way BackendServer builds a reply, so only the final XML parse
     * fails.
     */
    private static final String NOT_XML = new String(BackendServer.hex(BackendServer.encrypt("not xml".getBytes(StandardCharsets.UTF_8))), StandardCharsets.US_ASCII);

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the manager singletons and cached settings so each test gets fresh instances.
        AppTestSupport.resetApp();
    }

    private interface Call {
        int status();
    }

    /**
     * The status of the call with no server, then with a server answering each bad reply.
     */
    private static String statuses(Call call) throws Exception {
        // The first status is taken before any server listens, giving the no-server code.
        StringBuilder statuses = new StringBuilder().append(call.status());
        for (final String reply : new String[] {NOT_HEX, NOT_DECRYPTABLE, NOT_XML}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.DEFAULT_PORT), 0);
            // Every path gets the same 200 reply, so the codes differ only by how far the body
            // gets.
            server.createContext("/", exchange -> {
                byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            });
            server.start();
            try {
                statuses.append(' ').append(call.status());
            } finally {
                // stop(0) frees the port at once, and the finally does it even when the call
                // throws, so the next reply can bind it again.
                server.stop(0);
            }
        }
        // Four codes in order, for example "-4 -5 -6 -7" for a channel update.
        return statuses.toString();
    }

    @Test
    public void channelUpdateGivesACodeForEachFailedStage() throws Exception {
        // Passes null as the second argument; the four codes run consecutively from -4.
        assertEquals("-4 -5 -6 -7", statuses(() -> ChannelConfigManager.getInstance().updateChannels(context, null)));
    }

    @Test
    public void subscribeCallsGiveACodeForEachFailedStage() throws Exception {
        SubscribeManager manager = SubscribeManager.getInstance();
        // All three subscribe calls share one range, -102 to -105, for the same four stages.
        assertEquals("-102 -103 -104 -105", statuses(() -> manager.retrieveSubscribeOptionsList(context)));
        assertEquals("-102 -103 -104 -105", statuses(() -> manager.processSubscription(context, "month-1")));
        assertEquals("-102 -103 -104 -105", statuses(() -> manager.processCancellation(context, "month-1")));
    }
}
