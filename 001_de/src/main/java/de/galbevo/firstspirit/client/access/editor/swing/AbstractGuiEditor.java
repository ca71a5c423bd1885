package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfoProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.editorcomponent.InvalidInputException;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

/**
 * This class implements common features of {@code GuiEditor} objects that may be of use to subclasses.
 *
 */
public abstract class AbstractGuiEditor implements GuiEditor {

  /**
   * Editors that notify each other; kept symmetric by addSibling and removeSibling and guarded by
   * its own monitor.
   */
  private final Set<GuiEditor> _siblings = new HashSet<GuiEditor>();
  private EditorContext _context;
  private boolean _locked = false;
  private boolean _modifiable = true;
  private GomLangInfo _langInfo;
  private Store.Type _storeType;

  protected boolean _breaks = true;
  protected boolean _fillsHorizontally = true;
  protected String _name;
  /**
   * Nesting counter for preventChangeEvents; change events are allowed only while it is zero.
   */
  private int _preventChangeEvents;
  private Frame _ownerFrame;

  @Override
  public void init(final EditorContext context) throws IllegalStateException {
    // The context must be stored before the overload runs, because that overload reads the element
    // and label through getContext().
    _context = context;
    init(context.getHost(), context.getGom(), context.getEditorValue(), context.getLanguage());
  }

  /**
   * Reads the store type from the context's element and the layout settings from the given form element.
   */
  public void init(final GuiHost host, final GomElement gomElement, final EditorValue<?> dataProvider, final Language masterLanguage)
          throws IllegalStateException {
    // A null element or store falls back to the global store type, so getStoreType is set after
    // init even without an element.
    final StoreElement storeElement = getContext().getElement();
    final Store store = storeElement != null ? storeElement.getStore() : null;
    setStoreType(store != null ? store.getType() : Store.Type.GLOBALSTORE);

    // Non-form elements keep the defaults: breaking, filling horizontally and no name.
    if (gomElement instanceof GomFormElement) {   // only forms carry layout settings
      final GomFormElement form = (GomFormElement) gomElement;

      _breaks = form.breaks();

      _fillsHorizontally = form.fillsHorizontally();
      _name = form.name();
    }
    // Without a form name the label is used, which in turn falls back to the form name or stays
    // null.
    if (_name == null) {
      _name = getLabel();
    }
  }

  @Override
  public void setLock(final boolean lock) {
    _locked = lock;
  }

  @Override
  public boolean isLocked() {
    return _locked;
  }

  protected EditorContext getContext() {
    return _context;
  }

  protected StoreElement getStoreElement() {
    return getContext().getElement();
  }

  protected Language getLanguage() {
    return getContext().getLanguage();
  }

  protected void setLanguage(final Language language) {
    getContext().setLanguage(language);
  }

  protected GuiHost getHost() {
    return getContext().getHost();
  }

  protected SpecialistsBroker getBroker() {
    SpecialistsBroker broker = getContext().getBroker();
    // Without a broker in the context, one delegating to the host is built on every call.
    return broker != null ? broker : GuiHostDelegatingSpecialistsBroker.from(getHost());
  }

  protected String getResource(final String key) {
    return getHost().getResourceBundle().getStringOrBase(key);
  }

  protected String getResource(final String key, final String param) {
    return getHost().getResourceBundle().getString(key, param);
  }

  protected String getResource(final String key, final String... param) {
    return getHost().getResourceBundle().getString(key, param);
  }

  protected EditorValue<?> getEditorValue() {
    return getContext().getEditorValue();
  }

  /**
   * The AbstractGuiEditor does not support the comparison mode.
   */
  protected boolean isComparing() {
    return false;
  }

  protected Language getGuiLanguage() {
    Language guiLanguage;
    // The host decides whether labels follow the GUI language or the edited content language.
    if (getHost().useGUILanguage()) {
      guiLanguage = getHost().getGuiLanguage();
    } else {
      guiLanguage = getLanguage();
    }
    // Fallback, sole or missing languages have no label text of their own, so the project's master
    // language is used instead.
    if (guiLanguage == null || EditorValue.FALLBACK_LANGUAGE.equals(guiLanguage) || EditorValue.SOLE_LANGUAGE.equals(guiLanguage)) {
      final Project project = getHost().getProject();
      assert project != null;
      guiLanguage = project.getMasterLanguage();
    }

    return guiLanguage;
  }

