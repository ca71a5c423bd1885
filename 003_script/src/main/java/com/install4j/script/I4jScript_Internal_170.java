/*
 * Assembles command-line arguments for a program run against the current installation directory,
 * matching the mode of the running installer. Unattended runs get -q, -wait 20 and, when the
 * progress interface is a SplashProgressInterface, a splash text. Console runs get -c, and other
 * runs get neither. -dir with the installation path is always added, followed by a -V definition
 * when launcherConfigPath names a readable file that is not a directory.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.frontend.SplashProgressInterface;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class I4jScript_Internal_170 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        List<String> args = new ArrayList<>();
        String path = context.getInstallationDirectory().getPath();
        // Unattended mode is tested first, so an unattended console run gets the quiet arguments
        // and not -c.
        if (context.isUnattended()) {
            args.add("-q");
            args.add("-wait");
            args.add("20");
            if (context.getProgressInterface() instanceof SplashProgressInterface) {
                args.add("-splash");
                args.add("Installing");
            }
        } else if (context.isConsole()) {
            args.add("-c");
        }
        args.add("-dir");
        args.add(path);
        String launcherConfig = (String) context.getVariable("launcherConfigPath");
        // A null or empty launcherConfigPath adds nothing beyond -dir.
        if (launcherConfig != null && !launcherConfig.isEmpty()) {
            Path p = Paths.get(launcherConfig);
            // A path that is a directory or is unreadable is skipped without any log entry.
            if (!Files.isDirectory(p) && Files.isReadable(p)) {
                // This forms one token, such as -VlauncherConfigPath=/opt/app/launcher.cfg. A path
                // containing spaces still stays a single element of the array.
                args.add("-V" + "launcherConfigPath" + "=" + launcherConfig);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((InstallAction)(args[1]))));
    }
}
