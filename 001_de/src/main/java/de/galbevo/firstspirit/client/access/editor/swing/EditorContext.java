package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.event.NotifyingBoolean;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.Registry;

import java.awt.Component;

/**
 * Used to provide configuration options to {@link GuiEditor}s.
 *
 */
public class EditorContext {

  public static final String FOCUS_DEFAULT = "EditorFocusDefault";
  /**
   * Package-visible fields are filled by the Builder; unset fields stay null.
   */
  Language _language;
  StoreElement _element;
  GuiHost _host;
  EditorValue<?> _editorValue;
  GomElement _gom;
  NotifyingBoolean _hierarchyModified;
  Registry<GuiEditorIdentifier, Component> _focusRegistry;
  /**
   * May stay null; AbstractGuiEditor then builds a broker from the host.
   */
  SpecialistsBroker broker;


  /**
   * Returns an {@link EditorValue} authorized to manipulate the data bound by a {@code GuiEditor}.
   *
   * @return an {@code EditorValue}
   */
  public EditorValue<?> getEditorValue() {
    return _editorValue;
  }

  /**
   * Returns a {@link GomElement} for which a {@link GuiEditor} is to be created.
   *
   * @return a {@code GomElement}, can be {@code null}.
   */
  public GomElement getGom() {
    return _gom;
  }

  /**
   * Returns the host instance which created a {@code GuiEditor}.
   *
   * @return the host instance
   */
  public GuiHost getHost() {
    return _host;
  }

  /**
   * Returns the {@link SpecialistsBroker} instance available from this context.
   * @return the broker instance, can be {@code null}.
   */
  public SpecialistsBroker getBroker() {
    return broker;
  }

  /**
   * Returns the editor's store element.
   *
   * @return a {@link StoreElement}, can be {@code null}.
   */
  public StoreElement getElement() {
    return _element;
  }

  /**
   * Returns the language of the editor.
   *
   * @return a {@link Language} instance
   */
  public Language getLanguage() {
    return _language;
  }

  /**
   * The language can change after construction, for example when an editor switches language.
   */
  public void setLanguage(final Language language) {
    _language = language;
  }

  /**
   * Returns a {@link Registry} instance used by {@link GuiEditor}s to register locale {@link javax.swing.JComponent}s which support focussing.
   *
   * @return the focus registry, can be {@code null} if no focusable components are to be registered.
   */
  public Registry<GuiEditorIdentifier, Component> getFocusRegistry() {
    return _focusRegistry;
  }

  /**
   * Returns an observing object that hold the current modification state of the page or equivalent GUI element hierarchy.
   * A new one is created if none has been set.
   *
   * @return the {@code NotifyingBoolean} indicating a modification flag of the current GUI element hierarchy, never {@code null}.
   */
  public NotifyingBoolean getHierarchyModified() {
    // Created lazily, so editors that share a context share one flag once it has been created.
    if (_hierarchyModified == null) {
      _hierarchyModified = new NotifyingBoolean();
    }
    return _hierarchyModified;
  }

  /**
   * Registers a component on a {@link GuiEditor} for later use.
   *
   * @param tag       string identifier (not name) for the component within the {@code GuiEditor}.
   * @param component the {@link Component} to get registered
   */
  public void registerForFocus(final String tag, final Component component) {
    // Only form elements have a name to build an identifier from; otherwise the component is
    // ignored silently.
    if (_gom instanceof GomFormElement) {
      final GuiEditorIdentifier id = new GuiEditorIdentifier(((GomFormElement) _gom).name(), tag);
      // A missing registry means focus targets are not wanted; registration becomes a no-op.
      if (_focusRegistry != null) {
        _focusRegistry.register(id, component);
      }
    }
  }

  public static class Builder {
    /**
     * Each builder fills exactly one context, and toContext returns that same instance, so later
     * builder calls still change it.
     */
    private final EditorContext _context = new EditorContext();

    public Builder language(final Language language) {
      _context._language = language;
      return this;
    }

    /**
     * Accepts an IDProvider although the context stores the wider StoreElement.
     */
    public Builder element(final IDProvider element) {
      _context._element = element;
      return this;
    }

    public Builder editor(final EditorValue<?> editorValue) {
      _context._editorValue = editorValue;
      return this;
    }

    public Builder gom(final GomElement gom) {
      _context._gom = gom;
      return this;
    }

    public Builder host(final GuiHost host) {
      _context._host = host;
      return this;
    }

    public Builder focusRegistry(final Registry<GuiEditorIdentifier, Component> handler) {
      _context._focusRegistry = handler;
      return this;
    }

    public Builder modified(final NotifyingBoolean modified) {
      _context._hierarchyModified = modified;
      return this;
    }
    
    public Builder broker(final SpecialistsBroker broker) {
      _context.broker = broker;
      return this;
    }

    public EditorContext toContext() {
      return _context;
    }
  }
}
