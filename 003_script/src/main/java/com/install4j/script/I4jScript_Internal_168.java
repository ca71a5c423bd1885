/*
 * Condition that is true unless both isArchive and isDmg are set. For every pair of values it
 * returns the opposite of I4jScript_Internal_176.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_168 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
        // By De Morgan's law this equals not (isArchive and isDmg). isArchive true with isDmg
        // false gives true, and both true gives false.
        return !context.getBooleanVariable("isArchive") || !context.getBooleanVariable("isDmg");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((InstallerScreen)(args[1]))));
    }
}
