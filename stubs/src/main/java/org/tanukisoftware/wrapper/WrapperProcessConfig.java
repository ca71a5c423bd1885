// Stands in for the child-process settings of the Java Service Wrapper (the served
// tanukisoft:wrapper 3.2.3 lacks them): environment, whether the child outlives this JVM, start type.
package org.tanukisoftware.wrapper;

import java.util.HashMap;
import java.util.Map;

public class WrapperProcessConfig {

    private final Map<String, String> _environment = new HashMap<>(System.getenv());
    private boolean _detached;
    private int _startType;

    /** A detached child keeps running when this JVM exits; otherwise it is ended with it. */
    public WrapperProcessConfig setDetached(boolean detached) {
        _detached = detached;
        return this;
    }

    /** How the native wrapper would start the child; a plain Java start does not differ by it. */
    public WrapperProcessConfig setStartType(int startType) {
        // Never read in this stub; the Java Service Wrapper chooses its launch method by it.
        _startType = startType;
        return this;
    }

    /** The child's environment, at first that of this JVM; changes go to the children started later. */
    public Map<String, String> getEnvironment() {
        return _environment;
    }

    boolean isDetached() {
        return _detached;
    }
}
