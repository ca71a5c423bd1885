/*
 * Offers a search filter over metadata values. On first request it builds a parameter panel from
 * the project's metadata template inside a titled panel, and it turns each selected editor with a
 * pattern into an equality condition on a meta field. Panel edits arrive in onGadgetModification,
 * which notifies callbacks with the old and new value; switching the title bar inactive clears the
 * selection. Active state comes from whether a selection is held, and most methods expect
 * getComponent to have built the panel.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfos;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NGuiXmlParamPanel;
import de.galbevo.firstspirit.client.gui.GadgetModificationListener;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.client.search.TitleBar;
import de.galbevo.firstspirit.client.search.TitledPanel;
import de.galbevo.firstspirit.query.fsql.Comparator;
import de.galbevo.firstspirit.query.fsql.Junction;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Search source filtering by metadata values.
 */
class GuiMetaDataSearchSource extends AbstractGuiSearchSource implements SegmentProvider, GadgetModificationListener, PropertyChangeListener {

  static final String UID = "meta_data_search_source";

  /**
   * Both panels are built lazily by getComponent and stay null when the project has no metadata
   * template.
   */
  private TitledPanel _titledPanel;
  private NGuiXmlParamPanel _gomPanel;
  /**
   * Current selection; isActive reports true only while this is non-null.
   */
  private GuiSearchSources.GuiSearchSourceValueImpl _selection;

  GuiMetaDataSearchSource(final SpecialistsBroker broker) {
    super(broker, UID);
  }

  @Override
  public String getTitle() {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_meta");
  }

  @Override
  public String getDisplayName(GuiSearchSources.GuiSearchSourceValue sourceValue) {
    // Ignores the given value and describes every currently selected editor and its pattern.
    return getSelectionString();
  }

  @Override
  public Icon getDisplayIcon(GuiSearchSources.GuiSearchSourceValue sourceValue) {
    return IconLibrary.metaStateIcon;
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    // Mirrors the state to the titled panel only once that panel exists.
    if (_titledPanel != null) {
      _titledPanel.setActive(active);
    }
  }

  @Override
  public JComponent getComponent() {
    if (_titledPanel == null) {
      final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
      final long metadataTemplate = storeAgent.getStore(Store.Type.TEMPLATESTORE).getProject().getMetadataTemplate();
      // A value of -1 means there is no metadata template, so nothing is built and a later call
      // checks again.
      if (metadataTemplate == -1) {
        return null;
      }

      _gomPanel = new NGuiXmlParamPanel(getBroker(), true);
      _gomPanel.addGadgetModificationListener(this);
      final JComponent component = (JComponent) _gomPanel.getComponent();
      component.setBackground(Color.WHITE);
      component.setBorder(null);

      // The anonymous subclass registers this source on its title bar once, so the bar's "active"
      // property changes reach propertyChange.
      _titledPanel = new TitledPanel(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.sources.GuiMetaDataSearchSource_FilterName"), component) {
        @Override
        protected TitleBar getTitleBar(final String title) {
          if (_titleBar == null) {
            _titleBar = new TitledPanelBar(title, this);
            _titleBar.addPropertyChangeListener(GuiMetaDataSearchSource.this);
          }
          return _titleBar;
        }
      };
      _titledPanel.setExpanded(true);
    }
    return _titledPanel;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public void clearSelection() {
    // Callbacks are told first, while the old selection is still there to pass as the previous
    // value.
    notifySelectionCallbacks(_selection, null);
    _selection = null;
  }

  @Override
  public void removeSelection(GuiSearchSources.GuiSearchSourceValue value, boolean force) {
    // Deselects when the value is not the current selection, or always when forced; this needs the
    // panel to exist.
    if (!value.equals(_selection) || force) {
      _gomPanel.deSelect(value.getId());
      _selection = null;
    }
  }

  @Override
  public void show(boolean show) {
    _titledPanel.setExpanded(show);
  }

  @Override
  public String getSegment() {
    // With no panel yet the segment is null, as opposed to an empty string when no editor has a
    // pattern.
    if (_gomPanel == null) {
      return null;
    }
    final StringBuilder segment = new StringBuilder();

    // join a condition for each selected editor with a non-empty pattern; editors without a pattern are skipped
    for (String editorName : _gomPanel.getSelectedEditors()) {
      String pattern = _gomPanel.getPattern(editorName);
      if(pattern != null) {
        pattern = pattern.trim();
      }
      if(pattern == null || pattern.isEmpty()) {
        continue;
      }
      if (segment.length() > 0) {
        segment.append(' ').append(Junction.Conjunction.text()).append(' ');
      }
      // For example, editor "author" with pattern "Smith" yields meta.author, the EQUAL comparator
      // text, then Smith, quoted if StringUtil finds it necessary. Each further condition is
      // preceded by the conjunction text.
      segment.append("meta").append('.').append(editorName).append(' ').append(Comparator.EQUAL.text()).append(' ');
      segment.append(StringUtil.quoteIfNecessary(pattern.trim()));
    }
    return segment.toString();
  }

  @Override
  public boolean isActive() {
    return _selection != null;
  }

  @Override
  public void onGadgetModification(GadgetIdentifier identifier, boolean changed) {
    // The value is named after the modified gadget, or is null once no editor remains selected.
    final GuiSearchSources.GuiSearchSourceValueImpl value = _gomPanel.getSelectedEditors().isEmpty() ? null : new GuiSearchSources.GuiSearchSourceValueImpl(this, identifier.getName());
    // Notifying before the new value is stored lets callbacks receive the previous selection as
    // the old value.
    notifySelectionCallbacks(_selection, value);
    // isActive still reflects the old selection at this point, so the panel state is set
    // explicitly from the current editor list.
    setActive(!_gomPanel.getSelectedEditors().isEmpty());
    _selection = value;
  }

  private String getSelectionString() {
    final StringBuilder result = new StringBuilder();
    for (String editorName : _gomPanel.getSelectedEditors()) {
      if (result.length() > 0) {
        result.append(", ");
      }

      final Language displayLanguage = getBroker().requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
      final GomLangInfos langInfos = _gomPanel.getLangInfo(editorName);
      final GomLangInfo langInfo = langInfos.get(displayLanguage.getAbbreviation());
      // Label lookup runs through the UI display language, then the "*" entry, then the raw editor
      // name, giving for example "Author=Smith, Lang=de".
      final GomLangInfo gomLangInfo = langInfo == null ? langInfos.get("*") : langInfo;

      String displayLabel = editorName;
      if (gomLangInfo != null) {
        displayLabel = gomLangInfo.getLabel();
      }

      result.append(displayLabel).append("=");
      final String pattern = _gomPanel.getPattern(editorName);
      // A null pattern leaves just "label=".
      if (pattern != null) {
        result.append(pattern.trim());
      }
    }
    return result.toString();
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if ("active".equals(evt.getPropertyName())) {
      final boolean active = (Boolean) evt.getNewValue();
      // Only a switch to inactive clears the selection; turning the bar active leaves it as is.
      if (!active) {
        clearSelection();
      }
    }
  }

}
