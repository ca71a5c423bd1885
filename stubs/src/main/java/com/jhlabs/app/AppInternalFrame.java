// Stands in for the window of Jerry Huxtable's application framework (no registry serves it): an
// internal frame of the application's desktop.
package com.jhlabs.app;

import javax.swing.JInternalFrame;

public class AppInternalFrame extends JInternalFrame {

    public AppInternalFrame(String title) {
        super(title, true, true, true, true);
    }
}
