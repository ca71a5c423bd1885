/*
 * Builds the full path of a downloaded update file. It joins the updaterDownloadLocation variable
 * with the file name of the UpdateDescriptorEntry stored in updateDescriptorEntry, and the result
 * is returned wrapped.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_166 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        UpdateDescriptorEntry entry = (UpdateDescriptorEntry) context.getVariable("updateDescriptorEntry");
        // The updateDescriptorEntry variable must be set, or getFileName throws a
        // NullPointerException. For example, a location of /tmp and a file name of app.dmg give
        // /tmp/app.dmg on a system that uses "/".
        return context.getVariable("updaterDownloadLocation")+File.separator+entry.getFileName();
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((InstallAction)(args[1]))));
    }
}
