// Stands in for the installer runtime (no registry serves it): base of the compiled installer
// scripts. The installer host calls run with the arguments the script's kind takes, e.g.
// (context, screen, form environment) or (context, action).
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Object run(Object... args) throws Exception {
        return evaluate(args);
    }

    protected abstract Object evaluate(Object[] args) throws Exception;
}
