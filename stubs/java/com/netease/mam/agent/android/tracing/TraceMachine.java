package com.netease.mam.agent.android.tracing;

/**
 * Stand-in for the performance agent's method tracer. Nothing is reported anywhere; it only keeps, per thread, the
 * stack of the traced methods that have been entered and not yet left.
 */
public final class TraceMachine {
    private static final ThreadLocal<java.util.ArrayDeque<String>> trace = new ThreadLocal<java.util.ArrayDeque<String>>() {
        @Override
        protected java.util.ArrayDeque<String> initialValue() {
            return new java.util.ArrayDeque<>();
        }
    };

    private TraceMachine() {
    }

    public static void enterMethod(String className, String methodSignature, Object trace) {
        TraceMachine.trace.get().push(className + "#" + methodSignature);
    }

    public static void exitMethod() {
        java.util.ArrayDeque<String> stack = trace.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }
}
