package com.galvivo.example;

import com.galvivo.plugin.HivePlugin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The engine bridge: every reply the SDK sends to the engine is printed, and kept for the host. */
public class EnginePlugin extends HivePlugin {
    private final PrintStream out;
    private final List<JSONObject> replies = new ArrayList<>();

    public EnginePlugin(PrintStream out) {
        this.out = out;
    }

    @Override
    public void callEngine(String targetObject, String message) {
        out.println("callEngine " + targetObject + " " + message);
        synchronized (replies) {
            try {
                replies.add(new JSONObject(message));
            } catch (Exception e) {
                replies.add(new JSONObject());
            }
        }
    }

    /** The replies so far, oldest first. */
    public List<JSONObject> getReplies() {
        synchronized (replies) {
            return new ArrayList<>(replies);
        }
    }
}
