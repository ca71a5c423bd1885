/*
 * Condition for a label form component that is true whenever the installer is not in console mode.
 * evaluate casts four arguments, but only the context is consulted.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JLabel;

public class I4jScript_Internal_175 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JLabel jlabel) throws Exception {
        // The label and form environment are ignored. The result depends only on isConsole, so
        // console runs give false.
        return !context.isConsole();
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((FormComponent)(args[1])), ((FormEnvironment)(args[2])), ((JLabel)(args[3]))));
    }
}
