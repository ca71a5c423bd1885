// Stands in for the installer runtime (no registry serves it): the runtime's message texts
// (messages.properties beside this class) and their formatting.
package com.install4j.runtime.installer.frontend;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {

    public static ResourceBundle getMessages() {
        return ResourceBundle.getBundle("com.install4j.runtime.installer.frontend.messages");
    }

    public static String format(String pattern, Object[] arguments) {
        return MessageFormat.format(pattern, arguments);
    }
}
