package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.JSmoothScrollPane;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.server.search.CustomFacet;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.awt.BorderLayout;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class creates instances {@link GuiFacet} types which have been registered for specific {@link Facet} instances.
 * Custom {@link Facet} values - the ones that cannot be easily translated to a {@link String} value - usually need a
 * corresponding {@link GuiFacet} instance that can show those values or even allows their modification. This is where this
 * class comes into play. Every clean way how {@link GuiCustomFacet GUI custom facets} are being created and must be added here.
 * <p/>
 * The default {@link GuiFacet facets} are already registered in the {@link #GuiFacets(de.galbevo.firstspirit.agency.SpecialistsBroker) initializer} of this class.
 */
public class GuiFacets {

    /**
     * Keys not taken from FsNamespace are plain literals; a facet whose server name differs from
     * the key by even case will miss its registered GUI class and fall back to the default list
     * facet.
     */
    static final String PATH = "path";
    static final String CHANGE_DATE = FsNamespace.Var.CHANGE_DATE.key();
    static final String META = FsNamespace.Var.HAS_META_DATA.key();
    static final String SCHEMA = "schema";
    static final String WORKFLOW = FsNamespace.Var.WORKFLOW.key();
    static final String RELEASE_DATE = FsNamespace.Var.RELEASE_DATE.key();
    static final String MIMETYPE = "mimetype";
    static final String RELEASE_STATUS = FsNamespace.Var.RELEASE_STATUS.key();
    static final String EXTENSION = FsNamespace.Var.EXTENSION.key();
    static final String FILESIZE = FsNamespace.Var.FILESIZE.key();
    static final String WORKFLOW_LOCK = FsNamespace.Var.WORKFLOW_LOCK.key();
    static final String CREATED_BY = FsNamespace.Var.CREATED_BY.key();
    static final String RELEASED_BY = FsNamespace.Var.RELEASED_BY.key();
    static final String TYPE = FsNamespace.Var.TYPE.key();
    static final String CHANGE_DATE_LATEST = FsNamespace.Var.CHANGE_DATE_LATEST.key();
    static final String CREATION_DATE = FsNamespace.Var.CREATION_DATE.key();
    static final String TABLE = "table";
    static final String CHANGED_BY = FsNamespace.Var.CHANGED_BY.key();
    static final String TRANSLATED = FsNamespace.Var.TRANSLATED.key();
    static final String NOT_TRANSLATED = FsNamespace.Var.NOT_TRANSLATED.key();

    /**
     * Logging in this code base takes a class as the category, so the logger is just this class
     * object.
     */
    private static final Class<?> LOGGER = GuiFacets.class;

    /**
     * Handed unchanged to every GUI facet built here, so all facets resolve agents through the
     * same broker.
     */
    private final SpecialistsBroker _broker;
    /**
     * Maps a facet name to the GUI class built for it; several names may share one class, as the
     * date and user facets do.
     */
    private final Map<String, Class<? extends GuiFacet>> _facets;

    /**
     * Initialize instance and add the standard facet types.
     */
    GuiFacets(final SpecialistsBroker broker) {
        _broker = broker;
        // An order-decorating map is used so the registration order below is kept; later puts with
        // an existing key replace the class for that name.
        _facets = new OrderDecoratingMap<String, Class<? extends GuiFacet>>();
        _facets.put(PATH, GuiPathFacet.class);
        _facets.put(CHANGE_DATE, GuiDateFacet.class);
        _facets.put(CREATION_DATE, GuiDateFacet.class);
        _facets.put(RELEASE_DATE, GuiDateFacet.class);
        _facets.put(CHANGE_DATE_LATEST, GuiDateFacet.class);
        _facets.put(CHANGED_BY, GuiUserFacet.class);
        _facets.put(CREATED_BY, GuiUserFacet.class);
        _facets.put(RELEASED_BY, GuiUserFacet.class);
        _facets.put(EXTENSION, GuiExtensionFacet.class);
        _facets.put(MIMETYPE, GuiMimeTypeFacet.class);
        _facets.put(RELEASE_STATUS, GuiReleaseStatusFacet.class);
        _facets.put(TYPE, GuiTypeFacet.class);
        _facets.put(WORKFLOW, GuiWorkflowFacet.class);
        _facets.put(WORKFLOW_LOCK, GuiWorkflowLockFacet.class);
        _facets.put(META, GuiMetaFacet.class);
        // This name is not covered by an FsNamespace key or a constant, so it must match the
        // server facet name exactly.
        _facets.put("TemplateHit", GuiTemplateHitFacet.class);
    }

    /**
     * Creates a {@link GuiFacet} instance for the specified {@link Facet server facet instance}.
     * This returned instance will be initialized with the {@link Facet} instance.
     *
     * @param facet the {@link Facet} instance where the {@link GuiFacet gui facet} shall be created.
     * @return the {@link GuiFacet} instance. Never <code>null</code>.
     */
    public GuiFacet create(Facet facet) {
        // Custom facets are checked first and always get the generic custom view, even if a class
        // is registered under their name.
        if (facet instanceof CustomFacet) {
            return new GuiCustomFacet(facet, _broker);
        } else {
            final Class<? extends GuiFacet> clazz = _facets.get(facet.getName());
            // An unregistered name is not an error: it is traced and shown as a plain list facet.
            if (clazz == null) {
                Logging.logTrace("no gui facet registered for '" + facet.getName() + "', using default", LOGGER);
                return new DefaultGuiListFacet(facet, _broker);
            }
            GuiFacet guiFacet = null;
            try {
                // The preferred constructor takes the facet and the broker, so the instance is
                // ready for use without further setup.
                final Constructor<? extends GuiFacet> constructor = clazz.getConstructor(new Class[]{Facet.class, SpecialistsBroker.class});
                guiFacet = constructor.newInstance(facet, _broker);
            } catch (final NoSuchMethodException ignore) {
                try {
                    final Constructor<? extends GuiFacet> defaultConstructor = clazz.getConstructor();
                    guiFacet = defaultConstructor.newInstance();
                } catch (final InstantiationException e) {
                    Logging.logError("Could not create instance for type=" + clazz, e, LOGGER);
                } catch (final IllegalAccessException e) {
                    Logging.logError("Could access constructor for type=" + clazz, e, LOGGER);
                } catch (final NoSuchMethodException e) {
                    Logging.logError("Could access constructor for type=" + clazz, e, LOGGER);
                } catch (final InvocationTargetException e) {
                    // The cause thrown by the constructor itself is logged rather than the
                    // reflection wrapper.
                    Logging.logError("Could access constructor for type=" + clazz, e.getTargetException(), LOGGER);
                }
            } catch (final InvocationTargetException e) {
                Logging.logError("Error while instance creation for type=" + clazz, e.getTargetException(), LOGGER);
            } catch (final InstantiationException e) {
                Logging.logError("Could not create instance for type=" + clazz, e, LOGGER);
            } catch (final IllegalAccessException e) {
                Logging.logError("Could access constructor for type=" + clazz, e, LOGGER);
            }
            // Every failure above only logs and leaves the variable null, so this single check
            // turns any of them into an exception; callers never receive null.
            if (guiFacet == null) {
                throw new IllegalStateException("cannot create instance from " + clazz);
            }
            return guiFacet;
        }
    }

    /**
     * Creates a {@link FacetPanel} which is usable as a view for the specified {@link GuiFacet}.
     * <p/>
     * The specified {@link GuiFacet} will be decorated as needed, usually a {@link GuiFacet} has a minimalistic view
     * which will be wrapped in a Container that acts like a container for every {@link GuiFacet} in order to ensure
     * every time the same look-and-feel.
     *
     * @param guiFacet the GUI facet which shall be wrapped
     * @param callback the callback that listens on {@link GuiFacetSelectionCallback#onFacetSelection(GuiFacetValue, GuiFacetValue) selection changed} events
     * @return the decorated {@link GuiFacet} for usage in the application.
     */
    public FacetPanel createFacetView(final GuiFacet guiFacet, final GuiFacetSelectionCallback callback) {
        // The callback is attached before the view is built, so selections made while the panel is
        // set up are already reported.
        guiFacet.addSelectionCallback(callback);

        // create the default facet panel
        FacetPanel _facetPanel = FacetPanel.create(guiFacet);
        // The component is fetched before the parent is set and before it is placed in the panel
        // below.
        final JComponent topComponent = guiFacet.getComponent();
        // The panel is registered as parent so the facet can later expand its own view, as show()
        // relies on.
        guiFacet.setParentComponent(_facetPanel);

        // A single-line facet replaces the panel title and has no body, so it cannot be collapsed
        // or expanded.
        if (guiFacet.isSingleLined()) {
            // set directly as title
            _facetPanel.setTitleComponent(topComponent);

            // single line facets are not expandable
            _facetPanel.setExpandable(false);
        } else {
            // The wrapper with a border layout lets the component fill the width of the panel
            // instead of keeping its preferred size.
            final JPanel panelWrapper = new JPanel(new BorderLayout());
            panelWrapper.add(topComponent, BorderLayout.CENTER);

            // Facets that provide their own scroll pane must not be wrapped again; a nested scroll
            // pane would scroll twice.
            if (!(guiFacet instanceof GuiFacetScrollPaneProvider)) {
                final JScrollPane scrollPane = new JSmoothScrollPane(panelWrapper, false);
                // A block increment of 10 pixels keeps page scrolling in this small panel gradual.
                scrollPane.getVerticalScrollBar().setBlockIncrement(10);
                // The border is removed so the scroll pane does not draw a second frame inside the
                // facet panel.
                scrollPane.setBorder(null);
                _facetPanel.setComponent(scrollPane);
            } else {
                _facetPanel.setComponent(panelWrapper);
            }
        }

        return _facetPanel;
    }

    /**
     * The representation of a value of a {@link Facet}.
     * Used to make {@link Facet facets} laso usable as Filterable objects
     * and to be able to present a Facet in different ways.
     */
    public static interface GuiFacetValue extends Filter<ResultEntryWrapper> {

        /**
         * Returns a string that can be used in the filter panel, as text on the filter facet values.
         * Example:
         * <pre>
         *  Path         -> "/media-store"
         *  Modifyer     -> "firstspirit-User"
         *  ReleaseStatus-> "1"
         * </pre>
         *
         * @return the name of the facet value
         */
        String getName();

        /**
         * Returns a string that indicates the value of this facet in a human
         * readable version. Usually this wraps a translation of the name value.
         * Example:
         * <pre>
         *  Path -> "/media-store"
         *  Modifyer -> "firstspirit-User"
         * </pre>
         *
         * @return the visual short name of the facet
         */
        String getText();

        /**
         * Returns a string that can be used to annotate a filter which has been selected.
         * Example:
         * <pre>
         *  Path -> "[ Path ]"
         *  Modifyer -> [ Modifyer ]"
         * </pre>
         *
         * @return the name of the facet that shall be shown for the filter.
         */
        String getAlternateText();

        /**
         * Returns an {@link Icon} for this facet to visualize its value.
         *
         * @return the icon for this facet
         */
        Icon getIcon();

        /**
         * Returns the {@link Facet} that this GUI facet pendant
         * consumes the values from.
         *
         * @return the {@link Facet} instance where this GUI facet value belongs to.
         */
        Facet getFacet();

        /**
         * The {@link GuiFacet GUI facet} where this facet value belongs to.
         *
         * @return the {@link GuiFacet} instance where this GUI facet value belongs to.
         */
        GuiFacet getGuiFacet();

        /**
         * The {@link FacetValue} that is represented by this instance.
         *
         * @return the {@link FacetValue} that is represented by this instance.
         */
        FacetValue getFacetValue();
    }

    /**
     * A GUI representation of a {@link Facet} within the GUI.
     */
    public interface GuiFacet extends Comparable<GuiFacet> {

        /**
         * Returns the {@link Facet} where this GUI representation belongs to.
         *
         * @return the {@link Facet} where this GUI representation belongs to.
         */
        Facet getFacet();

        /**
         * returns the key, "Title" or "DisplayName" of this facet.
         * this is usually the viewing title, the name of this facet.
         * Example is the {@link GuiPathFacet} which has a title "Path"
         *
         * @return the key, "Title" or "DisplayName" of this facet.
         */
        String getTitle();

        /**
         * Returns the class of the {@link Facet} which can be handled by this instance.
         * May be a base class, which also handle its derivatives.
         *
         * @return the class of the {@link Facet} which can be handled by this instance.
         */
        Class<? extends Facet> getFacetType();

        /**
         * Returns the UI-component that represent this facet.
         * This Component is usually put into a {@link FacetPanel} by the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback)}
         * method call that takes care of consistent look and feel design with all the other facets (collapsable panel,
         * divider lines, etc...)
         *
         * @return the {@link javax.swing.JComponent Java Swing Component} that represent this facet.
         */
        JComponent getComponent();

        /**
         * indicated that this facet shall be shown by default if this is not configured otherwise.
         *
         * @return <code>true</code> if this facet shall be shown by default.
         */
        boolean isDefault();

        /**
         * Adds a {@link GuiFacetSelectionCallback callback} that shall be notified when the {@link GuiFacetValue selected value}
         * has been changed.
         *
         * @param callback the callback that shall be notified
         */
        void addSelectionCallback(GuiFacetSelectionCallback callback);

        /**
         * Removes a previously {@link #addSelectionCallback(GuiFacetSelectionCallback) added} callback from this instance.
         * @param callback the callback to be removed
         */
        void removeSelectionCallback(GuiFacetSelectionCallback callback);

        /**
         * Removes all previously {@link #addSelectionCallback(GuiFacetSelectionCallback) added} selection callbacks.
         */
        void clearSelectionCallbacks();

        /**
         * Changes the visibility of the facet view
         * which has been created using the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback) createFacetView} method call
         * for the {@link #getComponent() component}.
         * This method is not indicating the visibility of the {@link #getComponent() component} instance.
         *
         * @param showing <code>true</code> if the {@link FacetPanel} created by the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback) createFacetView} method call
         *                will be shown to the user.
         */
        void setShowing(boolean showing);

        /**
         * indicates that the facet view is showing at the moment.
         * This method is not indicating the visibility of the {@link #getComponent() component} instance
         * but the visibility of the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback) facet view} instance.
         *
         * @return <code>true</code> if the {@link FacetPanel} created by the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback) createFacetView} method call
         *         is visible to the user.
         */
        boolean isShowing();

        /**
         * Sets up the {@link #getComponent() component} instance to be enabled or disabled.
         * This is usually used to disable the {@link GuiFacets#createFacetView(GuiFacets.GuiFacet, GuiFacetSelectionCallback) facet view} instance if no suitable
         * search result is available anymore due to another {@link #addSelectionCallback(GuiFacetSelectionCallback) selected} view of another facet view.
         *
         * @param active <code>true</code> if this component shall be set up to be enabled and available for use.
         */
        void setActive(boolean active);

        /**
         * indicates if this component is enabled or disabled.
         *
         * @return <code>true</code> if this component is currently enabled.
         */
        boolean isActive();

        /**
         * Returns whether this facet view is always single lined.
         * In the search filter panel a collapsable panel is used which has a view title. In order not to waste
         * more vertical screen space the GuiFacet can decide that it need only one single line, in that case this method
         * returns <code>true</code> and <code>false</code> otherwise.
         *
         * @return if this GUI facet handles a single-line.
         */
        boolean isSingleLined();

        /**
         * Removed every selection that has been done for this instance, if there is any.
         * After this call we have clean and empty facet panel.
         * This is also when we remove every assiocated {@link GuiFacetValue GUI facet value}.
         */
        void clearSelection();

        /**
         * Update selection from another GuiFacet (which could be a GuiFacet with different number values).
         * If the update is not possible, the selection is cleard.
         *
         * @param otherGuiFacet the other GUI facet
         */
        void updateFrom(GuiFacet otherGuiFacet);

        /**
         * Returns a {@link Comparator} which can be used to compare the {@link #getFacet()} Facet}
         * representation of a {@link GuiFacetValue GUI facet value} as this applies to an {@link ResultEntryWrapper}.
         *
         * @return a {@link Comparator} which can be used to compare the {@link #getFacet()} Facet}
         *         representation of an {@link ResultEntryWrapper} instance.
         */
        Comparator<ResultEntryWrapper> getComparator(final boolean descending);

        /**
         * Called by createFacetView with the panel that wraps this facet; show() uses it to expand
         * that panel.
         */
        void setParentComponent(FacetPanel component);

        /**
         * Directly forces the view of this GUI facet to be shown if it's not already visible yet.
         * To do so, the {@link #setParentComponent(FacetPanel) parent component} is used to query for any
         * {@link FacetPanel} that takes responsabilty for this {@link GuiFacet} and directly expand it, so that all the
         * {@link GuiFacetValue GUI-Values} are accessible.
         */
        void show();

        /**
         * Returns the facet value representing name for the object.
         * Example
         * <pre>
         * 	 Path of: '/page' -> "Pages >> page" -> "page"
         * 	 Id of: '1122' -> "1122"
         * </pre>
         *
         * @param data the data object that shall be represented by its name
         * @return a human readable representation of the name of the facet. Never <code>null</code>.
         * @see GuiFacetValue#getText()
         */
        String getDisplayName(final Object data);
    }

    /**
     * The interface that allows to listen on {@link GuiFacet} selectionm changes.
     */
    public interface GuiFacetSelectionCallback {

        /**
         * Invoked when the selection for any {@link GuiFacet} has been changed.
         *
         * @param oldVal the old {@link GuiFacetValue} that has been deselected.
         * @param newVal the {@link GuiFacetValue} that is now selected.
         */
        void onFacetSelection(final GuiFacetValue oldVal, final GuiFacetValue newVal);
    }

    /**
     * an internal interface to compare {@link ResultEntryWrapper} instances of a specific {@link GuiFacet} and a given {@link ResultEntryWrapper}.
     */
    interface GuiFacetComparator extends Comparator<ResultEntryWrapper> {

        /**
         * The key being used by the comparison.
         *
         * @return the key being used by the comparison.
         */
        String getKey();
    }

    /**
     * Marker for GUI facets that manage their own scroll pane; createFacetView then places the
     * wrapper directly into the panel.
     */
    public static interface GuiFacetScrollPaneProvider {

        /**
         * returns the root component by which the {@link javax.swing.JScrollPane} will be managed.
         * This is all you need to do in order to manage the {@link javax.swing.JScrollPane}
         * creation-scheme from {@link de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet} to {@link GuiFacets}.
         *
         * @return the component that shall be managed (aka its parent is a {@link javax.swing.JScrollPane}.
         */
        JComponent getComponent();
    }
}
