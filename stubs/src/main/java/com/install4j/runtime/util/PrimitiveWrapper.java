// Stands in for the installer runtime (no registry serves it): carries a script's result, primitive
// results arriving boxed.
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    public static Object wrap(Object value) {
        return value;
    }
}
