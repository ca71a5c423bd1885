/*
 * Specialises the control tab for a GuiStoreElement. The tab registers itself as a listener on the
 * element when it is built and unregisters in tearDown, so tearDown must be called to stop the
 * notifications. Structure changes and refreshes fire a property change, while lock and
 * modification events are ignored here. Colour, font style, icon overlay and style name come from
 * the element's store type and state. createBookmark hands the store element to the bookmark
 * operation of the element's host.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.IDProviderBookmarkOperation;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementListener;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.Icon;

/**
 * Tab configuration for an {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement}.
 */
public class ElementTabConfiguration extends ControlTabConfiguration implements Bookmarkable, GuiStoreElementListener {
  public static final String PROPERTY_ELEMENT_CHANGED = "guiElementChanged";

  private final LocalizationAgent _localizationAgent;
  private final GuiStoreElement _element;

  protected ElementTabConfiguration(final SpecialistsBroker broker, final EditorialViewControlAgent.UIControl control, final GuiStoreElement element) {
    super(broker, control);

    // A store type is required because getStoreType, getStyleName and getColor all rely on it
    // being non-null.
    if (element.getStoreType() == null) {
      throw new IllegalArgumentException("Element must have a store type!");
    }
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    _element = element;
    _element.registerListener(this);
    // Overwrites the identifier set by the superclass, using the element id instead of the model.
    _identifier = _element.getId() + "_" + System.identityHashCode(this);
  }

  public GuiStoreElement getGuiStoreElement() {
    return _element;
  }

  @Override
  public String toString() {
    return "ETC[" + _element.getId() + " - " + _element.getLabel() + ']';
  }

  @Override
  public void tearDown() {
    super.tearDown();
    // The superclass tears down the view first; the listener is then removed so the element no
    // longer calls back into this tab.
    _element.unregisterListener(this);
  }

  @Override
  public void lockStatusChanged(final GuiStoreElement element) {
    // ignore
  }

  @Override
  public void modificationStateChanged(final GuiStoreElement element) {
    // ignore
  }

  @Override
  public void structureChanged(final GuiStoreElement element) {
    firePropertyChange();
  }

  @Override
  public void refreshed(final GuiStoreElement element) {
    firePropertyChange();
  }

  @Override
  public Color getColor(final ColorType type) {
    // For the font colour, the element's own foreground colour wins. Otherwise, and for every
    // other colour type, the colour is looked up by store type and the type's key.
    if (type == ColorType.FONT) {
      IDProvider element = getGuiStoreElement().getStoreElement();
      Color color = GUIResources.getForeground(element);
      if (color != null) {
        return color;
      }
    }
    return GUIResources.getColor(getStoreType(), type.getKey());
  }

  @Override
  public Icon getMenuIcon() {
    final Icon icon = getControl().getIcon();
    if (icon != null) {
      // Precedence: own changes, then other changes shown with the passive overlay, then the lock.
      // The lock overlay comes from the cached overlay and does not use the localization agent.
      if (_element.hasOwnChanges()) {
        return new ModificationOverlayIcon(icon, IconLibrary.treeOverlayLockChanged, _localizationAgent);
      } else if (_element.hasChanges()) {
        return new ModificationOverlayIcon(icon, IconLibrary.treeOverlayLockChangedPassive, _localizationAgent);
      } else if (_element.isLocked()) {
        return IconLibrary.getCachedOverlay(icon, IconLibrary.treeOverlayLock);
      }
    }
    return icon;
  }

  public Store.Type getStoreType() {
    return getGuiStoreElement().getStoreType();
  }

  @Override
  public void createBookmark() {
    // add to bookmark list
    final IDProvider element = getGuiStoreElement().getStoreElement();
    // This assertion only runs when assertions are enabled; otherwise a null element is passed on
    // to the operation.
    assert element != null;

    // The broker comes from the element's host, not from the broker this tab was built with.
    final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(getGuiStoreElement().getHost());
    final IDProviderBookmarkOperation operation = broker.requireSpecialist(OperationAgent.TYPE).getOperation(IDProviderBookmarkOperation.TYPE);
    assert operation != null : IDProviderBookmarkOperation.class.getName() + " not available";
    operation.perform(element);
  }

  @Override
  public int getFontStyle() {
    final IDProvider storeElement = getGuiStoreElement().getStoreElement();
    // A write lock on the store element gives italic and is checked before the GUI element's lock,
    // which gives bold. An unlocked element keeps the plain style of the superclass.
    if (storeElement != null && storeElement.getWriteLock()) {
      return Font.ITALIC;
    } else if (getGuiStoreElement().isLocked()) {
      return Font.BOLD;
    }
    return super.getFontStyle();
  }

  @Override
  public String getStyleName() {
    // Locale.ENGLISH keeps the lowercasing independent of the default locale. FsMainTabStyle's
    // divider turns this into a name such as "storeLinePanel-<lowercased store name>".
    return getStoreType().getName().toLowerCase(Locale.ENGLISH);
  }
}
