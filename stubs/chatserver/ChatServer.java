// Stand-in for the chat server that com.galvivo.Chat talks to (no chat server can be had): a plain
// TCP server on the loopback address, a free port, that keeps channels, members, messages,
// reactions, blocks and reports in memory and passes events to the connected players.
//
// Protocol: one JSON object per line, UTF-8. A request is {"rid", "op", ...}; its reply carries the
// same "rid" and, on failure, "error": {"code": "InvalidParam" | "Refused", "message"}. An event is
// {"event", ...}. "connect" {playerId, token, language} must come first on a connection.
// The example host and the tests play the operator through sendNotice, sendChannelNotice and
// sendCustomData. Translation is not rebuilt: a text "translated" to another language comes back
// tagged with that language, e.g. "[ko] hello".
package chatserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An accept thread starts one daemon reader per connection; each reader parses a line, runs handle
 * under the server's monitor and sends a reply echoing rid, with any Failure as its error. Shared
 * maps and lists are read and changed only under that monitor, and Session.send is synchronized so
 * replies and events from different threads never interleave on a socket. Ops other than connect
 * are refused until connect binds a playerId; when a connection ends, its binding is dropped only
 * if it still points at that session, so a newer connection of the same player keeps it.
 */
public class ChatServer implements Closeable {
    private static class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Session {
        final Socket socket;
        final Writer writer;
        long playerId;
        String language = "en";

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JSONObject json) {
            try {
                writer.write(json.toString());
                writer.write('\n');
                writer.flush();
            } catch (IOException ignored) {
                // the reader of this connection sees it closed and drops the session
            }
        }
    }

    private static class Channel {
        String channelId, channelName, type, password;
        long owner, regTime;
        int maxMemberCount;
        final Map<Long, Long> members = new LinkedHashMap<>(); // player id -> entered time
        final Set<Long> translationEnabled = new HashSet<>();
        final List<JSONObject> messages = new ArrayList<>();

        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("channelId", channelId).put("type", type).put("owner", owner)
                    .put("channelName", channelName).put("memberCount", members.size())
                    .put("maxMemberCount", maxMemberCount).put("regTime", regTime);
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<Long, Map<Long, Long>> blocks = new HashMap<>(); // blocker -> blocked -> time
    private final Map<String, JSONObject> messages = new HashMap<>(); // every message by id
    private final Map<String, Map<Long, String>> reactions = new HashMap<>(); // message id -> player -> type
    private final List<JSONObject> reports = new ArrayList<>();
    private long lastMessageId;

    private ChatServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on a free loopback port. */
    public static ChatServer start() throws IOException {
        return new ChatServer();
    }

    /** "host:port", the value of the SDK's chat server setting. */
    public String getAddress() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Session session : sessions.values()) {
                session.socket.close();
            }
        }
    }

    /** The reports received so far, oldest first: {reporter, message, reason, timestamp}. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    /** A notice to every connected player. */
    public synchronized void sendNotice(String message) throws JSONException {
        JSONObject event = new JSONObject().put("event", "onNoticeMessage")
                .put("message", new JSONObject().put("message", message).put("timestamp", System.currentTimeMillis()));
        for (Session session : sessions.values()) {
            session.send(event);
        }
    }

    /** A notice to the members of one channel. */
    public synchronized void sendChannelNotice(String channelId, String message) throws JSONException {
        Channel channel = channels.get(channelId);
        if (channel != null) {
            broadcast(channel, new JSONObject().put("event", "onChannelNoticeMessage").put("message", new JSONObject()
                    .put("channelId", channelId).put("message", message).put("timestamp", System.currentTimeMillis())));
        }
    }

    /** Game data for one player, delivered as it is. */
    public synchronized void sendCustomData(long playerId, String data) throws JSONException {
        Session session = sessions.get(playerId);
        if (session != null) {
            session.send(new JSONObject().put("event", "onCustomData").put("data", data));
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "chat-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            session = new Session(socket);
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                JSONObject reply = new JSONObject().put("rid", request.optInt("rid"));
                try {
                    synchronized (this) {
                        handle(session, request, reply);
                    }
                } catch (Failure failure) {
                    reply.put("error", new JSONObject().put("code", failure.code).put("message", failure.getMessage()));
                }
                session.send(reply);
            }
        } catch (IOException | JSONException ignored) {
            // a closed or broken connection ends the session
        } finally {
            synchronized (this) {
                if (session != null && sessions.get(session.playerId) == session) {
                    sessions.remove(session.playerId);
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Session session, JSONObject request, JSONObject reply) throws Failure, JSONException, IOException {
        String op = request.optString("op");
        if ("connect".equals(op)) {
            long playerId = request.optLong("playerId");
            if (playerId <= 0 || request.optString("token").isEmpty()) {
                throw new Failure("InvalidParam", "playerId and token are required");
            }
            Session previous = sessions.put(playerId, session);
            if (previous != null && previous != session) {
                previous.socket.close(); // one connection a player: the newer wins
            }
            session.playerId = playerId;
            session.language = request.optString("language", "en");
            return;
        }
        if (session.playerId == 0) {
            throw new Failure("Refused", "connect first");
        }
        long me = session.playerId;
        long now = System.currentTimeMillis();
        switch (op) {
            case "createChannel": {
                String channelId = request.optString("channelId");
                String channelName = request.optString("channelName");
                int maxMemberCount = request.optInt("maxMemberCount", 100);
                if (channelId.isEmpty() || channelName.isEmpty() || maxMemberCount < 1) {
                    throw new Failure("InvalidParam", "channelId, channelName and a maxMemberCount of 1 or more are required");
                }
                if (channels.containsKey(channelId)) {
                    throw new Failure("Refused", "channel exists: " + channelId);
                }
                Channel channel = new Channel();
                channel.channelId = channelId;
                channel.channelName = channelName;
                channel.type = request.optString("type", "PUBLIC");
                channel.password = request.optString("password");
                channel.maxMemberCount = maxMemberCount;
                channel.owner = me;
                channel.regTime = now;
                channel.members.put(me, now);
                channels.put(channelId, channel);
                return;
            }
            case "getChannels": {
                String type = request.optString("type");
                String name = request.optString("channelName");
                int pageSize = Math.max(1, request.optInt("pageSize", 10));
                int pageNumber = Math.max(1, request.optInt("pageNumber", 1));
                List<Channel> found = new ArrayList<>();
                for (Channel channel : channels.values()) {
                    if ((type.isEmpty() || type.equals(channel.type)) && channel.channelName.contains(name)) {
                        found.add(channel);
                    }
                }
                JSONArray page = new JSONArray();
                for (int i = (pageNumber - 1) * pageSize; i < Math.min(found.size(), pageNumber * pageSize); i++) {
                    page.put(found.get(i).toJSON());
                }
                reply.put("channels", page).put("channelPage", new JSONObject().put("size", pageSize)
                        .put("currentPage", pageNumber).put("totalCount", found.size())
                        .put("totalPage", (found.size() + pageSize - 1) / pageSize));
                return;
            }
            case "getChannelInfo":
            case "getChannelMembers": {
                Channel channel = channel(request);
                JSONArray members = new JSONArray();
                for (Map.Entry<Long, Long> member : channel.members.entrySet()) {
                    members.put(new JSONObject().put("playerId", member.getKey()).put("enteredTime", member.getValue()));
                }
                if ("getChannelInfo".equals(op)) {
                    reply.put("channel", channel.toJSON());
                }
                reply.put("members", members);
                return;
            }
            case "deleteChannel": {
                Channel channel = channel(request);
                if (channel.owner != me) {
                    throw new Failure("Refused", "only the owner deletes a channel");
                }
                broadcast(channel, new JSONObject().put("event", "onDeletedChannel")
                        .put("channel", new JSONObject().put("channelId", channel.channelId).put("timestamp", now)));
                channels.remove(channel.channelId);
                return;
            }
            case "enterChannel": {
                Channel channel = channel(request);
                if (channel.members.containsKey(me)) {
                    return;
                }
                if (!channel.password.isEmpty() && !channel.password.equals(request.optString("password"))) {
                    throw new Failure("Refused", "wrong password");
                }
                if (channel.members.size() >= channel.maxMemberCount) {
                    throw new Failure("Refused", "channel is full");
                }
                channel.members.put(me, now);
                broadcast(channel, memberEvent("onEnteredMember", channel, me, now));
                return;
            }
            case "exitChannel": {
                Channel channel = memberChannel(request, me);
                broadcast(channel, memberEvent("onExitedMember", channel, me, now));
                channel.members.remove(me);
                channel.translationEnabled.remove(me);
                return;
            }
            case "getChannelsByUser": {
                JSONArray mine = new JSONArray();
                for (Channel channel : channels.values()) {
                    if (channel.members.containsKey(me)) {
                        mine.put(channel.toJSON());
                    }
                }
                reply.put("channels", mine);
                return;
            }
            case "sendChannelMessage": {
                Channel channel = memberChannel(request, me);
                JSONObject message = message(request, me, now).put("channelId", channel.channelId);
                channel.messages.add(message);
                for (long member : channel.members.keySet()) {
                    Session to = sessions.get(member);
                    if (to != null && !blocked(member, me)) {
                        JSONObject delivered = new JSONObject(message.toString());
                        if (channel.translationEnabled.contains(member)) {
                            delivered.put("translatedMessage", translate(message.getString("message"), "", to.language));
                        }
                        to.send(new JSONObject().put("event", "onChannelMessage").put("message", delivered));
                    }
                }
                return;
            }
            case "sendDirectMessage": {
                long to = request.optLong("toPlayerId");
                if (to <= 0 || to == me) {
                    throw new Failure("InvalidParam", "toPlayerId must be another player");
                }
                JSONObject message = message(request, me, now).put("to", to);
                Session recipient = sessions.get(to);
                if (recipient != null && !blocked(to, me)) {
                    recipient.send(new JSONObject().put("event", "onDirectMessage").put("message", message));
                }
                return;
            }
            case "queryMessages": {
                Channel channel = memberChannel(request, me);
                int size = Math.max(1, request.optInt("size", 20));
                int end = channel.messages.size();
                String pivot = request.optString("messageId");
                if (!pivot.isEmpty()) {
                    while (end > 0 && !channel.messages.get(end - 1).optString("messageId").equals(pivot)) {
                        end--;
                    }
                    end = Math.max(0, end - 1); // older than the pivot
                }
                JSONArray content = new JSONArray();
                for (int i = Math.max(0, end - size); i < end; i++) {
                    content.put(channel.messages.get(i));
                }
                reply.put("hasMore", end > size).put("content", content);
                return;
            }
            case "setTranslationEnabled": {
                Channel channel = memberChannel(request, me);
                if (request.optBoolean("enabled")) {
                    channel.translationEnabled.add(me);
                } else {
                    channel.translationEnabled.remove(me);
                }
                return;
            }
            case "addReaction":
            case "removeReaction": {
                Channel channel = memberChannel(request, me);
                String messageId = request.optString("messageId");
                String type = request.optString("type");
                if (!channel.messages.contains(messages.get(messageId)) || type.isEmpty()) {
                    throw new Failure("InvalidParam", "no such message in the channel, or no type");
                }
                Map<Long, String> byPlayer = reactions.computeIfAbsent(messageId, k -> new HashMap<>());
                boolean add = "addReaction".equals(op);
                if (add ? byPlayer.containsKey(me) : !type.equals(byPlayer.get(me))) {
                    throw new Failure("Refused", add ? "already reacted" : "no such reaction");
                }
                if (add) {
                    byPlayer.put(me, type);
                } else {
                    byPlayer.remove(me);
                }
                broadcast(channel, new JSONObject().put("event", add ? "onAddReaction" : "onRemoveReaction")
                        .put("reaction", new JSONObject().put("channelId", channel.channelId)
                                .put("messageId", messageId).put("playerId", me).put("type", type)));
                reply.put("type", type);
                return;
            }
            case "getBlockMembers": {
                JSONArray blockMembers = new JSONArray();
                for (Map.Entry<Long, Long> block : blocks.getOrDefault(me, new HashMap<>()).entrySet()) {
                    blockMembers.put(new JSONObject().put("playerId", block.getKey()).put("blockedTime", block.getValue()));
                }
                reply.put("blockMembers", blockMembers);
                return;
            }
            case "blockMember":
            case "unblockMember": {
                long playerId = request.optLong("playerId");
                if (playerId <= 0 || playerId == me) {
                    throw new Failure("InvalidParam", "playerId must be another player");
                }
                Map<Long, Long> mine = blocks.computeIfAbsent(me, k -> new HashMap<>());
                if ("blockMember".equals(op)) {
                    mine.put(playerId, now);
                } else if (mine.remove(playerId) == null) {
                    throw new Failure("Refused", "not blocked: " + playerId);
                }
                return;
            }
            case "translate": {
                String text = request.optString("message");
                JSONArray targets = request.optJSONArray("targetLanguages");
                if (text.isEmpty() || targets == null || targets.length() == 0) {
                    throw new Failure("InvalidParam", "message and targetLanguages are required");
                }
                JSONObject translations = new JSONObject();
                for (int i = 0; i < targets.length(); i++) {
                    translations.put(targets.getString(i), translate(text, request.optString("sourceLanguage"), targets.getString(i)));
                }
                reply.put("translations", translations);
                return;
            }
            case "reportMessage": {
                JSONObject message = messages.get(request.optString("messageId"));
                if (message == null) {
                    throw new Failure("InvalidParam", "no such message");
                }
                reports.add(new JSONObject().put("reporter", me).put("message", message)
                        .put("reason", request.optString("reason")).put("timestamp", now));
                return;
            }
            default:
                throw new Failure("InvalidParam", "unknown op: " + op);
        }
    }

    private Channel channel(JSONObject request) throws Failure {
        Channel channel = channels.get(request.optString("channelId"));
        if (channel == null) {
            throw new Failure("Refused", "no such channel: " + request.optString("channelId"));
        }
        return channel;
    }

    private Channel memberChannel(JSONObject request, long me) throws Failure {
        Channel channel = channel(request);
        if (!channel.members.containsKey(me)) {
            throw new Failure("Refused", "not a member of " + channel.channelId);
        }
        return channel;
    }

    private JSONObject message(JSONObject request, long me, long now) throws Failure, JSONException {
        String text = request.optString("message");
        if (text.isEmpty()) {
            throw new Failure("InvalidParam", "message is required");
        }
        JSONObject message = new JSONObject().put("messageId", "m" + (++lastMessageId)).put("from", me)
                .put("message", text).put("extraData", request.optString("extraData")).put("timestamp", now);
        messages.put(message.getString("messageId"), message);
        return message;
    }

    private boolean blocked(long blocker, long sender) {
        return blocks.getOrDefault(blocker, new HashMap<>()).containsKey(sender);
    }

    private static JSONObject memberEvent(String event, Channel channel, long playerId, long now) throws JSONException {
        return new JSONObject().put("event", event).put("member", new JSONObject()
                .put("channelId", channel.channelId).put("playerId", playerId).put("timestamp", now));
    }

    private void broadcast(Channel channel, JSONObject event) {
        for (long member : channel.members.keySet()) {
            Session session = sessions.get(member);
            if (session != null) {
                session.send(event);
            }
        }
    }

    private static String translate(String text, String from, String to) {
        return to.equals(from) ? text : "[" + to + "] " + text;
    }
}
