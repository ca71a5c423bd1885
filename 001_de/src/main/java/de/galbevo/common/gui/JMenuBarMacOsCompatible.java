package de.galbevo.common.gui;

import de.galbevo.common.util.OsUtil;

import javax.swing.JMenuBar;
import javax.swing.plaf.basic.BasicMenuBarUI;

/**
 * A JMenuBar that uses the basic menu bar UI on Mac OS.
 *
 */
public class JMenuBarMacOsCompatible extends JMenuBar {

  public JMenuBarMacOsCompatible() {
    super();

    // Only Mac systems get the basic UI; elsewhere the look and feel's own menu bar UI stays in
    // place.
    if (OsUtil.isAnyMac()) {
      // use the basic UI instead of the look and feel's menu bar UI on Mac
      setUI(new BasicMenuBarUI());
    }
  }
}
