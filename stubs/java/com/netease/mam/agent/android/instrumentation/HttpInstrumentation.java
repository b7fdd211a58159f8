package com.netease.mam.agent.android.instrumentation;

/** Stand-in for the performance agent's instrumented calls: each passes straight through to the platform call. */
public final class HttpInstrumentation {
    private HttpInstrumentation() {
    }

    public static Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
