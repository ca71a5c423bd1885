/*
 * Shows a localized label text from a label form model as a wrapping Swing label and offers that
 * text to data transfers. The constructor reads the model and broker from the context once. The
 * Swing label is built on the first getComponent call, and language changes refresh its text only
 * after it exists. All label reads go through getLabel, so the displayed text and every transfer
 * supplier use the context's current display language at the moment they run.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.label;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabel;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

/**
 * Label {@link SwingGadget} implementation.
 *
 */
public class LabelSwingGadget implements SwingGadget, DisplaySettingsAware, TransferSupplying {

  /**
   * Maps aspect types to their handlers; getAspect answers from this map.
   */
  private final AspectMap _aspects = new AspectMap();

  private final SwingGadgetContext<GomLabel> _context;
  private final GomLabel _gom;

  private JXLabel _component;
  private final SpecialistsBroker _broker;

  /**
   * Default constructor with parentContext.
   *
   * @param context the parent context, must not be null.
   */
  public LabelSwingGadget(final SwingGadgetContext<GomLabel> context) {
    // Both aspects are served by this gadget itself, so getAspect returns this for these two
    // types.
    _aspects.put(DisplaySettingsAware.TYPE, this);
    _aspects.put(TransferSupplying.TYPE, this);
    this._context = context;
    _broker = _context.getBroker();
    this._gom = context.getGom();
  }

  @Override
  public <T> T getAspect(final AspectType<T> aspect) {
    //noinspection unchecked
    return _aspects.get(aspect);
  }

  @Override
  public JComponent getComponent() {
    // lazy component initialization
    if (_component == null) {
      // Line wrapping lets long label text break across lines instead of being cut off.
      _component = new JXLabel(getLabel());
      _component.setLineWrap(true);

      // Style bits follow java.awt.Font: bold adds 1 (BOLD) and italic adds 2 (ITALIC), so bold
      // plus italic gives 3 (BOLD|ITALIC) and neither gives 0 (PLAIN).
      int style = 0;
      if (_gom.bold()) {
        style++;
      }
      if (_gom.italic()) {
        style += 2;
      }

      _component.setFont(_component.getFont().deriveFont(style, _gom.size()));


      // Only the toolbar view mode recolors the text; other modes keep the look-and-feel
      // foreground.
      if (_context.getViewMode() == SwingFormViewMode.TOOLBAR) {
        _component.setForeground(FsColors.Font.MPP_PARAMETER);
      }
    }
    return _component;
  }

  @Override
  public void onDisplayLanguageChange() {
    // Before the component exists there is nothing to update, and lazy creation will read the
    // current language anyway.
    if(_component != null) {
      _component.setText(getLabel());
    }
  }


  private SpecialistsBroker getBroker() {
    return _broker;
  }

  private String getLabel() {
    return _gom.label(_context.getDisplayLanguage().getAbbreviation());
  }

  @Override
  public void registerSuppliers(SupplierHost host) {
    TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

    // Calls getLabel on each supply, so transfers carry the text for the language current at that
    // time.
    final SupplierHost.Supplier<String> stringSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        return Collections.singletonList(getLabel());
      }
    };
    // Appends the simple class name, giving the type id "x-firstspirit/String".
    final TransferType<String> type = transferAgent.getType("x-firstspirit/" + String.class.getSimpleName(), String.class);

    host.register(_component, type, stringSupplier);
    host.register(_component, transferAgent.getPlainTextType(), stringSupplier);
    // These two registrations take no component, unlike the two above.
    host.register(transferAgent.getRawValueType(String.class), stringSupplier);
    host.register(transferAgent.getRawValueToStringType(), stringSupplier);
  }
}
