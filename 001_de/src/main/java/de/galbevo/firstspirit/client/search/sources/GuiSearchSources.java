/*
 * Creates and holds every search source the search UI shows: the projects, metadata and system
 * data sources first, then one GuiSearchFilterWrapper per non-system search filter found for the
 * current project's connection. Also defines the source contract, the selection callback and the
 * value type that sources use to report what is selected. Values compare only by id, so values
 * from different sources with equal ids count as equal.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.search.SearchFilters;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This class holds the available {@link GuiSearchSource}s.
 */
public class GuiSearchSources {
  /**
   * Keyed by source uid and filled only in the constructor.
   */
  private final Map<String, GuiSearchSource> _guiSearchSources = new OrderDecoratingMap<String, GuiSearchSource>();

  /*package*/ GuiSearchSources(final SpecialistsBroker broker) {
    _guiSearchSources.put(
        GuiProjectsSearchSource.UID,
        new GuiProjectsSearchSource(broker));
    _guiSearchSources.put(
        "meta_data_search_source",
        new GuiMetaDataSearchSource(broker));
    _guiSearchSources.put(
        "system_data_search_source",
        new GuiSystemDataSearchSource(broker));
    // Wrappers are keyed by filter class name, so a filter whose class name equals one of the keys
    // above would replace that source.
    _guiSearchSources.putAll(initFilters(broker));
  }

  /**
   * Asks SearchFilters for the filters of the local project's connection, skips system filters and
   * wraps each remaining one under its class name; two filters of one class leave only the later
   * one.
   */
  private Map<String, GuiSearchSource> initFilters(final SpecialistsBroker broker) {
    final Map<String, GuiSearchSource> result = new OrderDecoratingMap<String, GuiSearchSource>();

    final ProjectAgentImpl projectAgent = (ProjectAgentImpl) broker.requireSpecialist(ProjectAgent.TYPE);
    final Collection<SearchFilter> preFilters = SearchFilters.createFilters(
        projectAgent.getProject().getUserService().getConnection());

    for (final SearchFilter searchFilter : preFilters) {
      if (SearchFilter.SystemSearchFilter.class.isAssignableFrom(searchFilter.getClass())) continue;

      final String name = searchFilter.getClass().getName();

      final SearchFilter.SearchFilterUI<?> searchFilterUI = SearchFilters.createUIClassInstance(searchFilter, broker);
      final GuiSearchFilterWrapper filterWrapper = new GuiSearchFilterWrapper(broker, name, searchFilter, searchFilterUI);
      // When createUIClassInstance returns null, the wrapper is still registered but receives no
      // host link.
      if (searchFilterUI != null) searchFilterUI.setNotificationHost(filterWrapper);

      result.put(name, filterWrapper);
    }

    return result;
  }

  /*package*/ Map<String, GuiSearchSource> values() {
    // Read-only view of the map; the sources in it are the live instances.
    return Collections.unmodifiableMap(_guiSearchSources);
  }

  /**
   * One selected item of a source; its id is the source's key for the item, such as a project name
   * for the projects source.
   */
  public interface GuiSearchSourceValue extends Filter<GuiSearchSource> {
    String getId();

    String getText();

    String getAlternateText();

    Icon getIcon();

    GuiSearchSource getGuiSource();

    /**
     * The projects source passes false for the local project when no remote configurations exist.
     */
    boolean isRemovable();
  }

  /**
   * The source reference is transient, so only the id and the removable flag are serialized.
   */
  @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  public static class GuiSearchSourceValueImpl implements GuiSearchSourceValue {
    private static final long serialVersionUID = -1L;
    private final transient GuiSearchSource _guiSearchSource;
    private final String _id;
    private final boolean _removable;

    /**
     * The two-argument form makes the value removable.
     */
    public GuiSearchSourceValueImpl(final GuiSearchSource guiSearchSource, final String id) {
      this(guiSearchSource, id, true);
    }

    public GuiSearchSourceValueImpl(final GuiSearchSource guiSearchSource, final String id, boolean removable) {
      _guiSearchSource = guiSearchSource;
      _id = id;
      _removable = removable;
    }

    @Override
    public String getId() {
      return _id;
    }

    @Override
    public String getText() {
      // Text, alternate text and icon are asked from the owning source on each call, so they
      // follow its current state.
      return _guiSearchSource.getTitle();
    }

    @Override
    public String getAlternateText() {
      return _guiSearchSource.getDisplayName(this);
    }

    @Override
    public Icon getIcon() {
      return _guiSearchSource.getDisplayIcon(this);
    }

    @Override
    public GuiSearchSource getGuiSource() {
      return _guiSearchSource;
    }

    @Override
    public boolean isRemovable() {
      return _removable;
    }

    @Override
    public boolean accept(final GuiSearchSource element) {
      // Accepts no source, whatever is passed.
      return false;
    }

    @Override
    public boolean equals(final Object o) {
      // Only the id counts, so the removable value reported on unchecking the local project
      // matches the non-removable one reported when it was added.
      if (this == o) return true;
      if (!(o instanceof GuiSearchSourceValueImpl)) return false;

      final GuiSearchSourceValueImpl that = (GuiSearchSourceValueImpl) o;

      if (_id != null ? !_id.equals(that._id) : that._id != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return _id != null ? _id.hashCode() : 0;
    }
  }

  /**
   * Contract for one search source: it supplies its panel through getComponent, reports selection
   * changes to registered callbacks, and clears or removes selections on request.
   */
  public interface GuiSearchSource {
    String getTitle();

    String getUid();

    String getDisplayName(final GuiSearchSourceValue sourceValue);

    Icon getDisplayIcon(final GuiSearchSourceValue sourceValue);

    JComponent getComponent();

    boolean isDefault();

    void addSelectionCallback(final GuiSearchSourceSelectionCallback callback);

    void removeSelectionCallback(final GuiSearchSourceSelectionCallback callback);

    void clearSelectionCallbacks();

    void setActive(final boolean active);

    boolean isActive();

    void clearSelection();

    void removeSelection(final GuiSearchSourceValue result, boolean force);

    void show(final boolean show);
  }

  public interface GuiSearchSourceSelectionCallback {
    /**
     * The sources here pass null as old value for an addition, null as new value for a removal,
     * and both values for a replacement.
     */
    void onSourceSelection(final GuiSearchSourceValue oldValue, final GuiSearchSourceValue newValue);
  }
}
