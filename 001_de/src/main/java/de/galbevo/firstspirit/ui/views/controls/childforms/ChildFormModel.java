/*
 * Wraps one child form of a host gadget together with a replaceable context, so that controls can
 * keep pointing at the same form while the host's context is swapped underneath. The identifier
 * captured at construction stays the model's identity, while refresh fetches the child form again
 * by its current identifier from the gadget's ChildFormContaining aspect. All context calls pass
 * through ChildFormContextImpl, whose delegate setContextDelegate exchanges. Its lazily created
 * ChildFormsViewImpl keeps one Swing panel, toolbar and context identifier and refills them from
 * the new delegate's view.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsView;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.NoSuchChildFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Companion of {@link ChildForm}.
 */
public class ChildFormModel {
  private final ChildFormModel _parent;
  /**
   * The wrapper object stays the same for the model's lifetime; only its delegate is replaced.
   */
  private final ChildFormContextImpl _context;
  /**
   * Captured once, so getIdentifier and hashCode keep using it even after refresh has swapped in
   * another child form instance.
   */
  private final Serializable _initialIdentifier;
  private ChildForm _childForm;

  public ChildFormModel(final ChildFormModel parent, ChildFormContext context, ChildForm childForm) {
    _parent = parent;
    _context = new ChildFormContextImpl(context);
    _childForm = childForm;
    // The passed child form must not be null, and its identifier at this moment becomes the
    // model's fixed identity.
    _initialIdentifier = _childForm.getIdentifier();
  }

  public ChildFormModel getParent() {
    return _parent;
  }

  public ChildFormContext getContext() {
    return _context;
  }

  /**
   * Identifier uniquely identifying the model within the context of the host gadget.
   */
  public Serializable getIdentifier() {
    return _initialIdentifier;
  }

  /**
   * Returns the store type for the controlled form.
   *
   * @see ChildFormContext#getStoreType()
   */
  public Store.Type getStoreType() {
    // A null store type from the child form selects the context's value instead.
    final Store.Type storeType = _childForm.getStoreType();
    // Falls back to the context's store type whenever the child form reports no store type.
    return storeType != null ? storeType : _context.getStoreType();
  }

  /**
   * Returns the represented child form.
   * <p>This might become invalid on changes in the host gadget - use {@link #refresh()} on need.
   */
  public ChildForm getChildForm() {
    return _childForm;
  }

  /**
   * Refreshes the referenced child form after changes within the host.
   */
  public void refresh() {
    // Throws a NullPointerException with this message if the current gadget no longer offers the
    // ChildFormContaining aspect.
    final ChildFormContaining childFormContaining = Objects.requireNonNull(_context.getGadget().getAspect(ChildFormContaining.TYPE), "Gadget not ChildFormContaining anymore");
    // If the host no longer knows the identifier, the NoSuchChildFormException is swallowed and
    // the previous child form instance stays in place.
    try {
      // Looks up by the current child form's identifier, not by the initial one.
      _childForm = childFormContaining.getChildForm(_childForm.getIdentifier());
    }
    catch (final NoSuchChildFormException e) {
      // ignore
    }
  }

  @Override
  public int hashCode() {
    // Sums the context's hash (gadget identifier and host), the initial identifier's hash and 13.
    return _context.hashCode() + _initialIdentifier.hashCode() + 13;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof ChildFormModel) {
      final ChildFormModel opposite = (ChildFormModel)obj;
      // Compares the wrapped delegates and the identifiers of the current child forms.
      return _context.equals(opposite._context) && _childForm.getIdentifier().equals(opposite._childForm.getIdentifier());
    }

