package com.install4j.script.example;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.WizardContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;
import com.install4j.runtime.installer.frontend.SplashProgressInterface;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.script.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Example installer host for the updater's 16 scripts: it plays the installer's part, i.e. keeps the
 * variables, the wizard and the mode, creates the screen and form environment, and runs each script
 * through {@link Script} with the arguments of its kind, in the updater's order.
 * <p>
 * Command line as the updater takes it: {@code [-c | -q] [-dir DIR] [-Vname=value ...]}. Given
 * {@code -VupdateURL=...}, the update descriptor is read and its entry is stored as the
 * "updateDescriptorEntry" variable; the entry's file is downloaded to the path script 166 builds.
 */
public class ScriptHostExample implements InstallerContext, WizardContext {

    private final Map<String, Object> _variables = new HashMap<>();
    private final Map<ControlButtonType, Boolean> _buttonsVisible = new HashMap<>();
    private final boolean _console;
    private final boolean _unattended;
    private final File _installationDirectory;
    private int _screen;

    public ScriptHostExample(boolean console, boolean unattended, File installationDirectory) {
        _console = console;
        _unattended = unattended;
        _installationDirectory = installationDirectory;
    }

    public void setVariable(String name, Object value) {
        _variables.put(name, value);
    }

    /** Whether the button is shown; all are until a script hides them. */
    public boolean isControlButtonVisible(ControlButtonType buttonType) {
        return _buttonsVisible.getOrDefault(buttonType, true);
    }

    /** The index of the current screen, starting at 0. */
    public int getScreen() {
        return _screen;
    }

    /** Runs every script and returns its result under its class name. */
    public Map<String, Object> runScripts() throws Exception {
        final InstallerScreen screen = new InstallerScreen() {};
        final FormEnvironment formEnvironment = new FormEnvironment() {};
        final FormComponent formComponent = new FormComponent() {};
        final InstallAction action = new InstallAction() {};
        if (_variables.get("updateURL") != null) {
            final URL descriptorUrl = new URL(String.valueOf(_variables.get("updateURL")));
            final File descriptor = Files.createTempFile("updates", ".xml").toFile();
            descriptor.deleteOnExit();
            try (InputStream in = descriptorUrl.openStream()) {
                Files.copy(in, descriptor.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            final UpdateDescriptorImpl updateDescriptor = new UpdateDescriptorImpl();
            updateDescriptor.read(descriptor, descriptorUrl);
            setVariable("updateDescriptorEntry", updateDescriptor.getPossibleUpdateEntry());
        }

        final Map<String, Object> results = new LinkedHashMap<>();
        run(results, new I4jScript_Internal_165(), this, screen, formEnvironment);
        // The download action: its target is script 166's result, its file then goes through 167.
        // Without a descriptor entry there is nothing to download; script 166 would dereference it.
        final UpdateDescriptorEntry updateDescriptorEntry = (UpdateDescriptorEntry) getVariable("updateDescriptorEntry");
        String downloadFile = null;
        if (updateDescriptorEntry != null) {
            downloadFile = (String) run(results, new I4jScript_Internal_166(), this, action);
            try (InputStream in = updateDescriptorEntry.getURL().openStream()) {
                Files.copy(in, Paths.get(downloadFile), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        setVariable("updaterDownloadFile", downloadFile);
        run(results, new I4jScript_Internal_167(), this, action);
        run(results, new I4jScript_Internal_168(), this, screen);
        run(results, new I4jScript_Internal_169(), this);
        run(results, new I4jScript_Internal_170(), this, action);
        run(results, new I4jScript_Internal_171(), this, formComponent, formEnvironment, new JTextArea());
        run(results, new I4jScript_Internal_172(), this, formComponent, formEnvironment, new JTextArea());
        run(results, new I4jScript_Internal_173(), this, formComponent, formEnvironment, new ButtonGroup());
        run(results, new I4jScript_Internal_174(), this, formComponent, formEnvironment);
        run(results, new I4jScript_Internal_175(), this, formComponent, formEnvironment, new JLabel());
        run(results, new I4jScript_Internal_176(), this, screen);
        run(results, new I4jScript_Internal_177(), this);
        run(results, new I4jScript_Internal_178(), this, action);
        run(results, new I4jScript_Internal_179(), this, formComponent, formEnvironment, new JTextArea());
        run(results, new I4jScript_Internal_180(), this, formComponent, formEnvironment, new JTextArea());
        return results;
    }

    private static Object run(Map<String, Object> results, Script script, Object... args) throws Exception {
        final Object result = script.run(args);
        results.put(script.getClass().getSimpleName(), result);
        return result;
    }

    @Override
    public WizardContext getWizardContext() {
        return this;
    }

    @Override
    public void setControlButtonVisible(ControlButtonType buttonType, boolean visible) {
        _buttonsVisible.put(buttonType, visible);
    }

    @Override
    public void goForward(int screenCount, boolean checkCondition, boolean executeActions) {
        _screen += screenCount;
    }

    @Override
    public Object getVariable(String name) {
        return _variables.get(name);
    }

    @Override
    public boolean getBooleanVariable(String name) {
        return Boolean.parseBoolean(String.valueOf(_variables.get(name)));
    }

    @Override
    public File getInstallationDirectory() {
        return _installationDirectory;
    }

    @Override
    public boolean isUnattended() {
        return _unattended;
    }

    @Override
    public boolean isConsole() {
        return _console;
    }

    @Override
    public ProgressInterface getProgressInterface() {
        // Unattended runs show their progress on a splash screen.
        return _unattended ? new SplashProgressInterface() {} : new ProgressInterface() {};
    }

    public static void main(String[] args) throws Exception {
        final List<String> arguments = Arrays.asList(args);
        final int dir = arguments.indexOf("-dir");
        final ScriptHostExample host = new ScriptHostExample(arguments.contains("-c"), arguments.contains("-q"),
                new File(dir >= 0 ? arguments.get(dir + 1) : System.getProperty("user.dir")).getAbsoluteFile());
        // The download goes to the temporary folder and the first launch option is chosen, unless set.
        host.setVariable("updaterDownloadLocation", System.getProperty("java.io.tmpdir"));
        host.setVariable("updaterLaunchSelection", 0);
        for (String argument : args) {
            if (argument.startsWith("-V") && argument.contains("=")) {
                final String value = argument.substring(argument.indexOf('=') + 1);
                host.setVariable(argument.substring(2, argument.indexOf('=')), value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
            }
        }
        for (Map.Entry<String, Object> result : host.runScripts().entrySet()) {
            final Object value = result.getValue();
            System.out.println(result.getKey() + " -> " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
        System.out.println("NEXT shown: " + host.isControlButtonVisible(ControlButtonType.NEXT)
                + ", PREVIOUS shown: " + host.isControlButtonVisible(ControlButtonType.PREVIOUS) + ", screen: " + host.getScreen());
    }
}
