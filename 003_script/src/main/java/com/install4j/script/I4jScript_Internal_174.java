/*
 * Opens the location of the downloaded update file, taken from the updaterDownloadFile variable,
 * through Util.showPath. evaluate unpacks three arguments, runs eval only for this side effect and
 * returns null.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_174 extends Script {
    private static final long serialVersionUID = 1L;
    
    private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment) throws Exception {
        // The variable is cast to String, so it must hold a String or null; any other type throws
        // a ClassCastException.
        Util.showPath((String) context.getVariable("updaterDownloadFile"));
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        eval(((InstallerContext)(args[0])), ((FormComponent)(args[1])), ((FormEnvironment)(args[2])));
        return null;
    }
}
