/*
 * Wraps another GuiHost and forwards almost every call to it, while keeping some behavior of its
 * own. It has a store element cache that can replace the delegate's and an attribute map layered
 * over the delegate's attributes. Both display methods return false instead of forwarding. The
 * environment passed to AbstractGuiHost comes from the delegate when it is an EnvironmentProvider
 * and is HEADLESS otherwise. Attribute reads check the local map first and fall back to the
 * delegate, while writes and removals change only the local map.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.Null;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.dialog.ReferenceInputDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.manager.MessageManager;

import java.awt.Frame;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JMenu;

public class DelegatingGuiHost extends AbstractGuiHost {

    /**
     * Receives every call this class does not answer itself.
     */
    private final GuiHost _delegate;
    /**
     * Set through setGuiStoreElementCache; while null, the delegate's cache is used.
     */
    private GuiStoreElementCache _guiStoreElementCache;
    /**
     * Local attributes; ConcurrentHashMap rejects null values, so Null.INSTANCE marks a name set
     * to null or removed.
     */
    private final Map<String, Object> _attributes;

    public DelegatingGuiHost(final GuiHost delegate) {
        // The environment is computed in a static helper because it must be known when the super
        // constructor runs, before any field is assigned.
        super(false, determineEnvironmant(delegate));
        _delegate = delegate;
        _attributes = new ConcurrentHashMap<>();
    }

    /**
     * Example: a delegate implementing EnvironmentProvider supplies its own Env; any other
     * delegate yields BaseContext.Env.HEADLESS.
     */
    private static BaseContext.Env determineEnvironmant(final GuiHost delegate) {
        if (delegate instanceof EnvironmentProvider) {
            return ((EnvironmentProvider) delegate).getEnvironment();
        } else {
            return BaseContext.Env.HEADLESS;
        }
    }

    @Override
    public Language getGuiLanguage() {
        return _delegate.getGuiLanguage();
    }

    @Override
    public boolean showUidAsTreeLabel() {
        return _delegate.showUidAsTreeLabel();
    }

    @Override
    public boolean gotoNode(final GuiStoreElement node) {
        return _delegate.gotoNode(node);
    }

    @Override
    public JMenu getWorkflowPopupMenu(final Workflowable workflowable, final IDProvider storeElement) {
        return _delegate.getWorkflowPopupMenu(workflowable, storeElement);
    }

    @Override
    public void setStatus(final int status) {
        _delegate.setStatus(status);
    }

    @Override
    public void setStatusText(final String value) {
        _delegate.setStatusText(value);
    }

    @Override
    public String generateFsUrl(final int mode, final StoreElement storeElement) throws IOException {
        return _delegate.generateFsUrl(mode, storeElement);
    }

    @Override
    public GuiStoreElement getCurrentGuiStoreElement() {
        return _delegate.getCurrentGuiStoreElement();
    }

    @Override
    public StoreElement getCurrentStoreElement() {
        return _delegate.getCurrentStoreElement();
    }

    @Override
    public boolean gotoTreeNode(final long id) {
        return _delegate.gotoTreeNode(id);
    }

    @Override
    public boolean gotoTreeNode(final long id, final boolean expand) {
        return _delegate.gotoTreeNode(id, expand);
    }

    @Override
    public boolean gotoTreeNode(final StoreElement storeElement) {
        return _delegate.gotoTreeNode(storeElement);
    }

    @Override
    public void showHomePage() {
        _delegate.showHomePage();
    }

    @Override
    public UserService getUserService() {
        return _delegate.getUserService();
    }

    @Override
    public Project getProject() {
        return _delegate.getProject();
    }

    @Override
    public Connection getConnection() {
        return _delegate.getConnection();
    }

    @Override
    public void showHelpURL(final String urlKey) {
        _delegate.showHelpURL(urlKey);
    }

    @Override
    public void searchOdfs(final String searchText) {
        _delegate.searchOdfs(searchText);
    }

    @Override
    public GuiStoreElement getGuiStoreElement(final StoreElement storeElement) {
        // Goes through getGuiStoreElementCache, so a locally set cache takes precedence over the
        // delegate's.
        return getGuiStoreElementCache().getGuiStoreElement(storeElement);
    }

    @Override
    public GuiStoreElementCache getGuiStoreElementCache() {
        if (_guiStoreElementCache != null) {
            return _guiStoreElementCache;
        }
        return _delegate.getGuiStoreElementCache();
    }

    /**
     * Passing null reverts to the delegate's cache.
     */
    public void setGuiStoreElementCache(final GuiStoreElementCache value) {
        _guiStoreElementCache = value;
    }

    @Override
    public Frame getMasterFrame() {
        return _delegate.getMasterFrame();
    }

    @Override
    public Long getSessionID() {
        return _delegate.getSessionID();
    }

    @Override
    public User getUser() {
        return _delegate.getUser();
    }

    @Override
    public SiteStoreRoot getSiteStoreRoot() {
        return _delegate.getSiteStoreRoot();
    }

    @Override
    public PageStoreRoot getPageStoreRoot() {
        return _delegate.getPageStoreRoot();
    }

    @Override
    public ContentStoreRoot getContentStoreRoot() {
        return _delegate.getContentStoreRoot();
    }

    @Override
    public TemplateStoreRoot getTemplateStoreRoot() {
        return _delegate.getTemplateStoreRoot();
    }

    @Override
    public MediaStoreRoot getMediaStoreRoot() {
        return _delegate.getMediaStoreRoot();
    }

    @Override
    public GlobalStoreRoot getGlobalStoreRoot() {
        return _delegate.getGlobalStoreRoot();
    }

    @Override
    public IDProvider getStoreElement(final long id) {
        return _delegate.getStoreElement(id);
    }

    @Override
    public IDProvider getStoreElement(final Store.Type storeType, final long id) {
        return _delegate.getStoreElement(storeType, id);
    }

    @Override
    public boolean useGUILanguage() {
        return _delegate.useGUILanguage();
    }

    @Override
    public void registerWindow(final ClosableWindow closeable) {
        _delegate.registerWindow(closeable);
    }

    @Override
    public ReferenceInputDialog getReferenceInputDialog(final boolean sitestore, final boolean mediastore) {
        return _delegate.getReferenceInputDialog(sitestore, mediastore);
    }

    @Override
    public ReferenceInputDialog getReferenceInputDialog(final boolean sitestore, final boolean mediastore, final String ref) {
        return _delegate.getReferenceInputDialog(sitestore, mediastore, ref);
    }

    @Override
    public boolean display(final String url) {
        // Not forwarded: it returns false without using the URL.
        return false;
    }

    @Override
    public boolean display(final String url, final String windowName) {
        // Same as the one-argument form; the window name is also unused.
        return false;
    }

    @Override
    public MessageManager getMessageManager() {
        return _delegate.getMessageManager();
    }

    @Override
    public Object getAttribute(final String name) {
        final Object value = _attributes.get(name);
        // A local null or removed entry does not hide the delegate's value; example: after
        // removeAttribute("x"), getAttribute("x") returns whatever the delegate holds for x.
        if (value == null || value == Null.INSTANCE) {
            return _delegate.getAttribute(name);
        }
        return value;
    }

    @Override
    public boolean hasAttribute(final String name) {
        final Object value = _attributes.get(name);
        // True when the local map holds a real value or the delegate reports the name.
        return (value != null && value != Null.INSTANCE) || _delegate.hasAttribute(name);
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        // A null value is stored as Null.INSTANCE, which getAttribute treats like no local value.
        _attributes.put(name, value == null ? Null.INSTANCE : value);
    }

    @Override
    public void removeAttribute(final String name) {
        // Marks the name as removed locally only; the delegate's own attributes stay unchanged.
        _attributes.put(name, Null.INSTANCE);
    }

    @Override
    public Collection<String> getAttributeNames() {
        // Starts from a copy of the delegate's names, so the delegate's collection is not
        // modified.
        final HashSet<String> result = new HashSet<>(_delegate.getAttributeNames());
        for (final Map.Entry<String, Object> e : _attributes.entrySet()) {
            // Local names with a real value are added; marker entries add nothing, but a name the
            // delegate also reports stays in the result.
            if (e.getValue() != Null.INSTANCE) {
                result.add(e.getKey());
            }
        }
        // The result is a snapshot, so later attribute changes do not show in it.
        return Collections.unmodifiableSet(result);
    }

    @Override
    public ActionManager getActionManager() {
        return _delegate.getActionManager();
    }

    @Override
    public Object getService(final String name) {
        // Services have no local layer and always come from the delegate.
        return _delegate.getService(name);
    }

    @Override
    public <T> T getService(final Class<T> serviceClass) {
        return _delegate.getService(serviceClass);
    }
}
