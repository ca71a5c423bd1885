/*
 * Install action that opens the location of the downloaded update file from updaterDownloadFile
 * with Util.showPath and then reports success. Unlike I4jScript_Internal_174, it returns a wrapped
 * boolean instead of null.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_178 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        Util.showPath((String) context.getVariable("updaterDownloadFile"));
        // Returns true as soon as showPath returns; if showPath throws, the exception propagates
        // instead.
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((InstallAction)(args[1]))));
    }
}
