/*
 * Keeps one socket session with the chat server and runs it on three threads. Public calls go
 * through request, which checks the connected flag, and then send, which stores the callback in
 * pending under a new rid and queues the write on the io thread. The reader thread of each socket
 * parses each line and posts it to the main thread. There, receive either completes the pending
 * callback with the same rid or hands the event to the listener maps. open must have its connect
 * request answered before any other request is sent, and close fails whatever is still pending.
 */
package com.galvivo

import android.os.Handler
import android.os.Looper
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.impl.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Chat for the signed-in AuthV4 player: channels, their members and messages, direct messages,
 * reactions, translation, blocking and reporting, over one connection to the chat server.
 *
 * The server's address ("host:port") is the setting [SERVER_KEY] in Property. The connection
 * carries one JSON object per line: requests {rid, op, ...} answered with the same rid (an "error"
 * {code, message} on failure) and events {event, ...} that go to the registered listeners. Every
 * result and event is delivered on the main thread.
 */
object Chat {
    /**
     * Tag passed to LoggerImpl for the warnings written when a connection fails or drops.
     */
    const val TAG = "Chat"
    /**
     * Property key read by open for the server address. It is split at its last colon, so
     * "host:9000" gives host "host" and port 9000.
     */
    const val SERVER_KEY = "chat.server"

