/*
 * Tests Chat requests through ExampleHost against host.chatServer, with a Peer on its own socket
 * acting as player 900. A typical test sets up, signs in as a guest and connects, keeping the
 * guest's id in me. It then checks three kinds of answer: the direct reply from host.request, the
 * listener events that host.plugin gathers in its reply list and that event() finds, and what the
 * Peer receives. Listener registrations are handed on with send() and get no reply. The Peer is
 * created lazily by peer(), before any message aimed at it, and is closed before the host.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Chat through HivePlugin as the signed-in AuthV4 player, against the chat server stand-in; a second
 * player (a Peer on its own connection) sends and receives what the game's player does.
 */
@RunWith(FreshAppRunner.class)
public class ChatJobsTest {
    /**
     * The player id the Peer announces when it connects; tests use it to address the Peer and to
     * filter events by sender.
     */
    private static final long PEER_ID = 900;

    private ExampleHost host;
    /**
     * Null until a test first calls peer().
     */
    private Peer peer;
    /**
     * The guest's player id, set by signInAndConnect; tests that never call it leave it 0.
     */
    private long me;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() throws IOException {
        // peer is only created when a test asks for it, so it may still be null here.
        if (peer != null) {
            peer.close();
        }
        host.close();
    }

    @Test
    public void connectJoinsAsTheSignedInPlayer() throws Exception {
        // Listeners are registered before connecting so that onConnected is heard.
        send(chat("addConnectionListener", ",\"uniqueKey\":\"conn\""));
        send(chat("addDirectMessageListener", ",\"uniqueKey\":\"dm\""));
        JSONObject reply = signInAndConnect();

        assertEquals(0, code(reply));
        assertTrue(host.request(chat("isConnected", "")).getBoolean("isConnected"));
        assertNotNull(event("onConnected"));
        // The Peer is created after connect and sends a direct message to me; the 300 ms run lets
        // the plugin deliver it to the dm listener.
        peer().call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "hi"));
        host.runFor(300);
        assertEquals(PEER_ID, event("onDirectMessage").getJSONObject("message").getLong("from"));
    }

    @Test
    public void connectBeforeSignInNeedsSignIn() throws Exception {
        // Setup without sign-in, so connect has no player to join as.
        host.request(SETUP);
        JSONObject reply = host.request(chat("connect", ""));

        assertEquals(ResultAPI.Code.AuthV4NeedSignIn.getValue(), code(reply));
        assertFalse(host.request(chat("isConnected", "")).getBoolean("isConnected"));
    }

    @Test
    public void requestsBeforeConnectAnswerNotConnected() throws Exception {
        host.request(SETUP);
        host.request(GUEST);

        // After sign-in but without connect, a channel query is refused with ChatNotConnected
        // rather than sent.
        assertEquals(ResultAPI.Code.ChatNotConnected.getValue(), code(host.request(chat("getChannelsByUser", ""))));
    }

    @Test
    public void createdChannelIsListedWithItsMembers() throws Exception {
        signInAndConnect();
        assertEquals(0, code(createChannel("c1", "lobby")));
        createChannel("c2", "guild hall");

        // The params field is a JSON string. The channelName filter matches part of a name, so
        // "hall" finds only c2, "guild hall", and totalCount counts only the filtered channels.
        JSONObject page = host.request(chat("getChannels", ",\"params\":\"{\\\"channelName\\\":\\\"hall\\\"}\""));
        assertEquals(1, page.getJSONArray("channels").length());
        assertEquals("c2", page.getJSONArray("channels").getJSONObject(0).getString("channelId"));
        assertEquals(1, page.getJSONObject("channelPage").getInt("totalCount"));
        // getChannelsByUser lists both channels the guest created, including c1, which the filter
        // left out.
        assertEquals(2, host.request(chat("getChannelsByUser", "")).getJSONArray("channels").length());
        JSONObject info = host.request(chat("getChannelInfo", ",\"channelId\":\"c1\""));
        assertEquals(me, info.getJSONObject("channel").getLong("owner"));
        assertEquals(me, info.getJSONArray("members").getJSONObject(0).getLong("playerId"));
        assertEquals(1, host.request(chat("getChannelMembers", ",\"channelId\":\"c1\"")).getJSONArray("members").length());
        // The Peer's own listing returns both channels too.
        assertEquals(2, peer().call("getChannels", new JSONObject()).getJSONArray("channels").length());
    }

    @Test
    public void enterAndExitChannelReachTheOtherMembers() throws Exception {
        signInAndConnect();
        // The Peer owns p1, so the guest enters a channel it did not create.
        peer().call("createChannel", new JSONObject().put("channelId", "p1").put("channelName", "peer's"));

        assertEquals(0, code(host.request(chat("enterChannel", ",\"params\":\"{\\\"channelId\\\":\\\"p1\\\"}\""))));
        // Peer.event waits up to 5 s for the member event, which carries the guest's id.
        assertEquals(me, peer.event("onEnteredMember").getJSONObject("member").getLong("playerId"));
        assertEquals(2, peer.call("getChannelMembers", new JSONObject().put("channelId", "p1")).getJSONArray("members").length());
        assertEquals(0, code(host.request(chat("exitChannel", ",\"channelId\":\"p1\""))));
        assertEquals(me, peer.event("onExitedMember").getJSONObject("member").getLong("playerId"));
        // After the exit only the Peer is left in its channel.
        assertEquals(1, peer.call("getChannelMembers", new JSONObject().put("channelId", "p1")).getJSONArray("members").length());
    }

    @Test
    public void deleteChannelRemovesItForItsMembers() throws Exception {
        signInAndConnect();
        createChannel("c1", "lobby");
        peer().call("enterChannel", new JSONObject().put("channelId", "c1"));

        assertEquals(0, code(host.request(chat("deleteChannel", ",\"channelId\":\"c1\""))));
        assertEquals("c1", peer.event("onDeletedChannel").getJSONObject("channel").getString("channelId"));
        assertEquals(0, peer.call("getChannels", new JSONObject()).getJSONArray("channels").length());
    }

    @Test
    public void serverRefusalsMapToChatCodes() throws Exception {
        signInAndConnect();
        peer().call("createChannel", new JSONObject().put("channelId", "p1").put("channelName", "peer's"));

        // An empty channel name is refused as an invalid param, and deleting the Peer's channel is
        // refused with a general response error; p1 still exists afterwards.
        assertEquals(ResultAPI.Code.ChatInvalidParam.getValue(), code(createChannel("c1", "")));
        assertEquals(ResultAPI.Code.ChatResponseError.getValue(), code(host.request(chat("deleteChannel", ",\"channelId\":\"p1\""))));
        assertEquals(1, peer.call("getChannels", new JSONObject()).getJSONArray("channels").length());
    }

    @Test
    public void channelMessagesGoBothWaysAndAreQueried() throws Exception {
        signInAndConnect();
        createChannel("c1", "lobby");
        peer().call("enterChannel", new JSONObject().put("channelId", "c1"));
        send(chat("addChannelListener", ",\"uniqueKey\":\"ch\""));

        // With a uniqueKey the send gets a reply that echoes it, and the params field is itself a
        // JSON string.
        JSONObject sent = host.request(chat("sendMessageWithChannelSendMessageParams",
                ",\"uniqueKey\":\"s1\",\"params\":\"{\\\"channelId\\\":\\\"c1\\\",\\\"message\\\":\\\"hello\\\"}\""));
        assertEquals(0, code(sent));
        assertEquals("s1", sent.getString("uniqueKey"));
        assertEquals("hello", peer.event("onChannelMessage").getJSONObject("message").getString("message"));
        peer.call("sendChannelMessage", new JSONObject().put("channelId", "c1").put("message", "hey"));
        host.runFor(300);
        // Filters by sender PEER_ID so that only the Peer's message matches.
        JSONObject heard = event("onChannelMessage", PEER_ID);
        // Channel events carry the uniqueKey of the channel listener that heard them.
        assertEquals("ch", heard.getString("uniqueKey"));
        assertEquals("hey", heard.getJSONObject("message").getString("message"));

        // The query lists both messages under response.content in the order they were sent.
        JSONObject query = host.request(chat("ChannelMessageListQuery", ",\"channel\":\"{\\\"channelId\\\":\\\"c1\\\"}\",\"params\":\"{}\""));
        JSONArray content = query.getJSONObject("response").getJSONArray("content");
        assertEquals("hello", content.getJSONObject(0).getString("message"));
        assertEquals("hey", content.getJSONObject(1).getString("message"));
    }

    @Test
    public void channelMessagesAreQueriedWithoutParams() throws Exception {
        signInAndConnect();
        createChannel("c1", "lobby");
        host.request(chat("sendMessageWithChannelSendMessageParams",
                ",\"uniqueKey\":\"s1\",\"params\":\"{\\\"channelId\\\":\\\"c1\\\",\\\"message\\\":\\\"hello\\\"}\""));

        // With no params field the query still succeeds.
        JSONObject query = host.request(chat("ChannelMessageListQuery", ",\"channel\":\"{\\\"channelId\\\":\\\"c1\\\"}\""));
        assertEquals(0, code(query));
        assertEquals("hello", query.getJSONObject("response").getJSONArray("content").getJSONObject(0).getString("message"));
    }

    @Test
    public void messageWithoutUniqueKeyIsSentWithNoReply() throws Exception {
        signInAndConnect();
        // The Peer must be connected for the direct message to reach it.
        peer();
        // Takes the reply count before sending, so any reply to this request would show as growth.
        int before = host.plugin.getReplies().size();

        host.plugin.executeNative(chat("sendMessageWithDirectSendMessageParams", ",\"params\":\"{\\\"toPlayerId\\\":" + PEER_ID + ",\\\"message\\\":\\\"psst\\\"}\""));
        assertEquals("psst", peer.event("onDirectMessage").getJSONObject("message").getString("message"));
        host.runFor(300);
        // With no uniqueKey the message still reaches the Peer, but the plugin adds no reply.
        assertEquals(before, host.plugin.getReplies().size());
    }

    @Test
    public void directMessagesReachBothListenerKinds() throws Exception {
        signInAndConnect();
        send(chat("addDirectMessageListener", ",\"uniqueKey\":\"dm\""));
        send(chat("addUserListener", ",\"uniqueKey\":\"user\""));

        peer();
        // The Peer is connected before the send so that the message has a receiver.
        JSONObject sent = host.request(chat("sendMessageWithDirectSendMessageParams",
                ",\"uniqueKey\":\"d1\",\"params\":\"{\\\"toPlayerId\\\":" + PEER_ID + ",\\\"message\\\":\\\"psst\\\"}\""));
        assertEquals(0, code(sent));
        assertEquals("d1", sent.getString("uniqueKey"));
        assertEquals(me, peer.event("onDirectMessage").getJSONObject("message").getLong("from"));
        peer.call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "back"));
        host.runFor(300);
        List<String> keys = new ArrayList<>();
        for (JSONObject reply : host.plugin.getReplies()) {
            if ("onDirectMessage".equals(reply.optString("event"))) {
                keys.add(reply.getString("uniqueKey"));
            }
        }
        // The single direct message from the Peer reaches each kind of listener once, in the order
        // they were registered: direct first, then user.
        assertEquals(List.of("dm", "user"), keys);
    }

    @Test
    public void operatorNoticesAndCustomDataReachTheListeners() throws Exception {
        signInAndConnect();
        createChannel("c1", "lobby");
        send(chat("addUserListener", ",\"uniqueKey\":\"user\""));
        send(chat("addChannelListener", ",\"uniqueKey\":\"ch\""));
        send(chat("addCustomDataListener", ",\"uniqueKey\":\"data\""));

        // The chat server pushes a server-wide notice, a notice for c1 and custom data for me,
        // with no request from the game.
        host.chatServer.sendNotice("maintenance soon");
        host.chatServer.sendChannelNotice("c1", "lobby closes");
        host.chatServer.sendCustomData(me, "{\"gift\":1}");
        host.runFor(300);
        List<String> notices = new ArrayList<>();
        for (JSONObject reply : host.plugin.getReplies()) {
            if ("onNoticeMessage".equals(reply.optString("event"))) {
                notices.add(reply.getString("uniqueKey") + ":" + reply.getJSONObject("message").getString("message"));
            }
        }
        // The server-wide notice reaches the user listener and the channel notice reaches the
        // channel listener, each once.
        assertEquals(List.of("user:maintenance soon", "ch:lobby closes"), notices);
        // Custom data comes through as the raw string the server sent, not as a parsed object.
        assertEquals("{\"gift\":1}", event("onCustomData").getString("data"));
    }

    @Test
    public void removedListenerHearsNoMore() throws Exception {
        signInAndConnect();
        send(chat("addUserListener", ",\"uniqueKey\":\"user\""));
        send(chat("removeUserListener", ",\"uniqueKey\":\"user\""));

        host.chatServer.sendNotice("anyone?");
        host.runFor(300);
        // After removal, the notice produces no onNoticeMessage event at all.
        assertNull(event("onNoticeMessage"));
    }

    @Test
    public void reactionsAreAddedAndRemoved() throws Exception {
        signInAndConnect();
        createChannel("c1", "lobby");
        peer().call("enterChannel", new JSONObject().put("channelId", "c1"));
        peer.call("sendChannelMessage", new JSONObject().put("channelId", "c1").put("message", "gg"));
        // The message id is taken from the Peer's own copy of the message it sent in the channel.
        String messageId = peer.event("onChannelMessage").getJSONObject("message").getString("messageId");
        // The same target serves both add and remove, so the second remove refers to a reaction
        // that is already gone.
        String target = ",\"channel\":\"{\\\"channelId\\\":\\\"c1\\\"}\",\"messageId\":\"" + messageId + "\",\"type\":\"Like\"";

        JSONObject added = host.request(chat("ChannelAddReaction", target));
        assertEquals(0, code(added));
        assertEquals("Like", added.getString("type"));
        JSONObject reaction = peer.event("onAddReaction").getJSONObject("reaction");
        assertEquals(me, reaction.getLong("playerId"));
        assertEquals(messageId, reaction.getString("messageId"));
        assertEquals(0, code(host.request(chat("ChannelRemoveReaction", target))));
        assertEquals(me, peer.event("onRemoveReaction").getJSONObject("reaction").getLong("playerId"));
        // Removing the same reaction a second time is refused with ChatResponseError.
        assertEquals(ResultAPI.Code.ChatResponseError.getValue(), code(host.request(chat("ChannelRemoveReaction", target))));
    }

    @Test
    public void translateAndChannelTranslation() throws Exception {
        signInAndConnect();
        JSONObject translated = host.request(chat("translate",
                ",\"params\":\"{\\\"message\\\":\\\"hi\\\",\\\"sourceLanguage\\\":\\\"en\\\",\\\"targetLanguages\\\":[\\\"ko\\\",\\\"en\\\"]}\""));
        // The server prefixes each other language with its tag in brackets and leaves the source
        // language unchanged, so hi becomes [ko] hi and stays hi for en.
        assertEquals("[ko] hi", translated.getJSONObject("translations").getString("ko"));
        assertEquals("hi", translated.getJSONObject("translations").getString("en"));

        createChannel("c1", "lobby");
        peer().call("enterChannel", new JSONObject().put("channelId", "c1"));
        send(chat("addChannelListener", ",\"uniqueKey\":\"ch\""));
        assertEquals(0, code(host.request(chat("ChannelSetTranslationEnabled", ",\"channel\":\"{\\\"channelId\\\":\\\"c1\\\"}\",\"isEnabled\":true"))));
        peer.call("sendChannelMessage", new JSONObject().put("channelId", "c1").put("message", "hola"));
        host.runFor(300);
        // Channel translation targets the device's Hive language, which is read here, and the
        // result lands in translatedMessage.
        String language = com.galvivo.impl.ConfigurationImpl.getInstance().getHiveLanguage();
        assertEquals("[" + language + "] hola", event("onChannelMessage", PEER_ID).getJSONObject("message").getString("translatedMessage"));
    }

    @Test
    public void blockedPlayerIsListedAndSilencedUntilUnblocked() throws Exception {
        signInAndConnect();
        send(chat("addDirectMessageListener", ",\"uniqueKey\":\"dm\""));

        assertEquals(0, code(host.request(chat("blockMember", ",\"blockPlayerId\":" + PEER_ID))));
        JSONArray blocked = host.request(chat("getBlockMembers", "")).getJSONArray("blockMembers");
        assertEquals(PEER_ID, blocked.getJSONObject(0).getLong("playerId"));
        peer().call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "spam"));
        host.runFor(300);
        // While the Peer is blocked, its direct message produces no event for the guest.
        assertNull(event("onDirectMessage"));
        assertEquals(0, code(host.request(chat("unblockMember", ",\"blockPlayerId\":" + PEER_ID))));
        assertEquals(0, host.request(chat("getBlockMembers", "")).getJSONArray("blockMembers").length());
        peer.call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "sorry"));
        host.runFor(300);
        // After unblocking, the Peer's next message is heard again.
        assertEquals("sorry", event("onDirectMessage").getJSONObject("message").getString("message"));
    }

    @Test
    public void reportedMessageReachesTheServer() throws Exception {
        signInAndConnect();
        send(chat("addUserListener", ",\"uniqueKey\":\"user\""));
        peer().call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "rude"));
        host.runFor(300);
        // The message id comes from the event the guest heard, so the report names a message the
        // guest received.
        String messageId = event("onDirectMessage").getJSONObject("message").getString("messageId");

        JSONObject reply = host.request(chat("reportMessage", ",\"params\":\"{\\\"messageId\\\":\\\"" + messageId + "\\\",\\\"reason\\\":\\\"abuse\\\"}\""));
        assertEquals(0, code(reply));
        // The server keeps reports in arrival order, and this report is its first.
        JSONObject report = host.chatServer.getReports().get(0);
        assertEquals(me, report.getLong("reporter"));
        assertEquals("rude", report.getJSONObject("message").getString("message"));
        assertEquals("abuse", report.getString("reason"));
    }

    @Test
    public void reconnectEntersTheChannelsAgain() throws Exception {
        signInAndConnect();
        send(chat("addConnectionListener", ",\"uniqueKey\":\"conn\""));
        createChannel("c1", "lobby");

        JSONObject reply = host.request(chat("reconnect", ""));
        assertEquals(0, code(reply));
        // Reconnect enters c1 again and reports it in channelIds, with no failures.
        assertEquals("[\"c1\"]", reply.getJSONArray("channelIds").toString());
        assertEquals(0, reply.getJSONArray("failChannelIds").length());
        assertNotNull(event("onReconnectStarted"));
        assertEquals("[\"c1\"]", event("onReconnected").getJSONArray("channelIds").toString());
        assertTrue(host.request(chat("isConnected", "")).getBoolean("isConnected"));
        peer().call("enterChannel", new JSONObject().put("channelId", "c1"));
        // The guest is still c1's owner after reconnecting.
        assertEquals(me, peer.call("getChannelInfo", new JSONObject().put("channelId", "c1")).getJSONObject("channel").getLong("owner"));
    }

    @Test
    public void droppedConnectionIsReportedAndReconnectFailsItsChannels() throws Exception {
        signInAndConnect();
        send(chat("addConnectionListener", ",\"uniqueKey\":\"conn\""));
        createChannel("c1", "lobby");

        // Closing the chat server drops the connection, which the connection listener hears as
        // onDisconnected.
        host.chatServer.close();
        host.runFor(300);
        assertNotNull(event("onDisconnected"));
        assertFalse(host.request(chat("isConnected", "")).getBoolean("isConnected"));
        JSONObject reply = host.request(chat("reconnect", ""));
        assertEquals(ResultAPI.Code.ChatNetworkError.getValue(), code(reply));
        // With the server gone, reconnect fails with a network error and lists c1 among the
        // channels it could not enter again.
        assertEquals("[\"c1\"]", reply.getJSONArray("failChannelIds").toString());
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        signInAndConnect();
        send(chat("addConnectionListener", ",\"uniqueKey\":\"conn\""));

        assertEquals(0, code(host.request(chat("disconnect", ""))));
        assertNotNull(event("onDisconnected"));
        assertFalse(host.request(chat("isConnected", "")).getBoolean("isConnected"));
        // The Peer sends after the disconnect, and the direct listener is added afterwards; no
        // onDirectMessage may arrive.
        peer().call("sendDirectMessage", new JSONObject().put("toPlayerId", me).put("message", "there?"));
        send(chat("addDirectMessageListener", ",\"uniqueKey\":\"dm\""));
        host.runFor(300);
        assertNull(event("onDirectMessage"));
        // A second disconnect is refused because no connection is left.
        assertEquals(ResultAPI.Code.ChatNotConnected.getValue(), code(host.request(chat("disconnect", ""))));
    }

    // ---------------------------------------------------------------------------------------------

    private static final String SETUP = "{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}";
    /**
     * A guest sign-in request, sent after SETUP by tests that need a player.
     */
    private static final String GUEST = "{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}";

    private static String chat(String method, String fields) {
        // fields is spliced in raw after targetObject, so it must be empty or start with a comma.
        return "{\"class\":\"Chat\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}";
    }

    /** A request that answers nothing (a listener's registration): handed on, then the device runs a while. */
    private void send(String json) {
        host.plugin.executeNative(json);
        // 200 ms of device time lets the registration take effect before the next step.
        host.runFor(200);
    }

    private static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("code");
    }

    /** Sets up, signs in as a guest and connects; keeps the player id. */
    private JSONObject signInAndConnect() throws Exception {
        host.request(SETUP);
        // Keeps the guest's id for the assertions on senders, owners and members.
        me = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        return host.request(chat("connect", ""));
    }

    private JSONObject createChannel(String channelId, String name) {
        // channelId and name go into the params string unescaped, so they must not contain quotes
        // or backslashes.
        return host.request(chat("createChannel", ",\"params\":\"{\\\"channelId\\\":\\\"" + channelId + "\\\",\\\"channelName\\\":\\\"" + name + "\\\"}\""));
    }

    /** The first listener event of that name the engine got, or null. */
    private JSONObject event(String name) {
        // -1 means any sender.
        return event(name, -1);
    }

    /** The first such event whose message is from that player (any, for -1), or null. */
    private JSONObject event(String name, long from) {
        // Scans all replies from the start, so an event heard earlier in the test still counts,
        // and the first match wins.
        for (JSONObject reply : host.plugin.getReplies()) {
            JSONObject message = reply.optJSONObject("message");
            // A sender filter needs a message object whose from equals it, so replies without a
            // message never match.
            if (name.equals(reply.optString("event")) && (from < 0 || (message != null && message.optLong("from") == from))) {
                return reply;
            }
        }
        return null;
    }

    private Peer peer() throws Exception {
        if (peer == null) {
            // The address is host:port, and the Peer connects to it on its own socket.
            peer = new Peer(host.chatServer.getAddress());
        }
        return peer;
    }

    /** Another player, on a connection of its own, speaking the chat server's line protocol. */
    private static class Peer implements Closeable {
        private final Socket socket;
        private final Writer writer;
        /**
         * Filled by the reader thread, one parsed JSON object per line; call and event take from
         * it.
         */
        private final BlockingQueue<JSONObject> lines = new LinkedBlockingQueue<>();
        /**
         * Lines that arrived while waiting for something else, kept so that event() can still find
         * them.
         */
        private final List<JSONObject> events = new ArrayList<>();
        /**
         * Request counter; each call uses the next id, so ids start at 1.
         */
        private int rid;

        Peer(String address) throws Exception {
            // Splits at the last colon, so everything before it is the host and the rest is the
            // port.
            socket = new Socket(address.substring(0, address.lastIndexOf(':')), Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads lines until the stream ends or the socket closes, and turns each into a JSON
            // object.
            Thread thread = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        lines.add(new JSONObject(line));
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread does not keep the test JVM alive if the socket stays open.
            thread.setDaemon(true);
            thread.start();
            // Joins the chat server as PEER_ID; the constructor fails if the server answers with
            // an error.
            call("connect", new JSONObject().put("playerId", PEER_ID).put("token", "peer-token"));
        }

        /** Sends a request and returns its reply; fails on an error reply. */
        JSONObject call(String op, JSONObject params) throws Exception {
            int id = ++rid;
            // Copies params through toString, so adding rid and op leaves the caller's object
            // unchanged; each request is one JSON object on one line.
            writer.write(new JSONObject(params.toString()).put("rid", id).put("op", op) + "\n");
            writer.flush();
            // Waits at most 5 s for each line. Lines that are not this reply are kept as events,
            // so events that arrive before the reply are not lost.
            for (JSONObject line; (line = lines.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (line.optInt("rid", -1) == id) {
                    // An error reply fails the test, and the whole line is shown as the message.
                    assertFalse(line.toString(), line.has("error"));
                    return line;
                }
                events.add(line);
            }
            throw new AssertionError("no reply to " + op);
        }

        /** Waits for the next event of that name. */
        JSONObject event(String name) throws Exception {
            // First serves a matching event that is already buffered, removing it so that it is
            // returned only once.
            for (int i = 0; i < events.size(); i++) {
                if (name.equals(events.get(i).optString("event"))) {
                    return events.remove(i);
                }
            }
            // Then waits up to 5 s per line for new ones, keeping any that do not match.
            for (JSONObject line; (line = lines.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (name.equals(line.optString("event"))) {
                    return line;
                }
                events.add(line);
            }
            throw new AssertionError("no event " + name);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket ends the reader thread's readLine loop.
            socket.close();
        }
    }
}
