/*
 * Condition that returns the boolean updaterOpenDmg variable, read from the installer context
 * passed as the only argument.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_177 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {
        // No other state is consulted, and evaluate wraps the result before returning it.
        return context.getBooleanVariable("updaterOpenDmg");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0]))));
    }
}
