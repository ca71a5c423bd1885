/*
 * Shows a layer's parameters as editable "name=value" text and writes the edited text back into
 * the layer. updateView builds the text from the layer and updateData parses it back, clearing the
 * layer first. The text area is the only state shared between the two calls.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This panel is a simple editor to edit the parameters of a layer.
 * Made for the layer tabbed pane.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class LayerParameterPanel
  extends JPanel {

  private final JTextArea _databaseConfig;
  private final Layer _layer;

  /**
   * Create a text based parameter entry.
   *
   * @param layer the layer to edit the parameters for.
   */
  public LayerParameterPanel(final Layer layer) {

    _layer = layer;
    setLayout(new BorderLayout());
		
		/* create UI */
    _databaseConfig = new FsTextArea(false);

    new ExtendedTextComponent(_databaseConfig);

    JScrollPane sp = new JScrollPane(_databaseConfig);
    add(sp,BorderLayout.CENTER);

    updateView();
  }

  /** {@inheritDoc} */
  public void setVisible(boolean visible) {
    // Reloading on show means any unsaved text edits are replaced by the layer's current
    // parameters.
    if ( visible ) {
      updateView();
    }
    super.setVisible(visible);
  }

  void updateView() {
    // Example: layer "sales" with a="x" and b="" renders as "# sales\na=x\n". Null and empty
    // values are omitted, so a later updateData drops them from the layer.
    StringBuilder sb = new StringBuilder("# " + _layer.getName() + '\n');

    final List<String> names = _layer.getParameterNames();
    Iterator<String> it = names.iterator();

    while(it.hasNext()) {
      String paramName = it.next();
      String value = _layer.getParameter(paramName);
      if (value != null && value.length() > 0) {
        sb.append(paramName).append('=').append(value).append('\n');
      }
    }

    _databaseConfig.setText(sb.toString());
  }

  void updateData() {
    BufferedReader reader = new BufferedReader(new StringReader(_databaseConfig.getText()));
    String line;

    // Clearing first makes parameters whose lines were deleted from the text disappear from the
    // layer.
    _layer.clear();

    for(;;) {

      try {
        line = reader.readLine();
        if (line == null) {
          return;
        }
        // Lines without '=' are skipped, including the "# name" header. The split is at the first
        // '=', so "url=x?a=b" gives name "url" and value "x?a=b". Only the whole line is trimmed,
        // so " a = b " gives name "a " and value " b".
        line = line.trim();

        int i = line.indexOf('=');
        if (i != -1) {
          String name = line.substring(0,i);
          String value = line.substring(i+1);

          _layer.setParameter(name,value);
        }
      } catch(IOException e) {
        Logging.logError("Unable to parse new databse parameters: "+e.getMessage(), e, getClass());
      }
    }
  }
}
