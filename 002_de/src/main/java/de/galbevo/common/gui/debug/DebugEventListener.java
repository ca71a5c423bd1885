package de.galbevo.common.gui.debug;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Diese Klasse kann auf die Swing-Anwendung gelegt werden und versieht die Komponenten der Anwendung
 * mit einem {@link DebugBorder}, der ihre Grenzen anzeigt.
 */
public class DebugEventListener implements AWTEventListener {

  /**
   * Eigenschaft für den Status zum Anschalten und Ausschalten des Debuggers.
   */
  private boolean _enabled = true;

  /**
   * Read by every DebugBorder on paint. Turning this off makes each border restore its source
   * border.
   */
  boolean isEnabled() {
    return _enabled;
  }

  void disabled() {
    _enabled = false;
  }

  void enable() {
    _enabled = true;
  }

  /**
   * @param event Event das aufgetreten ist.
   */
  @Override
  @findbugs.SuppressWarnings("SF_SWITCH_NO_DEFAULT")
  public void eventDispatched(AWTEvent event) {
    Object sourceObject = event.getSource();
    if (sourceObject instanceof JComponent) {
      JComponent source = (JComponent) sourceObject;
      Border border = source.getBorder();

      // Borders are wrapped on enter and unwrapped on exit. The enabled check below may wrap the
      // border again within the same event.
      switch (event.getID()) {
        case MouseEvent.MOUSE_ENTERED:
          if (border != null && _enabled && !(border instanceof DebugBorder)) {
            source.setBorder(new DebugBorder(border, this, source.getBorder()));
          }
          break;
        case MouseEvent.MOUSE_EXITED:
          // The instanceof check already excludes null.
          if (border != null && border instanceof DebugBorder) {
            final DebugBorder debugBorder = (DebugBorder) border;
            source.setBorder(debugBorder.getDelegate());
          }
          break;
      }


      //bei eingeschaltetem Debugging wird ein noch nicht dekorierter Border ersetzt
      if (event.getID() != AWTEvent.MOUSE_EVENT_MASK &&
              ((border != null || source instanceof AbstractButton || "org.jdesktop.jxlayer.JXLayer".equals(source.getClass().getName())) && !(border instanceof DebugBorder))
              && _enabled) {
        if (border == null) {
          border = BorderFactory.createEmptyBorder();
        }
        //bei Buttons muss der Border gezeichnet werden, damit der Debug-Border sichtbar ist
        if (source instanceof AbstractButton) {
          AbstractButton abstractButton = (AbstractButton) source;
          if (!abstractButton.isBorderPainted()) {
            abstractButton.setBorderPainted(true);
          }
        }
        //hier wird der gefundene Border gegen den eigenen Border ausgetauscht
        source.setBorder(new DebugBorder(border, this, source.getBorder()));
      }
    }
  }
}
