package de.galbevo.firstspirit.ui.gadgets.swing.legacy;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.LegacyGadgetComponent;
import de.galbevo.firstspirit.client.access.editor.EditorValueHelper;
import de.galbevo.firstspirit.client.access.editor.swing.AbstractGuiEditor;
import de.galbevo.firstspirit.client.access.editor.swing.EditorContext;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditor;
import de.galbevo.firstspirit.ui.gadgets.aspects.LegacyGadget;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import javax.swing.JComponent;

/**
 * {@link SwingGadget} that shows the {@link GuiEditor} of a legacy editor. The GUI editor works on an editor value of
 * the legacy editor's value class, which this gadget reads and writes in the persistency language.
 */
public class GuiEditorWrappingSwingGadget<G extends GomElement> implements SwingGadget, LegacyGadget, ValueHolder<Object> {

  private final AspectMap _aspects = new AspectMap();

  private final SwingGadgetContext<G> _context;
  private final LegacyGadgetComponent _specification;
  private final GuiEditor _editor;

  private EditorValue<Object> _editorValue;
  private boolean _initialized;

  /**
   * Creates the GUI editor at once, so an editor class that cannot be instantiated fails here.
   *
   * @param context the context of the gadget, must not be null.
   * @param specification the legacy gadget component naming the wrapped editor.
   */
  public GuiEditorWrappingSwingGadget(final SwingGadgetContext<G> context, final LegacyGadgetComponent specification) {
    _context = context;
    _specification = specification;
    // Created here rather than on first use, so an editor class that cannot be instantiated fails
    // when the gadget is built.
    _editor = Objects.create(specification.getEditor().getGuiEditorClass(GuiEditor.class), GuiEditor.class);
    _aspects.put(LegacyGadget.TYPE, this);
    // Only form elements carry a value, as for the component's value factory.
    if (specification.getGomType().isValue()) {
      // Without this aspect nobody reaches getValue or setValue, which need the editor value that
      // exists only for value types.
      _aspects.put(ValueHolder.TYPE, this);
    }
  }

  @Override
  public <T> T getAspect(final AspectType<T> aspect) {
    //noinspection unchecked
    return _aspects.get(aspect);
  }

  @Override
  public JComponent getComponent() {
    // The first request for the component initializes the editor.
    return getEditor().getEditorComponent();
  }

  /**
   * Initializes the GUI editor on first use, with an editor value made by the component's value factory.
   */
  @SuppressWarnings("unchecked")
  private GuiEditor getEditor() {
    if (!_initialized) {
      // Set before init, so a failing init is never retried, and a call during init gets the
      // editor without initializing again.
      _initialized = true;
      final G gom = _context.getGom();
      if (_specification.getGomType().isValue()) {
        // For non-value types _editorValue stays null and the editor is initialized without one.
        _editorValue = EditorValueHelper.createEditorValue(_context.getBroker(), (GomFormElement) gom, _specification.getValueFactory());
      }
      _editor.init(new EditorContext.Builder()
          .language(getLanguage())
          .element(_context.getElement())
          .gom(gom)
          .editor(_editorValue)
          .broker(_context.getBroker())
          .toContext());
    }
    return _editor;
  }

  private Language getLanguage() {
    return _context.getPersistencyLanguage();
  }

  @Override
  public Object getValue() {
    // the editor writes its input into the editor value first
    getEditor().save();
    // Read in the persistency language, the one the editor was initialized with.
    return _editorValue.get(getLanguage());
  }

  @Override
  public void setValue(final Object value) {
    // Initializes first, so _editorValue exists before it is written.
    final GuiEditor editor = getEditor();
    try {
      _editorValue.set(getLanguage(), value);
    } catch (final InvalidValueException e) {
      // A rejected value surfaces as an unchecked exception, with the InvalidValueException as
      // cause.
      throw new IllegalArgumentException(e);
    }
    // shows the value just set
    editor.undo();
  }

  @Override
  public boolean isEmpty() {
    // getValue saves the editor's input first, so emptiness reflects what is shown, not the last
    // value set.
    final Object value = getValue();
    return _editorValue.isEmpty(value);
  }

  @Override
  public void computeAndVisualizeDifferences(final Object grom) {
    // Initializes the editor if needed before showing the differences.
    getEditor().visualizeDifference(grom);
  }

  @Override
  public void setModifiable(final boolean forced) {
    // only the editors of the common base class know the modifiable state
    if (_editor instanceof AbstractGuiEditor) {
      ((AbstractGuiEditor) _editor).setModifiable(forced);
    }
  }

}
