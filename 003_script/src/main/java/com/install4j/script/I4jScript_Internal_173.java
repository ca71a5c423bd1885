/*
 * Condition for a button-group form component that is true only when the isArchive variable is
 * false. Of the four arguments cast in evaluate, only the context is read, and the button group is
 * left untouched.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.ButtonGroup;

public class I4jScript_Internal_173 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, ButtonGroup buttongroup) throws Exception {
        // This is the same archive test as in I4jScript_Internal_169, without the check on the
        // launch selection.
        return !context.getBooleanVariable("isArchive");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((FormComponent)(args[1])), ((FormEnvironment)(args[2])), ((ButtonGroup)(args[3]))));
    }
}
