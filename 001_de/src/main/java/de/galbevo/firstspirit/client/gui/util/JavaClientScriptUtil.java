package de.galbevo.firstspirit.client.gui.util;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

public class JavaClientScriptUtil {

    /**
     * @param script  the script to execute
     * @param context the context in which to execute the script
     */
    public static void execute(final ScriptImpl script, final ScriptContext context) {
        // The third argument tells ScriptUtil how to run a Runnable; here it is routed through
        // GuiUtil.execute.
        ScriptUtil.execute(script, context, new UnaryProcedure<Runnable>() {
            @Override
            public void invoke(final Runnable runnable) {
                GuiUtil.execute(runnable);
            }
        });
    }
}