    return false;
  }

  /**
   * @see ChildForm#isEditable()
   */
  public boolean isEditable() {
    return _childForm.isEditable();
  }

  /**
   * For internal use only!
   */
  void setContextDelegate(final ChildFormContext context) {
    // Replaces the delegate inside the shared wrapper, so every holder of getContext() sees the
    // new context from then on.
    _context.setDelegate(context);
  }

  /**
   * For internal use only!
   */
  ChildFormContext getContextDelegate() {
    return _context.getDelegate();
  }

  /**
   * Volatile and changeable version of a passed {@link ChildFormContext} which especially allows to replace
   * when the parent's sub form context has changed.
   */
  private static class ChildFormContextImpl implements ChildFormContext {
    /**
     * Every interface method forwards to this current context.
     */
    private ChildFormContext _delegate;
    /**
     * Created on the first getChildFormsView call; once it exists, each setDelegate redirects it
     * to the new delegate's view.
     */
    private ChildFormsViewImpl _childFormsView;
    private int _hashCode;

    ChildFormContextImpl(final ChildFormContext delegate) {
      // During construction _childFormsView is still null, so only the delegate is stored.
      setDelegate(delegate);
    }

    public ChildFormContext getDelegate() {
      return _delegate;
    }

    public void setDelegate(final ChildFormContext delegate) {
      _delegate = delegate;
      if (_childFormsView != null) {
        // Keeps handing out the same view wrapper and only redirects it.
        _childFormsView.setDelegate(delegate.getChildFormsView());
      }
    }

    @Override
    public Object getHost() {
      return _delegate.getHost();
    }

    @Override
    public SwingGadget getGadget() {
      return _delegate.getGadget();
    }

    @Override
    public GadgetIdentifier getGadgetIdentifier() {
      return _delegate.getGadgetIdentifier();
    }

    @Override
    public void touchGadget() {
      _delegate.touchGadget();
    }

    @Override
    public ChildFormsView getChildFormsView() {
      // Created once, so callers keep the same view object across delegate changes.
      if (_childFormsView == null) {
        _childFormsView = new ChildFormsViewImpl(_delegate.getChildFormsView());
      }

      return _childFormsView;
    }

    @Override
    public Language getLanguage() {
      return _delegate.getLanguage();
    }

    @Override
    public Store.Type getStoreType() {
      return _delegate.getStoreType();
    }

    @Override
    public void open(final Serializable identifier) {
      _delegate.open(identifier);
    }

    @Override
    public boolean isLanguageDependent() {
      return _delegate.isLanguageDependent();
    }

    @Override
    public boolean isRelease() {
      return _delegate.isRelease();
    }

    @Override
    public boolean isEditable() {
      return _delegate.isEditable();
    }

    @Override
    public boolean isDefault() {
      return _delegate.isDefault();
    }

    @Override
    public boolean isInDialog() {
      return _delegate.isInDialog();
    }

    @Override
    public Monoglot getMonoglot() {
      return _delegate.getMonoglot();
    }

    @Override
    public int hashCode() {
      // Computed once from the delegate current at the first call and not recomputed after
      // setDelegate; a built hash of 0 is simply computed again on each call.
      if (_hashCode == 0) {
        final HashCodeBuilder builder = new HashCodeBuilder(0x160).append(getGadgetIdentifier());
        final Object host = getHost();
        // A null host is left out of the hash.
        if (host != null) {
          builder.append(host);
        }
        _hashCode = builder.toHashCode();
      }
      return _hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
      // Two wrappers are equal when their current delegates are equal.
      return this == obj || obj instanceof ChildFormContextImpl && _delegate.equals(((ChildFormContextImpl)obj)._delegate);
    }
  }

  private static class ChildFormsViewImpl implements ChildFormsView {
    private ChildFormsView _delegate;
    /**
     * Outer panel created on the first getComponent call; the delegate's component sits in its
     * center and is exchanged on each delegate change.
     */
    private JPanel _component;
    /**
     * Toolbar last passed to setUp, refilled from each new delegate.
     */
    private ToolbarImpl _toolbar;
    /**
     * Last identifier passed to setContext, replayed onto each new delegate.
     */
    private Serializable _context;

    ChildFormsViewImpl(final ChildFormsView delegate) {
      setDelegate(delegate);
    }

    public void setDelegate(final ChildFormsView delegate) {
      _delegate = delegate;

      // Update Swing component and toolbar
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Nothing to rewire before getComponent has created the panel, as is the case during
          // construction.
          if (_component != null) {
            _component.removeAll();
            _component.add(_delegate.getComponent(), BorderLayout.CENTER);
            // Revalidate and repaint make the panel lay out and show the new child component.
            _component.revalidate();
            _component.repaint();
          }

          if (_toolbar != null) {
            // Cleared first, so the toolbar holds only the new delegate's entries.
            _toolbar.clear();
            _delegate.setUp(_toolbar);
          }
        }
      });

      // Update context
      if (_context != null) {
        // Runs at once on the calling thread, unlike the Swing updates; skipped when setContext
        // was never called.
        delegate.setContext(_context);
      }
    }

    @Override
    public void setUp(final ToolbarImpl toolbar) {
      _toolbar = toolbar;
      // The toolbar is remembered so a later delegate can fill it again.
      _delegate.setUp(toolbar);
    }

    @Override
    public JComponent getComponent() {
      if (_component == null) {
        _component = new JPanel(new BorderLayout());
        _component.add(_delegate.getComponent(), BorderLayout.CENTER);
      }
      return _component;
    }

    @Override
    public void setContext(final Serializable identifier) {
      _context = identifier;
      _delegate.setContext(identifier);
    }
  }
}
