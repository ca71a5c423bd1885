/*
 * Presents a Select query as editable XML in a syntax-highlighted area and parses that text back
 * into a Select on request. The area is built lazily by getComponent; until then the statement
 * lives only in _select and is returned unparsed. Once the area exists, each text change is passed
 * to the listeners held in the shared ChangeSupport.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SyntaxArea;
import de.galbevo.or.impl.query.SelectSaxHandler;
import de.galbevo.or.query.Select;

import javax.swing.JComponent;

import jsyntaxpane.SyntaxKit;
import jsyntaxpane.XmlLexer;

import org.xml.sax.SAXException;

/**
 * An XML Select definition {@link SelectDefinitionView} implementation.
 */
public class XmlBasedSelectDefinitionView implements SelectDefinitionView {

  private final SpecialistsBroker _broker;
  private SyntaxArea _editor;
  /**
   * Holds the last statement that was set or parsed. It is returned while no editor exists and is
   * loaded into the editor when the editor is created.
   */
  private Select _select;
  private final ChangeSupport<Object> _changeSupport;

  /**
   * Constructs an <code>XmlBasedSelectDefinitionView</code> instance.
   *
   * @param broker The specialists broker to use for rendering the {@link SyntaxArea} content.
   */
  public XmlBasedSelectDefinitionView(SpecialistsBroker broker) {
    _broker = broker;
    _changeSupport = new ChangeSupport<>();
  }

  @Override
  public Mode getType() {
    return Mode.XML;
  }

  @Override
  public void setSelectStatement(Select select) {
    _select = select;
    if (_editor != null) {
      // A null statement shows as empty text rather than failing.
      _editor.setText(select == null ? "" : select.getXML());
    }
  }

  @Override
  public Select getSelectStatement() throws InvalidDefinitionException {
    // Before getComponent has run there is no text to parse, so the stored statement is returned
    // as it is.
    if (_editor == null) {
      return _select;
    }
    final String xml = _editor.getText();
    // Empty text yields null instead of a parse error, and _select keeps its previous value.
    if (StringUtil.isEmpty(xml)) {
      return null;
    }
    try {
      // A successful parse replaces the stored statement, so a later setSelectStatement(null) is
      // needed to forget it.
      _select = SelectSaxHandler.xml2Query(xml);
      return _select;
    } catch (SAXException e) {
      Logging.logDebug("Could not parse statement: " + e.getMessage(), XmlBasedSelectDefinitionView.class);
      // The SAX message and the SAX exception's cause, not the exception itself, are carried into
      // the thrown InvalidDefinitionException.
      throw new InvalidDefinitionException(e.getMessage(), e.getCause());
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    _editor.setEnabled(enabled);
  }

  @Override
  public void addChangeListener(SignalListener listener) {
    _changeSupport.addListener(listener);
  }

  @Override
  public void removeChangeListener(SignalListener listener) {
    _changeSupport.removeListener(listener);
  }

  @Override
  public void beUnchanged() {
    _changeSupport.clear();
  }

  @Override
  public JComponent getComponent() {
    if (_editor == null) {
      _editor = new SyntaxArea(new SyntaxKit(new XmlLexer()), _broker);
      _editor.getComponent();
      _editor.addChangeListener(new SignalListener() {
        @Override
        public void onEvent() {
          // Reports every edit with the area as source under the "query" key.
          _changeSupport.update(_editor, "query", true, false);
        }
      });
      // Copies a statement set before the area existed into the new area.
      setSelectStatement(_select);
    }

    return _editor.getComponent();
  }
}