  protected GomLangInfo getLangInfo() {
    // Cached info is reused only while its language matches the current GUI language abbreviation;
    // otherwise it is resolved again.
    GomLangInfo langInfo = this._langInfo;
    final Language language = getGuiLanguage();
    final String lang = language.getAbbreviation();
    if (langInfo != null && lang.equals(langInfo.getLang().toString())) {
      return langInfo;
    }
    final GomElement gom = getContext().getGom();
    if (gom instanceof GomLangInfoProvider) {
      langInfo = ((GomLangInfoProvider) gom).getLangInfos().resolve(lang);
    }
    if (langInfo == null) {
      // Without stored language info an empty entry is made, so callers never get null.
      langInfo = new DefaultGomLangInfo(lang, null, null);
    }
    if (langInfo.getLabel() == null && gom instanceof GomFormElement) {
      // The resolved info is cloned before the label is set, so the form's shared language info
      // stays unchanged.
      langInfo = langInfo.cloneAndComplete(null);
      langInfo.setLabel(((GomFormElement) gom).name());
    }
    this._langInfo = langInfo;
    return langInfo;
  }

  protected Set<GuiEditor> getSiblings() {
    return _siblings;
  }

  @Override
  public final void addSibling(final GuiEditor sibling) {
    synchronized (_siblings) {
      // The self check and the set's add result stop the mutual calls below from recursing
      // forever: each editor adds a given sibling once.
      if (sibling != this && _siblings.add(sibling)) {
        for (GuiEditor sib : new HashSet<GuiEditor>(_siblings)) {
          // Every existing sibling also learns the new one, so the group ends up fully connected.
          sib.addSibling(sibling);
        }
        sibling.addSibling(this);
        handleAddSibling(sibling);
      }
    }
  }

  @Override
  public final void removeSibling(final GuiEditor sibling) {
    synchronized (_siblings) {
      // Removing itself only empties its own set; the other editors keep their references to this
      // one.
      if (sibling == this) {
        _siblings.clear();
      } else if (_siblings.remove(sibling)) {
        for (GuiEditor sib : _siblings) {
          sib.removeSibling(sibling);
        }
        sibling.removeSibling(sibling);
        handleRemoveSibling(sibling);
      }
    }
  }

  @Override
  public final void synchronizeSiblings() {
    handleSynchronizeSiblings();
  }

  @Override
  public final void siblingChange(final SiblingChangedEvent event) {
    // The event source gets no echo of its own event.
    if (event.getSource() != this) {
      handleSiblingChange(event);
    }
  }

  protected void fireSiblingChange(final SiblingChangedEvent event) {
    for (GuiEditor sibling : getSiblings()) {
      sibling.siblingChange(event);
    }
  }

  protected void handleAddSibling(final GuiEditor sibling) {
  }

  protected void handleRemoveSibling(final GuiEditor sibling) {
  }

  protected void handleSynchronizeSiblings() {
  }

  protected void handleSiblingChange(final SiblingChangedEvent event) {
  }

  @Override
  public boolean fillsHorizontally() {
    return _fillsHorizontally;
  }

