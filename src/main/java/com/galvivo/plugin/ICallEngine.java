package com.galvivo.plugin;

/**
 * The engine side of the bridge: HivePlugin and its wrappers hand each asynchronous reply to
 * callEngine, with the caller's targetObject and the reply as JSON text.
 */
public interface ICallEngine {
    void callEngine(String targetObject, String message);
}