    /**
     * All results and events are posted through this handler, so listeners and the pending
     * callbacks run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Connects, writes and closes off the main thread, in order. */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "hive-chat").apply { isDaemon = true } }
    /**
     * Volatile because open sets it on the io thread while the main thread reads it. It is also
     * the identity that read and open compare against to tell whether their socket is still the
     * current one.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Written on the io thread by open and used only there by send, which writes and flushes one
     * line at a time.
     */
    @Volatile private var writer: Writer? = null
    /**
     * True only after the server has answered the connect request without error. close sets it
     * back to false.
     */
    private var connected = false
    /**
     * The first request gets rid 1, because incrementAndGet runs before the value is used.
     */
    private val nextRequestId = AtomicInteger()
    /**
     * Each callback is removed exactly once: by its reply in receive, by failPending, or by a
     * failed write in send, whichever comes first. After that, a late reply with the same rid
     * finds nothing and is ignored.
     */
    private val pending = ConcurrentHashMap<Int, (ResultAPI, JSONObject) -> Unit>()
    /** Channels entered on this connection, entered again by reconnect. */
    private val enteredChannelIds = LinkedHashSet<String>()

    /**
     * Insertion-ordered maps, so listeners are called in the order their keys were first added.
     * Putting a listener again under an existing key keeps that key's place.
     */
    private val connectionListeners = LinkedHashMap<String, ConnectionListener>()
    private val channelListeners = LinkedHashMap<String, ChannelListener>()
    private val directMessageListeners = LinkedHashMap<String, DirectMessageListener>()
    private val userListeners = LinkedHashMap<String, UserListener>()
    private val customDataListeners = LinkedHashMap<String, CustomDataListener>()

    // ---------------------------------------------------------------------------------------------
    // Connection

    @JvmStatic
    fun connect(listener: ConnectListener) {
        // Already connected: the listener gets a success result on the next main-thread turn, and
        // no onConnected is sent.
        if (connected) {
            main.post { listener.onResult(ResultAPI()) }
            return
        }
        open { result ->
            listener.onResult(result)
            // On success, the caller's listener runs first, then every connection listener gets
            // onConnected. The map is copied first, so a listener may add or remove listeners
            // while being called.
            if (result.isSuccess) connectionListeners.values.toList().forEach { it.onConnected() }
        }
    }

    /** Opens a new connection and enters again every channel entered before. */
    @JvmStatic
    fun reconnect(listener: ReconnectListener) {
        // Sent before anything else, even when the new connection fails.
        connectionListeners.values.toList().forEach { it.onReconnectStarted() }
        // Copied before close and open run, because entering again adds to the same set that is
        // being walked.
        val channelIds = ArrayList(enteredChannelIds)
        val finish = { result: ResultAPI, entered: ArrayList<String>, failed: ArrayList<String> ->
            listener.onResult(result, entered, failed)
            connectionListeners.values.toList().forEach { it.onReconnected(result, entered, failed) }
        }
        // close does not clear enteredChannelIds, unlike disconnect, which is why the channels
        // survive to be entered again.
        close()
        open { result ->
            val entered = ArrayList<String>()
            val failed = ArrayList<String>()
            // If the connection fails, every channel counts as failed and the open result is
            // passed on. If no channels were entered, the open result is passed on as is.
            if (!result.isSuccess || channelIds.isEmpty()) {
                if (!result.isSuccess) failed.addAll(channelIds)
                finish(result, entered, failed)
                return@open
            }
            // All enterChannel requests are sent at once. Their replies come back on the main
            // thread in any order.
            channelIds.forEach { channelId ->
                request("enterChannel", JSONObject().put("channelId", channelId)) { entry, _ ->
                    if (entry.isSuccess) entered.add(channelId) else failed.add(channelId)
                    if (entry.isSuccess) enteredChannelIds.add(channelId)
                    // finish runs once, on the last reply. For example, with channels a, b and c,
                    // where b fails, it runs on the third reply with entered a and c and failed b,
                    // and with a success result even though one entry failed.
                    if (entered.size + failed.size == channelIds.size) finish(ResultAPI(), entered, failed)
                }
            }
        }
    }

    /**
     * Closes the connection and forgets the entered channels, so a later reconnect enters none of
     * them. The listener gets its result first, then every connection listener gets
     * onDisconnected.
     */
    @JvmStatic
    fun disconnect(listener: DisconnectListener) {
        // The check is on the socket, not on connected. A socket that is open but not yet accepted
        // by the server is therefore still closed here.
        if (socket == null) {
            main.post { listener.onResult(notConnected()) }
            return
        }
        close()
        enteredChannelIds.clear()
        main.post {
            listener.onResult(ResultAPI())
            connectionListeners.values.toList().forEach { it.onDisconnected() }
        }
    }

    /**
     * Reflects only the connected flag, so it stays false while open is waiting for the server's
     * reply to connect.
     */
    @JvmStatic
    fun isConnected(): Boolean = connected

    /**
     * Opens a socket and sends the connect handshake. done runs exactly once on the main thread,
     * with the sign-in failure, the network failure or the server's answer.
     */
    private fun open(done: (ResultAPI) -> Unit) {
        // A missing player, or one whose playerId is 0, stops here with code -9, before any
        // network work.
        val player = AuthV4.getPlayerInfo()
        if (player == null || player.playerId == 0L) {
            main.post { done(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "Need sign in first.")) }
            return
        }
        // A value with no number after its last colon makes toInt throw. That exception is caught
        // below and reported as a network error naming the address.
        val address = Property.getInstance().getValue(SERVER_KEY, "")
        // Built on the calling thread, so the player, token and language are taken when the call
        // is made, not when the io thread runs.
        val hello = JSONObject().put("playerId", player.playerId).put("token", player.playerToken)
            .put("language", ConfigurationImpl.getInstance().getHiveLanguage())
        // Opening runs on the io thread, so it is ordered after any writes and closes queued
        // earlier.
        io.execute {
            // Drops any earlier socket first, failing its pending requests, so at most one socket
            // is current.
            close()
            try {
                // substringBeforeLast and substringAfterLast split at the last colon. For
                // "::1:9000" this gives host "::1" and port 9000.
                val opened = Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
                socket = opened
                writer = OutputStreamWriter(opened.getOutputStream(), Charsets.UTF_8)
                val reader = BufferedReader(InputStreamReader(opened.getInputStream(), Charsets.UTF_8))
                // Each socket gets its own reader thread. The thread is given that socket so it
                // can later check whether it is still current.
                Thread({ read(opened, reader) }, "hive-chat-reader").apply { isDaemon = true }.start()
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "chat server '$address': $e")
                main.post { done(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.ChatNetworkError, "chat server '$address': ${e.message}")) }
                return@execute
            }
            // Captured so that a reply arriving after another open or close has replaced the
            // socket does not change the state of the newer connection.
            val current = socket
            // Uses send directly, because request would refuse while connected is still false.
            send("connect", hello) { result, _ ->
                if (socket === current) {
                    connected = result.isSuccess
                    // A refusal from the server closes this socket. That also fails any request
                    // sent on it in the meantime.
                    if (!result.isSuccess) close()
                }
                done(result)
            }
        }
    }

    /** Closes the connection with no event; unanswered requests fail. */
    private fun close() {
        // Returns early when nothing is open, so closing twice has no effect.
        val closing = socket ?: return
        // The socket is cleared before the reader sees the stream end. That way, read's identity
        // check treats this as a local close and sends no onDisconnected.
        socket = null
        connected = false
        // The actual close is queued on the io thread, so writes already queued go out before the
        // socket is closed.
        io.execute { runCatching { closing.close() } }
        failPending("connection closed")
    }

    /**
     * Runs on the reader thread until the stream ends or a line fails to read or parse. Each line
     * is handled on the main thread, in the order it arrived.
     */
    private fun read(from: Socket, reader: BufferedReader) {
        val end = runCatching {
            while (true) {
                // readLine returns null at the end of the stream, which breaks the loop. A line
                // that is not a JSON object throws JSONException, which ends the loop in the same
                // way as a dropped connection.
                val message = JSONObject(reader.readLine() ?: break)
                main.post { receive(message) }
            }
        }
        main.post {
            // dropped by the server or the network, not closed here
            if (socket === from) {
                LoggerImpl.w(TAG, "chat connection dropped: ${end.exceptionOrNull() ?: "closed by the server"}")
                // close fails the requests still pending on this socket before the listeners hear
                // onDisconnected.
                close()
                connectionListeners.values.toList().forEach { it.onDisconnected() }
            }
        }
    }

    private fun failPending(reason: String) {
        // Iterates over a copy of the keys. Each remove returns the callback only once, so a
        // callback is never run twice, even when a reply races with this loop.
        pending.keys.toList().forEach { rid ->
            pending.remove(rid)?.let { callback -> main.post { callback(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.ChatNetworkError, reason), JSONObject()) } }
        }
    }

    /** Sends a request of a connected player; the callback runs on the main thread. */
    private fun request(op: String, params: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        // Posts the failure instead of calling back at once, so callers always get their result on
        // the main thread, after the call has returned.
        if (!connected) {
            main.post { callback(notConnected(), JSONObject()) }
            return
        }
        send(op, params, callback)
    }

    private fun send(op: String, params: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        val rid = nextRequestId.incrementAndGet()
        pending[rid] = callback
        // The params are copied before rid and op are added. The caller's Params object is
        // therefore left unchanged, and any rid or op keys it held are overwritten in the copy.
        val line = JSONObject(params.toString()).put("rid", rid).put("op", op).toString()
        io.execute {
            try {
                // Each request is one line ending in a newline and is flushed at once, matching
                // the line-by-line reading on the server side.
                writer!!.apply { write(line); write("\n"); flush() }
            } catch (e: Exception) {
                // Only a callback that is still pending is failed, so a request already failed by
                // close is not reported twice.
                pending.remove(rid)?.let { main.post { it(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.ChatNetworkError, e.toString()), JSONObject()) } }
            }
        }
    }

    /**
     * Result passed to callbacks when request or disconnect is called with no connection.
     */
    private fun notConnected() = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.ChatNotConnected, "Connect to the chat server first.")

    /**
     * Runs on the main thread. A message with a rid is a reply, and anything else is an event
     * dispatched by its event name.
     */
    private fun receive(message: JSONObject) {
        if (message.has("rid")) {
            // An error object with code "InvalidParam" becomes ChatInvalidParam. Any other error
            // becomes ChatResponseError with the server's message. Without an error object, the
            // result is a success.
            val error = message.optJSONObject("error")
            val result = when {
                error == null -> ResultAPI()
                error.optString("code") == "InvalidParam" -> ResultAPI(-1, ResultAPI.Code.ChatInvalidParam, error.optString("message"))
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.ChatResponseError, error.optString("message"))
            }
            // The whole reply is passed on, so each caller reads its own fields from it.
            pending.remove(message.getInt("rid"))?.invoke(result, message)
            return
        }
        // These default to empty objects, so a model is still built when an event lacks that part.
        val member = message.optJSONObject("member") ?: JSONObject()
        val body = message.optJSONObject("message") ?: JSONObject()
        val reaction = message.optJSONObject("reaction") ?: JSONObject()
        // Event names not listed here are ignored.
        when (message.optString("event")) {
            "onEnteredMember" -> channelListeners.values.toList().forEach { it.onEnteredMember(EnteredMember(member)) }
            "onExitedMember" -> channelListeners.values.toList().forEach { it.onExitedMember(ExitedMember(member)) }
            "onDeletedChannel" -> {
                // Unlike the other events, this one reads the channel with getJSONObject, which
                // throws if the channel object is missing.
                val channel = DeletedChannel(message.getJSONObject("channel"))
                // The channel is forgotten before the listeners are told, so a reconnect made from
                // a listener does not enter it again.
                enteredChannelIds.remove(channel.channelId)
                channelListeners.values.toList().forEach { it.onDeletedChannel(channel) }
            }
            "onChannelNoticeMessage" -> channelListeners.values.toList().forEach { it.onNoticeMessage(ChannelNoticeMessage(body)) }
            "onChannelMessage" -> channelListeners.values.toList().forEach { it.onChannelMessage(ChannelMessage(body)) }
            "onAddReaction" -> channelListeners.values.toList().forEach { it.onAddReaction(Reaction(reaction)) }
            "onRemoveReaction" -> channelListeners.values.toList().forEach { it.onRemoveReaction(Reaction(reaction)) }
            "onDirectMessage" -> {
                // Direct-message listeners and user listeners both get every direct message, each
                // as its own DirectMessage copy.
                directMessageListeners.values.toList().forEach { it.onDirectMessage(DirectMessage(body)) }
                userListeners.values.toList().forEach { it.onDirectMessage(DirectMessage(body)) }
            }
            "onNoticeMessage" -> userListeners.values.toList().forEach { it.onNoticeMessage(NoticeMessage(body)) }
            "onCustomData" -> customDataListeners.values.toList().forEach { it.onCustomData(message.optString("data")) }
        }
    }

    /**
     * Builds one item per element of a JSON array in order, using make for each. A missing array
     * gives an empty list, not null.
     */
    private fun <T> list(array: JSONArray?, make: (JSONObject) -> T): ArrayList<T> {
        val items = ArrayList<T>()
        for (i in 0 until (array?.length() ?: 0)) items.add(make(array!!.getJSONObject(i)))
        return items
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners, by the caller's unique key (a second one under the same key replaces the first)

    @JvmStatic fun addConnectionListener(uniqueKey: String, listener: ConnectionListener) { connectionListeners[uniqueKey] = listener }
    /**
     * As with the connection listeners, storing under a key that is already used replaces the
     * listener there.
     */
    @JvmStatic fun addChannelListener(uniqueKey: String, listener: ChannelListener) { channelListeners[uniqueKey] = listener }
    @JvmStatic fun addDirectMessageListener(uniqueKey: String, listener: DirectMessageListener) { directMessageListeners[uniqueKey] = listener }
    @JvmStatic fun addUserListener(uniqueKey: String, listener: UserListener) { userListeners[uniqueKey] = listener }
    @JvmStatic fun addCustomDataListener(uniqueKey: String, listener: CustomDataListener) { customDataListeners[uniqueKey] = listener }
    /**
     * Removing a key that was never added does nothing.
     */
    @JvmStatic fun removeConnectionListener(uniqueKey: String) { connectionListeners.remove(uniqueKey) }
    @JvmStatic fun removeChannelListener(uniqueKey: String) { channelListeners.remove(uniqueKey) }
    @JvmStatic fun removeDirectMessageListener(uniqueKey: String) { directMessageListeners.remove(uniqueKey) }
    @JvmStatic fun removeUserListener(uniqueKey: String) { userListeners.remove(uniqueKey) }
    @JvmStatic fun removeCustomDataListener(uniqueKey: String) { customDataListeners.remove(uniqueKey) }

    // ---------------------------------------------------------------------------------------------
    // Channels

    /** Creates a channel owned by the player, who is its first member. */
    @JvmStatic
    fun createChannel(params: CreateChannelParams, listener: CreateChannelListener) =
        request("createChannel", params.json) { result, _ ->
            if (result.isSuccess) enteredChannelIds.add(params.json.optString("channelId"))
            // The listener is called after the channel has been recorded, so a reconnect started
            // from the listener also enters the new channel.
            listener.onResult(result)
        }

    /** All channels, or those of params' type and with its text in their name, one page at a time. */
    @JvmStatic
    fun getChannels(params: GetChannelsParams?, listener: GetChannelsListener) =
        request("getChannels", params?.json ?: JSONObject()) { result, reply ->
            listener.onResult(result, list(reply.optJSONArray("channels")) { Channel(it) },
                reply.optJSONObject("channelPage")?.let { ChannelPage(it) })
        }

    /**
     * channel is null when the reply has no channel object, which is the case for every failure,
     * since failures arrive with an empty reply or an error.
     */
    @JvmStatic
    fun getChannelInfo(channelId: String, listener: GetChannelInfoListener) =
        request("getChannelInfo", JSONObject().put("channelId", channelId)) { result, reply ->
            listener.onResult(result, reply.optJSONObject("channel")?.let { Channel(it) }, list(reply.optJSONArray("members")) { Member(it) })
        }

    /**
     * Members come from the reply's members array, and the list is empty when the array is
     * missing.
     */
    @JvmStatic
    fun getChannelMembers(channelId: String, listener: GetChannelMembersListener) =
        request("getChannelMembers", JSONObject().put("channelId", channelId)) { result, reply ->
            listener.onResult(result, list(reply.optJSONArray("members")) { Member(it) })
        }

    /** Only the owner deletes a channel; its members get onDeletedChannel. */
    @JvmStatic
    fun deleteChannel(channelId: String, listener: DeleteChannelListener) =
        request("deleteChannel", JSONObject().put("channelId", channelId)) { result, _ -> listener.onResult(result) }

    /**
     * Recording happens only on success, so a refused entry is not retried by reconnect.
     */
    @JvmStatic
    fun enterChannel(params: EnterChannelParams, listener: EnterChannelListener) =
        request("enterChannel", params.json) { result, _ ->
            if (result.isSuccess) enteredChannelIds.add(params.json.optString("channelId"))
            // Called after the channel has been recorded.
            listener.onResult(result)
        }

    /**
     * A successful exit removes the channel, so reconnect no longer enters it.
     */
    @JvmStatic
    fun exitChannel(channelId: String, listener: ExitChannelListener) =
        request("exitChannel", JSONObject().put("channelId", channelId)) { result, _ ->
            if (result.isSuccess) enteredChannelIds.remove(channelId)
            // Called after the set has been updated.
            listener.onResult(result)
        }

    /** The channels the player is a member of. */
    @JvmStatic
    fun getChannelsByUser(listener: GetChannelsByUserListener) =
        request("getChannelsByUser", JSONObject()) { result, reply ->
            listener.onResult(result, list(reply.optJSONArray("channels")) { Channel(it) })
        }

    // ---------------------------------------------------------------------------------------------
    // Messages

    @JvmStatic
    @JvmOverloads
    fun sendMessage(params: ChannelSendMessageParams, listener: ChannelSendMessageListener? = null) =
        request("sendChannelMessage", params.json) { result, _ -> listener?.onResult(result, params) }

    /**
     * JvmOverloads gives Java callers an overload without a listener. When a listener is given, it
     * receives the same params back with the result.
     */
    @JvmStatic
    @JvmOverloads
    fun sendMessage(params: DirectSendMessageParams, listener: DirectSendMessageListener? = null) =
        request("sendDirectMessage", params.json) { result, _ -> listener?.onResult(result, params) }

    /** Translates params' message into each of its target languages. */
    @JvmStatic
    fun translate(params: TranslateParams, listener: TranslateListener) =
        request("translate", params.json) { result, reply ->
            val translations = reply.optJSONObject("translations")
            // Each key of the reply's translations object maps to its string value.
            // translationData is null when the reply has no such object, as after a failure.
            listener.onResult(result, translations?.let { json -> TranslationData(json.keys().asSequence().associateWith { json.getString(it) }) })
        }

    /**
     * Only the result is passed on. The reply's fields are not read.
     */
    @JvmStatic
    fun reportMessage(params: ReportMessageParams, listener: ReportMessageListener) =
        request("reportMessage", params.json) { result, _ -> listener.onResult(result) }

    // ---------------------------------------------------------------------------------------------
    // Blocking: a blocked player's channel and direct messages no longer reach the player

    @JvmStatic
    fun getBlockMembers(listener: GetBlockMembersListener) =
        request("getBlockMembers", JSONObject()) { result, reply ->
            listener.onResult(result, list(reply.optJSONArray("blockMembers")) { BlockMember(it) })
        }

    /**
     * The id to block is sent under the playerId key.
     */
    @JvmStatic
    fun blockMember(blockPlayerId: Long, listener: BlockMemberListener) =
        request("blockMember", JSONObject().put("playerId", blockPlayerId)) { result, _ -> listener.onResult(result) }

    /**
     * Same request shape as blockMember, with the op unblockMember.
     */
    @JvmStatic
    fun unblockMember(blockPlayerId: Long, listener: UnblockMemberListener) =
        request("unblockMember", JSONObject().put("playerId", blockPlayerId)) { result, _ -> listener.onResult(result) }

    // ---------------------------------------------------------------------------------------------
    // Parameters, built from the engine's JSON with these keys

    open class Params internal constructor(json: JSONObject) {
        /**
         * Copied through toString, so changes to the caller's JSONObject after construction are
         * not sent.
         */
        internal val json = JSONObject(json.toString())
    }

    /** channelId, channelName, type ("PUBLIC" by default), password, maxMemberCount (100). */
    class CreateChannelParams(json: JSONObject) : Params(json)
    /** type, channelName (a part of it), pageSize (10), pageNumber (from 1). */
    class GetChannelsParams(json: JSONObject) : Params(json)
    /** channelId, password (for a channel that has one). */
    class EnterChannelParams(json: JSONObject) : Params(json)
    /** channelId, message, extraData. */
    class ChannelSendMessageParams(json: JSONObject) : Params(json)
    /** toPlayerId, message, extraData. */
    class DirectSendMessageParams(json: JSONObject) : Params(json)
    /** messageId (the messages older than it; the latest without it), size (20). */
    class ChannelMessageListQueryParams(json: JSONObject) : Params(json)
    /** message, sourceLanguage, targetLanguages (array). */
    class TranslateParams(json: JSONObject) : Params(json)
    /** messageId, reason. */
    class ReportMessageParams(json: JSONObject) : Params(json)

    // ---------------------------------------------------------------------------------------------
    // What the server answers and sends, as it sends it

    open class Model internal constructor(json: JSONObject) {
        /**
         * Copied on construction, so the models never share a JSONObject with the reply or with
         * one another.
         */
        protected val json = JSONObject(json.toString())
        /**
         * Returns a new copy each time, so callers cannot change the model's own data.
         */
        fun toJSON(): JSONObject = JSONObject(json.toString())
    }

    /** channelId, type, owner, channelName, memberCount, maxMemberCount, regTime. */
    class Channel(json: JSONObject) : Model(json) {
        /**
         * Read on each call. It is used by query, setTranslationEnabled and react to fill in the
         * channelId of their requests.
         */
        val channelId: String get() = json.optString("channelId")

        /** Messages of the channel, for a member. */
        fun query(params: ChannelMessageListQueryParams, listener: ChannelMessageListQueryListener) =
            request("queryMessages", JSONObject(params.json.toString()).put("channelId", channelId)) { result, reply ->
                listener.onResult(result, if (result.isSuccess) ChannelMessageListQueryResponse(reply) else null)
            }

        /** With translation on, the channel's messages reach the player with translatedMessage in the game language. */
        fun setTranslationEnabled(enabled: Boolean, listener: ChannelTranslationSettingListener) =
            request("setTranslationEnabled", JSONObject().put("channelId", channelId).put("enabled", enabled)) { result, _ ->
                listener.onResult(result)
            }

        /**
         * Sends addReaction. The listener gets the type back with the result.
         */
        fun addReaction(messageId: String, type: ReactionType, listener: ReactionListener) = react("addReaction", messageId, type, listener)

        /**
         * Sends removeReaction, with the same fields as addReaction.
         */
        fun removeReaction(messageId: String, type: ReactionType, listener: ReactionListener) = react("removeReaction", messageId, type, listener)

        /**
         * The type is sent by its enum name, so Like goes out as "Like".
         */
        private fun react(op: String, messageId: String, type: ReactionType, listener: ReactionListener) =
            request(op, JSONObject().put("channelId", channelId).put("messageId", messageId).put("type", type.name)) { result, _ ->
                listener.onResult(result, type)
            }
    }

    /** size, currentPage, totalCount, totalPage. */
    class ChannelPage(json: JSONObject) : Model(json)
    /** playerId, enteredTime. */
    class Member(json: JSONObject) : Model(json)
    /** playerId, blockedTime. */
    class BlockMember(json: JSONObject) : Model(json)
    /** channelId, playerId, timestamp. */
    class EnteredMember(json: JSONObject) : Model(json)
    /** channelId, playerId, timestamp. */
    class ExitedMember(json: JSONObject) : Model(json)
    /** channelId, timestamp. */
    class DeletedChannel(json: JSONObject) : Model(json) {
        /**
         * Used by receive to drop the deleted channel from the entered set.
         */
        val channelId: String get() = json.optString("channelId")
    }
    /** messageId, channelId, from, message, extraData, timestamp, translatedMessage (with translation on). */
    class ChannelMessage(json: JSONObject) : Model(json)
    /** messageId, from, to, message, extraData, timestamp. */
    class DirectMessage(json: JSONObject) : Model(json)
    /** message, timestamp: a notice to every player. */
    class NoticeMessage(json: JSONObject) : Model(json)
    /** channelId, message, timestamp: a notice to a channel's members. */
    class ChannelNoticeMessage(json: JSONObject) : Model(json)
    /** channelId, messageId, playerId, type. */
    class Reaction(json: JSONObject) : Model(json)
    /** hasMore (older messages remain), content (the messages, oldest first). */
    class ChannelMessageListQueryResponse(json: JSONObject) : Model(JSONObject().put("hasMore", json.optBoolean("hasMore")).put("content", json.optJSONArray("content") ?: JSONArray()))

    /**
     * Keyed exactly as the reply's translations object is keyed.
     */
    class TranslationData(val translations: Map<String, String>)

    /**
     * Only Like is defined, so getValue returns Like or null.
     */
    enum class ReactionType {
        Like;

        /**
         * Matching ignores case, so "like" and "LIKE" both give Like. A null name matches nothing.
         */
        companion object {
            /** The type of that name, any case; null for none. */
            @JvmStatic
            fun getValue(name: String?): ReactionType? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners

    interface ConnectListener { fun onResult(resultAPI: ResultAPI) }
    /**
     * channelIds holds the channels entered again. failChannelIds holds those refused, or all of
     * them when the connection failed.
     */
    interface ReconnectListener { fun onResult(resultAPI: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>) }
    interface DisconnectListener { fun onResult(resultAPI: ResultAPI) }
    /**
     * The listener gets the exact params that were passed to sendMessage.
     */
    interface ChannelSendMessageListener { fun onResult(resultAPI: ResultAPI, params: ChannelSendMessageParams) }
    interface DirectSendMessageListener { fun onResult(resultAPI: ResultAPI, params: DirectSendMessageParams) }
    interface CreateChannelListener { fun onResult(resultAPI: ResultAPI) }
    /**
     * channelPage is null when the reply has no channelPage object.
     */
    interface GetChannelsListener { fun onResult(resultAPI: ResultAPI, channels: ArrayList<Channel>, channelPage: ChannelPage?) }
    interface GetChannelInfoListener { fun onResult(resultAPI: ResultAPI, channel: Channel?, members: ArrayList<Member>) }
    interface GetChannelMembersListener { fun onResult(resultAPI: ResultAPI, members: ArrayList<Member>) }
    interface DeleteChannelListener { fun onResult(resultAPI: ResultAPI) }
    interface EnterChannelListener { fun onResult(resultAPI: ResultAPI) }
    interface ExitChannelListener { fun onResult(resultAPI: ResultAPI) }
    interface GetChannelsByUserListener { fun onResult(resultAPI: ResultAPI, channels: ArrayList<Channel>) }
    interface GetBlockMembersListener { fun onResult(resultAPI: ResultAPI, blockMembers: ArrayList<BlockMember>) }
    interface BlockMemberListener { fun onResult(resultAPI: ResultAPI) }
    interface UnblockMemberListener { fun onResult(resultAPI: ResultAPI) }
    interface TranslateListener { fun onResult(resultAPI: ResultAPI, translationData: TranslationData?) }
    interface ReportMessageListener { fun onResult(resultAPI: ResultAPI) }
    /**
     * response is null whenever the result is not a success.
     */
    interface ChannelMessageListQueryListener { fun onResult(resultAPI: ResultAPI, response: ChannelMessageListQueryResponse?) }
    interface ChannelTranslationSettingListener { fun onResult(resultAPI: ResultAPI) }
    /**
     * type is the type passed to addReaction or removeReaction, not one read from the reply.
     */
    interface ReactionListener { fun onResult(resultAPI: ResultAPI, type: ReactionType) }

    /**
     * Called on the main thread. For reconnect, onReconnected comes after the ReconnectListener's
     * own result, and for disconnect, onDisconnected comes after the DisconnectListener's.
     */
    interface ConnectionListener {
        fun onConnected()
        fun onReconnectStarted()
        fun onReconnected(resultAPI: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)
        fun onDisconnected()
    }

    /**
     * Every registered listener gets the events of every channel. Use the channelId in each model
     * to tell them apart.
     */
    interface ChannelListener {
        fun onEnteredMember(member: EnteredMember)
        fun onExitedMember(member: ExitedMember)
        fun onDeletedChannel(channel: DeletedChannel)
        fun onNoticeMessage(message: ChannelNoticeMessage)
        fun onChannelMessage(message: ChannelMessage)
        fun onAddReaction(reaction: Reaction)
        fun onRemoveReaction(reaction: Reaction)
    }

    /**
     * Gets the same direct messages that UserListener.onDirectMessage gets.
     */
    interface DirectMessageListener { fun onDirectMessage(message: DirectMessage) }

    /**
     * Gets both direct messages and notices sent to every player.
     */
    interface UserListener {
        fun onDirectMessage(message: DirectMessage)
        fun onNoticeMessage(message: NoticeMessage)
    }

    /**
     * data is the event's data field, read with optString.
     */
    interface CustomDataListener { fun onCustomData(data: String) }
}
