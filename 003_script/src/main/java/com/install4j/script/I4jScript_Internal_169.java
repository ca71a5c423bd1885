/*
 * Condition that is true only when the installation is not an archive and the
 * updaterLaunchSelection variable holds 0.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_169 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {
        // The int cast unboxes the variable, so it must hold an Integer; a null value throws a
        // NullPointerException. Short-circuiting skips that read when isArchive is true.
        return !context.getBooleanVariable("isArchive") && (int) context.getVariable("updaterLaunchSelection") == 0;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0]))));
    }
}
