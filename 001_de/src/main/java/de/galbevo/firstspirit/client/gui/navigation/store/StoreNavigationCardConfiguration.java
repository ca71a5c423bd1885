/*
 * Builds the navigation card for one top-level store and hands the card's behaviour to a lazily
 * created StoreNavigationCardComponent. The constructor registers the configuration under three
 * aspect types. The transfer-dispatching and header methods all go through getComponent, which
 * creates the component on first use and caches it. The icons, border colour and label are chosen
 * from the store's type: the private switch methods map each of the six handled Store.Type
 * constants to a value and throw for any other constant.
 */
package de.galbevo.firstspirit.client.gui.navigation.store;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.aspects.HeaderComponentProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StoreTyped;
import de.galbevo.firstspirit.client.gui.navigation.aspects.TransferDispatching;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This card configuration provides navigation access to the different top-level stores.
 * The type of the store (and implicitly the root node and its children)
 * is passed as constructor parameter.
 *
 * This card configuration has a {@link StoreNavigationCardComponent} as content
 * component. Additionally it also defines an extra header component
 * and a transfer dispatcher as aspects.
 */
public class StoreNavigationCardConfiguration
    extends AbstractNavigationCardConfiguration
    implements StoreTyped, HeaderComponentProviding, TransferDispatching {

	private final GuiHost _host;
	private final ActionProcessor _actionProcessor;
	private final Store _store;
	/**
	 * May be null when the three-argument constructor is used; it is passed unchanged to the
	 * component.
	 */
	private final Generator<ChildTreeModel> _modelGenerator;

	/**
	 * Null until the first getComponent call; every method that needs the component calls
	 * getComponent rather than reading this field, so none of them sees null.
	 */
	private StoreNavigationCardComponent _component;

	public StoreNavigationCardConfiguration(final GuiHost host, final ActionProcessor actionProcessor, final Store store) {
		// Delegates with a null model generator; the component decides what a null generator
		// means.
		this(host, actionProcessor, store, null);
	}

	public StoreNavigationCardConfiguration(final GuiHost host, final ActionProcessor actionProcessor,
	    final Store store, final Generator<ChildTreeModel> modelGenerator) {
		_host = host;
		_actionProcessor = actionProcessor;
		_store = store;
		_modelGenerator = modelGenerator;

		// The configuration registers itself for all three aspects, so whoever looks up any of
		// these aspect types gets this object, which forwards to the component.
		putAspect(StoreTyped.TYPE, this);
		putAspect(HeaderComponentProviding.TYPE, this);
		putAspect(TransferDispatching.TYPE, this);
	}

	@Override
	public boolean dispatchAccept(final TransferEvent transferEvent) {
		// The accept check, the consume and both lock methods are forwarded to the component,
		// creating it first if necessary.
		return getComponent().acceptTransfer(transferEvent);
	}

	@Override
	public boolean dispatchConsume(final TransferEvent transferEvent) {
		return getComponent().consumeTransfer(transferEvent);
	}

	@Override
	public boolean dispatchHasLock() {
		return getComponent().hasTransferLock();
	}

	@Override
	public void dispatchSetLock(final boolean lock) {
		getComponent().setTransferLock(lock);
	}

	@Override
	public JComponent getHeaderComponent() {
		// The header is the component's store panel, so asking for the header also builds the
		// whole card component if it does not exist yet.
		return getComponent().getStorePanel();
	}

	@Override
	public StoreNavigationCardComponent getComponent() {
		// The check is not synchronized; calls after the first return the same cached instance.
		if (_component == null) {
			_component = new StoreNavigationCardComponent(_host, _actionProcessor, _store, _modelGenerator);
		}

		return _component;
	}

	@Override
	public Icon getIcon(final boolean selected) {
		// For example, a PAGESTORE card with selected true shows navigationCardPageStoreActive,
		// and with selected false it shows navigationCardPageStore.
		return selected ? getSelectedIcon() : getIcon();
	}

	@Override
	public Color getBorderColor() {
		return FsColors.NavigationBorder.getColor(getStoreType());
	}

	@Override
	public String getText() {
		// Maps the store type to its root class, takes that class's resource key from
		// StoreElements, and translates the key through the host's resource bundle.
		final String resourceKey = StoreElements.getFeatures(getStoreClass()).getResourceKey();
		return _host.getResourceBundle().getMessage(resourceKey);
	}

	@Override
	public Store.Type getStoreType() {
		return _store.getType();
	}

	private Class<? extends Store> getStoreClass() {
		// Switching on a null type throws NullPointerException; a constant without a case falls
		// through to the exception below.
		switch (getStoreType()) {
			case PAGESTORE:
				return PageStoreRoot.class;
			case CONTENTSTORE:
				return ContentStoreRoot.class;
			case MEDIASTORE:
				return MediaStoreRoot.class;
			case SITESTORE:
				return SiteStoreRoot.class;
			case TEMPLATESTORE:
				return TemplateStoreRoot.class;
			case GLOBALSTORE:
				return GlobalStoreRoot.class;
		}
		// Reached for any Store.Type constant not listed above. The two icon methods end the same
		// way.
		throw new UnsupportedOperationException();
	}

	private Icon getIcon() {
		switch (getStoreType()) {
			case PAGESTORE:
				return IconLibrary.navigationCardPageStore;
			case CONTENTSTORE:
				return IconLibrary.navigationCardContentStore;
			case MEDIASTORE:
				return IconLibrary.navigationCardMediaStore;
			case SITESTORE:
				return IconLibrary.navigationCardSiteStore;
			case TEMPLATESTORE:
				return IconLibrary.navigationCardTemplateStore;
			case GLOBALSTORE:
				return IconLibrary.navigationCardGlobalStore;
		}
		throw new UnsupportedOperationException();
	}

	private Icon getSelectedIcon() {
		switch (getStoreType()) {
			case PAGESTORE:
				return IconLibrary.navigationCardPageStoreActive;
			case CONTENTSTORE:
				return IconLibrary.navigationCardContentStoreActive;
			case MEDIASTORE:
				return IconLibrary.navigationCardMediaStoreActive;
			case SITESTORE:
				return IconLibrary.navigationCardSiteStoreActive;
			case TEMPLATESTORE:
				return IconLibrary.navigationCardTemplateStoreActive;
			case GLOBALSTORE:
				return IconLibrary.navigationCardGlobalStoreActive;
		}
		throw new UnsupportedOperationException();
	}

}
