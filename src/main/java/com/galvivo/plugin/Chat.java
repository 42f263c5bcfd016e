/*
 * Receives chat requests from a game engine as a method name plus a JSON object, runs the matching
 * call on the com.galvivo.Chat library, and sends each asynchronous outcome back through the
 * shared ICallEngine as a JSON string, tagged with the caller's targetObject. executeNative is the
 * entry point. It answers isConnected synchronously on the calling thread and posts every other
 * known method to the UI thread of the most recent HiveActivity, returning an empty string at
 * once. Handlers read their arguments from jsonParam, often parsing a nested "params" or "channel"
 * string into its own JSONObject. One-shot results are shaped by HivePlugin.createResponse and
 * listener events by createEventResponse. Listeners are added and removed by uniqueKey, so an add
 * and its matching remove must send the same key.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Chat. Requests arrive as a JSON object. Asynchronous results
 * are serialized to a string and handed to callEngine together with the caller's targetObject.
 */
public class Chat {

    /**
     * Receives every asynchronous reply built here. Each callback passes it the targetObject
     * captured from the request that started it, so replies go back to whichever engine object
     * asked rather than to a fixed receiver.
     */
    private final ICallEngine callEngine;

    /**
     * The one ICallEngine given here serves all requests handled by this object, including events
     * from listeners that keep firing long after the request that registered them has returned.
     */
    public Chat(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Returns "" immediately; the outcome arrives later in onResult. The reply is built from the
     * ResultAPI together with the original jsonParam, so the engine can match it to the request
     * that started it.
     */
    public String connect(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.connect(new com.galvivo.Chat.ConnectListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Besides the ResultAPI, the reply carries the rejoined channels under "channelIds" and the
     * failed ones under "failChannelIds", each copied into its own JSONArray in list order.
     */
    public String reconnect(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.reconnect(new com.galvivo.Chat.ReconnectListener() {
            @Override
            public void onResult(ResultAPI resultAPI, ArrayList<String> channelIds, ArrayList<String> failChannelIds) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                // Both arrays are built inside one try. If channelIds is null, the first loop
                // throws, the catch swallows it, and the reply is sent with neither array. A null
                // failChannelIds still leaves "channelIds" in place, because that key was already
                // put.
                try {
                    JSONArray array = new JSONArray();
                    for (String channelId : channelIds) {
                        array.put(channelId);
                    }
                    response.put("channelIds", array);

                    // A fresh JSONArray is needed here: response already holds a reference to the
                    // first array, so appending to it would mix failed ids into "channelIds".
                    array = new JSONArray();
                    for (String failChannelId : failChannelIds) {
                        array.put(failChannelId);
                    }
                    response.put("failChannelIds", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * This call goes through the library's INSTANCE rather than a static method, but the reply has
     * the same shape as connect's: createResponse with the original jsonParam, and no extra
     * fields.
     */
    public String disconnect(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.INSTANCE.disconnect(new com.galvivo.Chat.DisconnectListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Builds a channel message from the nested "params" string. A missing key makes optString
     * return an empty string, and parsing that throws just as malformed JSON does, so both cases
     * give ChannelSendMessageParams built from an empty object instead of an error.
     */
    public String sendMessageWithChannelSendMessageParams(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.ChannelSendMessageParams params = new com.galvivo.Chat.ChannelSendMessageParams(jsonObject);
        // uniqueKey decides whether the engine wants an answer. When it is absent or empty, the
        // overload without a listener is used, and nothing is ever sent back through callEngine
        // for this message.
        final String uniqueKey = jsonParam.optString("uniqueKey");
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(params);
        } else {
            com.galvivo.Chat.sendMessage(params, new com.galvivo.Chat.ChannelSendMessageListener() {
                @Override
                public void onResult(ResultAPI resultAPI,
                                     com.galvivo.Chat.ChannelSendMessageParams params) {
                    // The uniqueKey is copied into the reply so the engine can tell which of
                    // several in-flight sends this result belongs to. A failure in put is ignored
                    // and the reply still goes out.
                    JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                    try {
                        response.put("uniqueKey", uniqueKey);
                    } catch (Exception e) {}
                    String result = response.toString();
                    callEngine.callEngine(targetObject, result);
                }
            });
        }
        return "";
    }

    /**
     * Same flow as sendMessageWithChannelSendMessageParams, with the direct-message params and
     * listener types. An empty uniqueKey again means the message is sent with no callback at all.
     */
    public String sendMessageWithDirectSendMessageParams(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.DirectSendMessageParams params = new com.galvivo.Chat.DirectSendMessageParams(jsonObject);
        final String uniqueKey = jsonParam.optString("uniqueKey");
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(params);
        } else {
            com.galvivo.Chat.sendMessage(params, new com.galvivo.Chat.DirectSendMessageListener() {
                @Override
                public void onResult(ResultAPI resultAPI,
                                     com.galvivo.Chat.DirectSendMessageParams params) {
                    // The reply pairs the ResultAPI with the echoed uniqueKey. The params object
                    // handed back to the listener is not included.
                    JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                    try {
                        response.put("uniqueKey", uniqueKey);
                    } catch (Exception e) {}
                    String result = response.toString();
                    callEngine.callEngine(targetObject, result);
                }
            });
        }
        return "";
    }

    /**
     * The only synchronous handler. It answers through its return value instead of callEngine, and
     * executeNative calls it without the activity check or the UI-thread hop. createResponse
     * receives null for the ResultAPI because there is no library result to report.
     */
    public String isConnected(String targetObject, final JSONObject jsonParam) {
        boolean isConnected = com.galvivo.Chat.isConnected();
        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            response.put("isConnected", isConnected);
        } catch (Exception e) {}
        String result = response.toString();
        return result;
    }

    /**
     * Builds replies for listener events. It echoes "class", "method" and "uniqueKey" from the
     * registering request, adds the event name, and includes "resultAPI" only when a result is
     * given; keys missing from params become empty strings through optString. Every event here
     * except onReconnected passes null, so those replies carry no "resultAPI".
     */
    private JSONObject createEventResponse(String event, ResultAPI result, JSONObject params) {
        JSONObject response = new JSONObject();
        try {
            response.put("class", params.optString("class"));
            response.put("method", params.optString("method"));
            response.put("event", event);
            response.put("uniqueKey", params.optString("uniqueKey"));
            if (result != null) {
                response.put("resultAPI", result.toJson());
            }
        } catch (Exception e) {}
        return response;
    }

    /**
     * Registers a ConnectionListener under uniqueKey and returns "". Every later event reuses the
     * jsonParam of this request, so all event replies share the same class, method and uniqueKey
     * and differ only in "event" and payload.
     */
    public String addConnectionListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addConnectionListener(jsonParam.optString("uniqueKey"), new com.galvivo.Chat.ConnectionListener() {
            @Override
            public void onConnected() {
                String event = "onConnected";
                // Connection start, reconnect start and disconnect carry no data, so their replies
                // hold only the header fields from createEventResponse.
                JSONObject response = createEventResponse(event, null, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onReconnectStarted() {
                String event = "onReconnectStarted";
                JSONObject response = createEventResponse(event, null, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onReconnected(ResultAPI resultAPI, ArrayList<String> channelIds, ArrayList<String> failChannelIds) {
                // The only connection event that passes a ResultAPI. Its channel lists are copied
                // as in reconnect, and a null list is handled the same way there.
                String event = "onReconnected";
                JSONObject response = createEventResponse(event, resultAPI, jsonParam);
                try {
                    JSONArray array = new JSONArray();
                    for (String channelId : channelIds) {
                        array.put(channelId);
                    }
                    response.put("channelIds", array);

                    array = new JSONArray();
                    for (String failChannelId : failChannelIds) {
                        array.put(failChannelId);
                    }
                    response.put("failChannelIds", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onDisconnected() {
                String event = "onDisconnected";
                JSONObject response = createEventResponse(event, null, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Relays channel events to the engine under one uniqueKey. Each payload is serialized with its
     * own toJSON under "member", "channel", "message" or "reaction", depending on the callback.
     */
    public String addChannelListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addChannelListener(jsonParam.optString("uniqueKey"), new com.galvivo.Chat.ChannelListener() {
            @Override
            public void onEnteredMember(com.galvivo.Chat.EnteredMember member) {
                String event = "onEnteredMember";
                JSONObject response = createEventResponse(event, null, jsonParam);
                // If member is null or toJSON throws, the catch drops the "member" key and the
                // event is still delivered with only its header fields. The same rule holds for
                // every payload put in the callbacks below.
                try {
                    response.put("member", member.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onExitedMember(com.galvivo.Chat.ExitedMember member) {
                String event = "onExitedMember";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("member", member.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onDeletedChannel(com.galvivo.Chat.DeletedChannel channel) {
                String event = "onDeletedChannel";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("channel", channel.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onNoticeMessage(com.galvivo.Chat.ChannelNoticeMessage message) {
                // This event name is also used by addUserListener for a different notice type. The
                // engine can tell the two apart only by the echoed method and uniqueKey.
                String event = "onNoticeMessage";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onChannelMessage(com.galvivo.Chat.ChannelMessage message) {
                String event = "onChannelMessage";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onAddReaction(com.galvivo.Chat.Reaction reaction) {
                String event = "onAddReaction";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("reaction", reaction.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onRemoveReaction(com.galvivo.Chat.Reaction reaction) {
                String event = "onRemoveReaction";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("reaction", reaction.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Delivers direct messages as "onDirectMessage". addUserListener emits the same event name, so
     * replies from the two listeners differ only in their echoed class, method and uniqueKey.
     */
    public String addDirectMessageListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addDirectMessageListener(jsonParam.optString("uniqueKey"), new com.galvivo.Chat.DirectMessageListener() {
            @Override
            public void onDirectMessage(com.galvivo.Chat.DirectMessage message) {
                String event = "onDirectMessage";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Covers direct messages and user-level notices. Both callbacks place their payload under
     * "message", so the event name is what tells the engine which type it received.
     */
    public String addUserListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addUserListener(jsonParam.optString("uniqueKey"), new com.galvivo.Chat.UserListener() {
            @Override
            public void onDirectMessage(com.galvivo.Chat.DirectMessage message) {
                String event = "onDirectMessage";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }

            @Override
            public void onNoticeMessage(com.galvivo.Chat.NoticeMessage message) {
                String event = "onNoticeMessage";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * The custom data is stored under "data" as a plain string, without parsing. The engine
     * therefore receives it as an escaped JSON string value, not as a nested object.
     */
    public String addCustomDataListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.addCustomDataListener(jsonParam.optString("uniqueKey"), new com.galvivo.Chat.CustomDataListener() {
            @Override
            public void onCustomData(String data) {
                String event = "onCustomData";
                JSONObject response = createEventResponse(event, null, jsonParam);
                try {
                    response.put("data", data);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Removal needs only the uniqueKey used when the listener was added. targetObject is ignored,
     * no reply is sent, and a missing key passes an empty string to the library.
     */
    public String removeConnectionListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeConnectionListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Follows removeConnectionListener: it removes whatever channel listener was registered under
     * the same uniqueKey, with no reply. The three removers below work the same way for their
     * listener kinds.
     */
    public String removeChannelListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.removeChannelListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeDirectMessageListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.removeDirectMessageListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeUserListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.removeUserListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeCustomDataListener(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.removeCustomDataListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Parses the nested "params" string before the call. Malformed or missing params give
     * CreateChannelParams built from an empty object, and the outcome still comes back through the
     * listener.
     */
    public String createChannel(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.createChannel(new com.galvivo.Chat.CreateChannelParams(jsonObject), new com.galvivo.Chat.CreateChannelListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Unlike the other parsed requests, a missing or empty "params" passes null to the library. A
     * present but malformed string yields params built from an empty object. For example, no
     * "params" key gives null, while "params" set to "x" gives GetChannelsParams of {}.
     */
    public String getChannels(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        com.galvivo.Chat.GetChannelsParams params = null;
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (Exception e) {
                jsonObject = new JSONObject();
            }
            params = new com.galvivo.Chat.GetChannelsParams(jsonObject);
        }
        com.galvivo.Chat.getChannels(params, new com.galvivo.Chat.GetChannelsListener() {
            @Override
            public void onResult(ResultAPI resultAPI, ArrayList<com.galvivo.Chat.Channel> channels, com.galvivo.Chat.ChannelPage channelPage) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // Each Channel becomes one array element in list order. channelPage is added
                    // only when non-null, so the engine must treat a missing "channelPage" as a
                    // valid reply.
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Chat.Channel channel : channels) {
                        array.put(channel.toJSON());
                    }
                    response.put("channels", array);

                    if (channelPage != null) {
                        response.put("channelPage", channelPage.toJSON());
                    }
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * channelId is read straight from jsonParam, so a missing id is passed as an empty string. The
     * reply includes "channel" only when the library returns one.
     */
    public String getChannelInfo(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelInfo(jsonParam.optString("channelId"), new com.galvivo.Chat.GetChannelInfoListener() {
            @Override
            public void onResult(ResultAPI resultAPI, com.galvivo.Chat.Channel channel, ArrayList<com.galvivo.Chat.Member> members) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    if (channel != null) {
                        response.put("channel", channel.toJSON());
                    }

                    // "channel" is put before this loop, so a null members list still leaves
                    // "channel" in the reply while the catch drops "members".
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Chat.Member member : members) {
                        array.put(member.toJSON());
                    }
                    response.put("members", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * channelId comes from jsonParam as in getChannelInfo. The members are serialized one per
     * element, in list order, under "members".
     */
    public String getChannelMembers(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelMembers(jsonParam.optString("channelId"), new com.galvivo.Chat.GetChannelMembersListener() {
            @Override
            public void onResult(ResultAPI resultAPI, ArrayList<com.galvivo.Chat.Member> members) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Chat.Member member : members) {
                        array.put(member.toJSON());
                    }
                    response.put("members", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Takes only a channelId and replies with the bare ResultAPI wrapper, with no channel data.
     */
    public String deleteChannel(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.deleteChannel(jsonParam.optString("channelId"), new com.galvivo.Chat.DeleteChannelListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Unlike exitChannel, which needs only a channelId, entering parses a full "params" object.
     * Malformed input again becomes an empty object.
     */
    public String enterChannel(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.enterChannel(new com.galvivo.Chat.EnterChannelParams(jsonObject), new com.galvivo.Chat.EnterChannelListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    public String exitChannel(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.exitChannel(jsonParam.optString("channelId"), new com.galvivo.Chat.ExitChannelListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * The listener's list is named members but holds Channel objects, which are written under
     * "channels". No request fields are read apart from the echo through createResponse.
     */
    public String getChannelsByUser(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getChannelsByUser(new com.galvivo.Chat.GetChannelsByUserListener() {
            @Override
            public void onResult(ResultAPI resultAPI, ArrayList<com.galvivo.Chat.Channel> members) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Chat.Channel channel : members) {
                        array.put(channel.toJSON());
                    }
                    response.put("channels", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Reads no request fields. The reply lists each BlockMember through its own toJSON, in list
     * order, under "blockMembers".
     */
    public String getBlockMembers(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.getBlockMembers(new com.galvivo.Chat.GetBlockMembersListener() {
            @Override
            public void onResult(ResultAPI resultAPI, ArrayList<com.galvivo.Chat.BlockMember> blockMembers) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Chat.BlockMember blockMember : blockMembers) {
                        array.put(blockMember.toJSON());
                    }
                    response.put("blockMembers", array);
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * blockPlayerId is read with optLong, so a missing or non-numeric value becomes 0 and is
     * passed to the library as that id.
     */
    public String blockMember(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.blockMember(jsonParam.optLong("blockPlayerId"), new com.galvivo.Chat.BlockMemberListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Reads blockPlayerId with the same optLong rule as blockMember, so an absent id is sent as 0.
     */
    public String unblockMember(String targetObject, final JSONObject jsonParam) {
        com.galvivo.Chat.unblockMember(jsonParam.optLong("blockPlayerId"), new com.galvivo.Chat.UnblockMemberListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Rebuilds a Channel from the engine's serialized "channel" object and runs a message-list
     * query on it with params from "params". The query response is added under "response" only
     * when non-null.
     */
    public String ChannelMessageListQuery(String targetObject, final JSONObject jsonParam) {
        String channelJson = jsonParam.optString("channel");
        String json = jsonParam.optString("params");
        JSONObject channelJsonObject;
        JSONObject jsonObject;
        // Each string is parsed in its own try, so a parse failure leaves only that object
        // empty.
        try {
            channelJsonObject = new JSONObject(channelJson);
        } catch (Exception e) {
            channelJsonObject = new JSONObject();
        }
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        new com.galvivo.Chat.Channel(channelJsonObject).query(new com.galvivo.Chat.ChannelMessageListQueryParams(jsonObject),
        new com.galvivo.Chat.ChannelMessageListQueryListener() {
            @Override
            public void onResult(ResultAPI resultAPI, com.galvivo.Chat.ChannelMessageListQueryResponse res) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                if (res != null) {
                    try {
                        response.put("response", res.toJSON());
                    } catch (Exception e) {}
                }
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Rebuilds the channel from "channel" as in ChannelMessageListQuery. isEnabled is read with
     * optBoolean, so a missing or non-boolean value passes false.
     */
    public String ChannelSetTranslationEnabled(String targetObject, final JSONObject jsonParam) {
        String channelJson = jsonParam.optString("channel");
        JSONObject channelJsonObject;
        try {
            channelJsonObject = new JSONObject(channelJson);
        } catch (Exception e) {
            channelJsonObject = new JSONObject();
        }
        new com.galvivo.Chat.Channel(channelJsonObject).setTranslationEnabled(
                jsonParam.optBoolean("isEnabled"), new com.galvivo.Chat.ChannelTranslationSettingListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * The "type" string is mapped with ReactionType.getValue, and Like is used when that returns
     * null. For example, a missing "type" gives an empty string; if getValue has no match for it,
     * the reaction sent is Like.
     */
    public String ChannelAddReaction(String targetObject, final JSONObject jsonParam) {
        String channelJson = jsonParam.optString("channel");
        JSONObject channelJsonObject;
        try {
            channelJsonObject = new JSONObject(channelJson);
        } catch (Exception e) {
            channelJsonObject = new JSONObject();
        }
        new com.galvivo.Chat.Channel(channelJsonObject).addReaction(jsonParam.optString("messageId"),
                com.galvivo.Chat.ReactionType.getValue(jsonParam.optString("type")) != null ? com.galvivo.Chat.ReactionType.getValue(jsonParam.optString("type")) : com.galvivo.Chat.ReactionType.Like,
                new com.galvivo.Chat.ReactionListener() {
            @Override
            public void onResult(ResultAPI resultAPI, com.galvivo.Chat.ReactionType type) {
                // The reply reports the type the listener returns, by enum name. A null type makes
                // name() throw, and the catch leaves "type" out of an otherwise complete reply.
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    response.put("type", type.name());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Mirrors ChannelAddReaction, including the fallback to Like for an unmatched type, but
     * removes the reaction. The reply shape is the same.
     */
    public String ChannelRemoveReaction(String targetObject, final JSONObject jsonParam) {
        String channelJson = jsonParam.optString("channel");
        JSONObject channelJsonObject;
        try {
            channelJsonObject = new JSONObject(channelJson);
        } catch (Exception e) {
            channelJsonObject = new JSONObject();
        }
        new com.galvivo.Chat.Channel(channelJsonObject).removeReaction(jsonParam.optString("messageId"),
                com.galvivo.Chat.ReactionType.getValue(jsonParam.optString("type")) != null ? com.galvivo.Chat.ReactionType.getValue(jsonParam.optString("type")) : com.galvivo.Chat.ReactionType.Like,
                new com.galvivo.Chat.ReactionListener() {
            @Override
            public void onResult(ResultAPI resultAPI, com.galvivo.Chat.ReactionType type) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    response.put("type", type.name());
                } catch (Exception e) {}
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Parses "params" into TranslateParams with the same empty-object fallback used elsewhere.
     */
    public String translate(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.translate(new com.galvivo.Chat.TranslateParams(jsonObject), new com.galvivo.Chat.TranslateListener() {
            @Override
            public void onResult(ResultAPI resultAPI, com.galvivo.Chat.TranslationData translationData) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                if (translationData != null) {
                    try {
                        JSONObject json = new JSONObject();
                        // Each entry of the translations map becomes one string field of a nested
                        // object. A null translationData leaves "translations" out entirely.
                        for (Map.Entry<String, String> entry : translationData.getTranslations().entrySet()) {
                            json.put(entry.getKey(), entry.getValue());
                        }
                        response.put("translations", json);
                    } catch (Exception e) {}
                }
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Reports a message using params parsed from "params". The reply is the plain createResponse
     * wrapper.
     */
    public String reportMessage(String targetObject, final JSONObject jsonParam) {
        String json = jsonParam.optString("params");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        com.galvivo.Chat.reportMessage(new com.galvivo.Chat.ReportMessageParams(jsonObject), new com.galvivo.Chat.ReportMessageListener() {
            @Override
            public void onResult(ResultAPI resultAPI) {
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                String result = response.toString();
                callEngine.callEngine(targetObject, result);
            }
        });
        return "";
    }

    /**
     * Dispatches by exact, case-sensitive method name. isConnected is checked first because it
     * must return its answer directly. Every other method needs the UI thread and reports only
     * through callEngine.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("isConnected".equals(method)) {
            return isConnected(targetObject, jsonParam);
        } else {
            // Without an initialized activity there is no UI thread to post to. The request is
            // logged and dropped, the engine gets "" back, and no callback ever follows.
            if (!HiveActivity.isActivityInitialized()) {
                com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
                return "";
            }
            // The Runnable runs later on the UI thread, so executeNative returns before the
            // handler starts. The handlers' own "" return values are discarded here.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A name that matches no branch below falls through silently, with no log and
                    // no reply. A new handler method must also get a branch here before the engine
                    // can reach it.
                    if ("connect".equals(method)) {
                        connect(targetObject, jsonParam);
                    } else if ("reconnect".equals(method)) {
                        reconnect(targetObject, jsonParam);
                    } else if ("disconnect".equals(method)) {
                        disconnect(targetObject, jsonParam);
                    } else if ("sendMessageWithChannelSendMessageParams".equals(method)) {
                        sendMessageWithChannelSendMessageParams(targetObject, jsonParam);
                    } else if ("sendMessageWithDirectSendMessageParams".equals(method)) {
                        sendMessageWithDirectSendMessageParams(targetObject, jsonParam);
                    } else if ("addConnectionListener".equals(method)) {
                        addConnectionListener(targetObject, jsonParam);
                    } else if ("addChannelListener".equals(method)) {
                        addChannelListener(targetObject, jsonParam);
                    } else if ("addDirectMessageListener".equals(method)) {
                        addDirectMessageListener(targetObject, jsonParam);
                    } else if ("addUserListener".equals(method)) {
                        addUserListener(targetObject, jsonParam);
                    } else if ("addCustomDataListener".equals(method)) {
                        addCustomDataListener(targetObject, jsonParam);
                    } else if ("removeConnectionListener".equals(method)) {
                        removeConnectionListener(targetObject, jsonParam);
                    } else if ("removeChannelListener".equals(method)) {
                        removeChannelListener(targetObject, jsonParam);
                    } else if ("removeDirectMessageListener".equals(method)) {
                        removeDirectMessageListener(targetObject, jsonParam);
                    } else if ("removeUserListener".equals(method)) {
                        removeUserListener(targetObject, jsonParam);
                    } else if ("removeCustomDataListener".equals(method)) {
                        removeCustomDataListener(targetObject, jsonParam);
                    } else if ("createChannel".equals(method)) {
                        createChannel(targetObject, jsonParam);
                    } else if ("getChannels".equals(method)) {
                        getChannels(targetObject, jsonParam);
                    } else if ("getChannelInfo".equals(method)) {
                        getChannelInfo(targetObject, jsonParam);
                    } else if ("getChannelMembers".equals(method)) {
                        getChannelMembers(targetObject, jsonParam);
                    } else if ("deleteChannel".equals(method)) {
                        deleteChannel(targetObject, jsonParam);
                    } else if ("enterChannel".equals(method)) {
                        enterChannel(targetObject, jsonParam);
                    } else if ("exitChannel".equals(method)) {
                        exitChannel(targetObject, jsonParam);
                    } else if ("getChannelsByUser".equals(method)) {
                        getChannelsByUser(targetObject, jsonParam);
                    } else if ("getBlockMembers".equals(method)) {
                        getBlockMembers(targetObject, jsonParam);
                    } else if ("blockMember".equals(method)) {
                        blockMember(targetObject, jsonParam);
                    } else if ("unblockMember".equals(method)) {
                        unblockMember(targetObject, jsonParam);
                    } else if ("ChannelMessageListQuery".equals(method)) {
                        ChannelMessageListQuery(targetObject, jsonParam);
                    } else if ("ChannelSetTranslationEnabled".equals(method)) {
                        ChannelSetTranslationEnabled(targetObject, jsonParam);
                    } else if ("ChannelAddReaction".equals(method)) {
                        ChannelAddReaction(targetObject, jsonParam);
                    } else if ("ChannelRemoveReaction".equals(method)) {
                        ChannelRemoveReaction(targetObject, jsonParam);
                    } else if ("translate".equals(method)) {
                        translate(targetObject, jsonParam);
                    } else if ("reportMessage".equals(method)) {
                        reportMessage(targetObject, jsonParam);
                    }
                }
            });
        }


        // Every path except isConnected ends here with "", whether the request was posted or not.
        return "";
    }
}