  @Override
  public boolean breaks() {
    return _breaks;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getLabel() {
    return getLangInfo().getLabel();
  }

  @Override
  public String getTooltip() {
    return getLangInfo().getDescription();
  }

  @Override
  public Store.Type getStoreType() {
    return _storeType;
  }

  /**
   * Sets the store type of this GuiEditor.
   * @param storeType the storeType of the requested editor
   */
  @Override
  public void setStoreType(final Store.Type storeType) {
    _storeType = storeType;
  }

  /**
   * Returns the basic {@link java.awt.Color} corresponding to this editor's store type.
   * The {@code Color} is fetched from the {@link GUIResources}, falling back to the
   * basic color of the global store.
   *
   * @return a basic {@code Color}
   */
  protected Color getBasicColor() {
    Color color = GUIResources.getColor(getStoreType(), "basic");
    if (color == null) {
      color = GUIResources.getColor(Store.Type.GLOBALSTORE, "basic");
    }
    return color;
  }

  /**
   * Returns the font {@link java.awt.Color} corresponding to this editor's store type.
   * The {@code Color} is fetched from the {@link GUIResources}, falling back to the
   * font color of the global store.
   *
   * @return a font {@code Color}
   */
  protected Color getFontColor() {
    Color color = GUIResources.getColor(getStoreType(), "font");
    if (color == null) {
      color = GUIResources.getColor(Store.Type.GLOBALSTORE, "font");
    }
    return color;
  }

  /**
   * Returns the frame {@link java.awt.Color} corresponding to this editor's store type.
   * The {@code Color} is fetched from the {@link GUIResources}, falling back to the
   * frame color of the global store.
   *
   * @return a frame {@code Color}
   */
  protected Color getFrameColor() {
    Color color = GUIResources.getColor(getStoreType(), "frame");
    if (color == null) {
      color = GUIResources.getColor(Store.Type.GLOBALSTORE, "frame");
    }
    return color;
  }

  /**
   * Returns the foreground color for use in UI controls corresponding to the current state of this
   * editor.<br>
   * Default {@code Color} is {@code Color.black} for a locked editor, and {@code Color.gray} otherwise.
   *
   * @return a "current state" {@code Color}
   */
  protected Color getForegroundColor() {
    return isLocked() ? Color.black : Color.gray;
  }

  /**
   * Returns the background color for use in UI controls
   * @return the background color. Default value is the background color of the tree view in the Client.
   */
  protected Color getBackgroundColor() {
    return GUIResources.getColor("tree-background");
  }

  /**
   * Returns the font to be used for UI controls with prominent border
   * @return The font for borders, fetched from the {@link GUIResources}.
   */
  protected Font getBorderFont() {
    return GUIResources.getFont("plainborder");

  }

  /**
   * Returns the owner frame for dialogs of this editor.
   * The default value is determined from the following list:
   * <ol>
   * <li>the owner frame of the editor component, see {@link #getEditorComponent()}</li>
   * <li>the {@link GuiUtil#getActiveFrame() Active Frame}</li>
   * <li>the {@link GuiHost#getMasterFrame() Master Frame}</li>
   * </ol>
   * Once set, the owner frame is replaced by the active frame whenever a different one is active.
   * @return the specified owner frame
   * @see GuiUtil#getActiveFrame()
   * @see GuiHost#getMasterFrame()
   */
  protected Frame getOwnerFrame() {
    Frame activeFrame = GuiUtil.getActiveFrame();
    if (_ownerFrame == null) {
      // The first lookup prefers the component's own window, then the active frame, then the
      // host's master frame.
      _ownerFrame = GuiUtil.getOwnerFrame(getEditorComponent());
      if (_ownerFrame == null) {
        _ownerFrame = activeFrame;
      }
      if (_ownerFrame == null) {
        _ownerFrame = getHost().getMasterFrame();
      }
    } else if (activeFrame != null && !_ownerFrame.equals(activeFrame)) { // refresh if the active frame changed
      _ownerFrame = activeFrame;
    }
    return _ownerFrame;
  }

  @Override
  public JComponent getLabelComponent() {
    return null;
  }

  @Override
  public boolean hasChanged() {
    return false;
  }

  @Override
  public void addChangeListener(final PropertyChangeListener listener) {
  }

  @Override
  public void removeChangeListener(final PropertyChangeListener listener) {
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
  }

  @Override
  public void resetChanged() {
  }

  @Override
  public void validate() throws InvalidValueException {
  }

  @Override
  public void load(final Language paramLanguage) {
  }

  @Override
  public void save() {
  }

  @Override
  public void undo() {
  }

  /**
   * Does nothing. Use {@link #validate()} for input validation.
   *
   * @throws InvalidInputException Never thrown
   */
  @Override
  @Deprecated
  public void checkInput() throws InvalidInputException {
  }

  @Override
  public void copy(final Language paramLanguage) {
  }

  @Override
  public void visualizeDifference(Object other) {
  }
  
  public void setModifiable(boolean modifiable){
    _modifiable = modifiable;
  }
  
  protected boolean isModifiable(){
    return _modifiable;
  }
  
  protected boolean shouldFireChangeEvents(){
    // Events fire only when no suppression is pending and the editor is locked, since locked means
    // editable in this interface.
    return _preventChangeEvents == 0 && isLocked();
  }
  
  /**
   * Calls must pair true with false; an unpaired false makes the counter negative and blocks
   * events until it returns to zero.
   */
  protected void preventChangeEvents(boolean value){
    if (value){
      _preventChangeEvents++;
    } else {
      _preventChangeEvents--;
    }
  }
}
