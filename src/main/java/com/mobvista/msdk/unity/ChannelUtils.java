/*
 * Sets a channel value inside the SDK by calling a static method, through reflection, on a class
 * loaded by name. setChannel resolves the class and hands off to invokeStaticMethod, which opens
 * access to a declared method and invokes it without a receiver.
 */
package com.mobvista.msdk.unity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ChannelUtils {
    public static void setChannel(String channel) {
        try {
            //SDK 内部使用不对外开放
            Class<?> jsonTool = Class.forName("com.mintegral.msdk.base.common.net.Aa");
            invokeStaticMethod(jsonTool, "b", new Class<?>[]{String.class}, new Object[]{channel});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the invoked method's return value, or null when lookup, access or the call itself
     * fails. Each failure is printed rather than rethrown.
     */
    public static Object invokeStaticMethod(Class<?> classType, String name, Class<?>[] parameterTypes, Object[] args) {
        Object obj = null;
        try {
            Method localMethod = classType.getDeclaredMethod(name, parameterTypes);
            // Allows non-public methods to be invoked.
            localMethod.setAccessible(true);
            obj = localMethod.invoke(null, args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
