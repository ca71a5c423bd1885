package de.galbevo.common.base;

import java.util.List;

/**
 * Class to support log.
 */
public class LogSupport {

    /**
     * Returns the probable {@link StackTraceElement} which
     * is responsible for log-ing.
     *
     * @param clazz the class which is requesting the originating line
     * @param classesToIgnoreInTrace other classes which should not be
     * returned.
     * @return the probable {@link StackTraceElement} or <code>null</code>
     */
    public static StackTraceElement findOrigin(Class<?> clazz, final List<String> classesToIgnoreInTrace) {
        // Find the method where the log method has been called from originating code.
        StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
        // Walks the stack in three phases: it first reaches clazz, then skips clazz and the
        // ignored classes, and finally skips reflective invoke frames.
        int stepsUpTheStack = 0;
        int length = stackTraceArray.length;

        final String myclass = clazz.getName();
        // If clazz is not on the stack at all, this loop runs to the end and the method returns
        // null.
        while (stepsUpTheStack < length && !myclass.equals(stackTraceArray[stepsUpTheStack].getClassName())) {
            stepsUpTheStack++;
        }
        while (stepsUpTheStack < length) {
            final String classname = stackTraceArray[stepsUpTheStack].getClassName();
            // classesToIgnoreInTrace holds fully qualified class names and must not be null.
            if (myclass.equals(classname) || classesToIgnoreInTrace.contains(classname)) {
                stepsUpTheStack++;
            } else {
                break;
            }
        }
        // skip reflective invocation frames
        while (stepsUpTheStack < length) {
            final StackTraceElement stackTraceElement = stackTraceArray[stepsUpTheStack];
            // This is a heuristic, and it matches any class whose package contains ".reflect." and
            // whose method name starts with "invoke".
            if (stackTraceElement.getClassName().contains(".reflect.") && stackTraceElement.getMethodName().startsWith("invoke")) {
                stepsUpTheStack++;
            } else {
                break;
            }
        }
        if (stepsUpTheStack < stackTraceArray.length) {
            return stackTraceArray[stepsUpTheStack];
        }

        return null;
    }

}
