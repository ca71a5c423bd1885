package de.galbevo.firstspirit.client;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.firstspirit.access.editor.BrokerEnabledEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.module.AbstractValueMediatorFactory;
import de.galbevo.firstspirit.module.EditorValueMediator;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.UnsupportedGadgetTypeException;

import java.util.EnumSet;

/**
 * Gadget component (legacy variant)
 *
 */
public class LegacyGadgetComponent implements GadgetComponent {
  private final String _name;
  private final LegacyUiEditor<?> _editor;
  private final LegacyGomType _gomType;
  /**
   * Stays null when the GOM element class is not a form element, so getValueFactory and
   * getValueType then return null.
   */
  private LegacyValueMediatorFactory _valueFactory;

  /**
   * Constructor.
   *
   * @param name the name
   * @param editor the editor to wrap
   * @throws java.lang.IllegalStateException if the given editor violates assumptions
   * about instantiation
   * @throws java.lang.NullPointerException if <code>editor</code> is <code>null</code>.
   */
  public LegacyGadgetComponent(final String name, final LegacyUiEditor<?> editor) {
    _name = name;
    _editor = editor;
    try {
      // The GOM type is built first because its isValue result decides whether a value factory is
      // created at all.
      _gomType = new LegacyGomType(_editor);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", e);
    } catch (InstantiationException e) {
      throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", e);
    }
    // A value mediator factory is only built for form elements; the editor value class is
    // instantiated only in that case.
    if (_gomType.isValue()) {
      try {
        _valueFactory = new LegacyValueMediatorFactory(_editor);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", e);
      } catch (InstantiationException e) {
        throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", e);
      }
    }
  }

  /**
   * Returns the legacy editor instance wrapped by this component.
   *
   * @return the original editor instance
   */
  public LegacyUiEditor<?> getEditor() {
    return _editor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GadgetComponent.ValueMediatorFactory getValueFactory() {
    return _valueFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GadgetComponent.GomType getGomType() {
    return _gomType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GadgetComponent.ValueType getValueType() {
    // The same factory object serves as the value type, so this is null exactly when
    // getValueFactory is null.
    return _valueFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  public <G extends GadgetComponent.GadgetFactory<?, ?, ?>> G getGadgetFactory(final Class<G> gadgetFactoryType)
      throws UnsupportedGadgetTypeException {
    try {
      final GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
      final ClassLoader fallbackClassLoader = getClass().getClassLoader();
      // The factory class is found by naming convention: the requested factory type's simple name
      // appended to a fixed prefix.
      final String className = "de.galbevo.firstspirit.ui.gadgets.swing.legacy.GuiEditorWrapping"
          + gadgetFactoryType.getSimpleName();
      final Class<?> factoryClass = classFactory.loadClass(className, fallbackClassLoader);
      // A class that does not implement LegacyEditorWrapper or the requested type fails with
      // ClassCastException, reported as an unsupported gadget type.
      final Object factory = factoryClass.newInstance();
      ((LegacyEditorWrapper) factory).setSpecification(this);
      // The specification must be set before the factory is handed out, since the wrapper has no
      // other way to reach the editor.
      return gadgetFactoryType.cast(factory);
    } catch (final ClassNotFoundException e) {
      throw unsupportedException(e);
    } catch (final InstantiationException e) {
      throw unsupportedException(e);
    } catch (final IllegalAccessException e) {
      throw unsupportedException(e);
    } catch (final ClassCastException e) {
      throw unsupportedException(e);
    }
  }

  /**
   * Creates and returns a new {@linkplain UnsupportedGadgetTypeException} using this class and way of passing the
   * cause as the source of the problem.
   *
   * @param e the cause of the problem
   * @return an exception that informs about the problem
   */
  protected UnsupportedGadgetTypeException unsupportedException(final Exception e) {
    return new UnsupportedGadgetTypeException(_name, getClass(), e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EnumSet<GomModule.Kind> getRestrictions() {
    return _editor.getGomElementRestrictions();
  }

  /**
   * Implemented by gadget factories that wrap a legacy editor.
   */
  public static interface LegacyEditorWrapper {

    /**
     * Sets the component that specifies the wrapped editor.
     *
     * @param specification the editor to wrap
     */
    void setSpecification(LegacyGadgetComponent specification);
  }

  /**
   * Manages the GOM type for a legacy editor.
   *
   */
  private static class LegacyGomType implements GomType {
    private final Class<? extends GomElement> _type;

    /**
     * Constructor
     *
     * @param editor the editor instance
     * @throws java.lang.IllegalAccessException if the editor's element class indicates illegal access
     * @throws java.lang.InstantiationException if the editor's element class indicates instantition failures
     */
    LegacyGomType(final LegacyUiEditor<?> editor) throws IllegalAccessException, InstantiationException {
      _type = editor.getGomElementClass();
      // The instance is thrown away; creating it here makes an unusable element class fail at
      // construction instead of in createElement.
      _type.newInstance(); // trigger exception
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValue() {
      return GomFormElement.class.isAssignableFrom(_type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends GomElement> getType() {
      return _type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GomElement createElement() {
      try {
        // Cannot fail for access or instantiation reasons once the constructor succeeded, since
        // the same class was instantiated there.
        return _type.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        // already checked in constructor
        throw new IllegalStateException("You just encountered a time paradoxon!");
      }
    }
  }

  /**
   * Factory for mediating editor values for legacy editors.
   *
   */
  private static class LegacyValueMediatorFactory extends AbstractValueMediatorFactory {
    private final Class<? extends EditorValue<?>> _type;
    /**
     * Kept only to answer getType and getElementType; it is never initialized with a context.
     */
    private final EditorValue<?> _dummyValue;

    /**
     * Constructor.
     *
     * @param editor the editor instance
     * @throws java.lang.IllegalAccessException if the editor's value class indicates illegal access
     * @throws java.lang.InstantiationException if the editor's value class indicates instantition failures
     */
    LegacyValueMediatorFactory(final LegacyUiEditor<?> editor) throws IllegalAccessException, InstantiationException {
      _type = editor.getEditorValueClass();
      // Doubles as the check that later instantiations in createValue will succeed.
      _dummyValue = _type.newInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EditorValueMediator createValue(final GadgetComponent.ValueContext<?> context) {
      try {
        // create the editor value needed for this call
        final EditorValue<?> value = _type.newInstance();
        if (value instanceof BrokerEnabledEditorValue) {
          ((BrokerEnabledEditorValue) value).initialize(context.getBroker(), context.getContainer(),
              context.getValue(), context.getGom());
        } else {
          // Plain editor values need a user service from the legacy agent; if none is available
          // the value stays uninitialized but is still returned.
          final LegacyAgent legacyAgent = context.getBroker().requestSpecialist(LegacyAgent.TYPE);
          if (legacyAgent != null) {
            value.initialize(legacyAgent.getUserService(), context.getContainer(), context.getValue(), context.getGom());
          }
        }
        // The tag name is set in both branches, even when initialization was skipped.
        value.setTagName(context.getGom().getGomElementTag());
        return new EditorValueMediator(value);
      } catch (InstantiationException | IllegalAccessException e) {
        // already checked in constructor
        throw new IllegalStateException("You just encountered a time anomaly!");
      }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public Class<?> getType() {
      return _dummyValue.getValueType();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public Class<?> getElementType() {
      return _dummyValue.getContentType();
    }
  }
}
