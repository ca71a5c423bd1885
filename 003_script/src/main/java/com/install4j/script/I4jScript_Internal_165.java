/*
 * Hides the Next and Previous buttons of the wizard and then moves it forward by one screen, so
 * the user cannot step through this screen by hand. evaluate unpacks the context, screen and form
 * environment from its argument array and returns null.
 */
package com.install4j.script;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_165 extends Script {
    private static final long serialVersionUID = 1L;
    
    private void eval(InstallerContext context, InstallerScreen screen, FormEnvironment formEnvironment) throws Exception {
        context.getWizardContext().setControlButtonVisible(ControlButtonType.NEXT, false);
        context.getWizardContext().setControlButtonVisible(ControlButtonType.PREVIOUS, false);
        
        // The buttons are hidden before advancing. The count of 1 moves exactly one screen ahead,
        // and both boolean options are passed as true.
        context.goForward(1, true, true);
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        eval(((InstallerContext)(args[0])), ((InstallerScreen)(args[1])), ((FormEnvironment)(args[2])));
        return null;
    }
}
