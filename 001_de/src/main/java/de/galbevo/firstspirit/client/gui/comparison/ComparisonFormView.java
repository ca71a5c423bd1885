package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.client.VisualComparisonHelper;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.swing.SiblingType;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetBoundsRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetBoundsResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetDifferenceVisualizationRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetDifferenceVisualizationResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetVisualizationRequest;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * FormView of the {@link ComparisonHost}.
 */
class ComparisonFormView implements ComparisonModificationAware, ComparisonInformationProvider, DisplaySettingsAware
{
  private final ComparisonHost _host;
  private final Aspect _aspect;
  private final ComparisonElement _element;
  
  private Revision _revision;
  
  private boolean _editable;
  
  private SwingMultiFormView _formView;
  private FormData _data;
  
  private SwingMultiFormView _metaFormView;
  private FormData _metaData;

  private final Set<ComparisonFormView> _siblings = new HashSet<>();
  
  ComparisonFormView(final ComparisonHost host, final Aspect aspect, final ComparisonElement element, final Revision revision)
  {
    _host = host;
    _aspect = aspect;
    _element = element;
    _revision = revision;
  }
  
  /**
   * Change the revision of the view.
   *
   * @param revision the new revision
   */
  void setRevision(final Revision revision)
  {
    // Same revision means nothing to reload; note that a null argument throws here before any
    // state changes.
    if (revision.equals(_revision))
    {
      return;
    }
    _revision = revision;
    // Only views already built are reloaded; views not yet built load the new revision lazily in
    // getView.
    if (_metaFormView != null)
    {
      reloadMetaData();
    }
    if (_formView != null)
    {
      reloadData();
    }
  }
  
  /**
   * Mark another instance of the {@link ComparisonFormView}
   * as a sibling of this. This will allow data from this view
   * to be used as visual comparison counterpart of the other
   * view.
   *
   * @param sibling the instance to be added as sibling
   */
  void addSibling(final ComparisonFormView sibling)
  {
    // The add guards the recursion: the sibling's call back into this view finds this view already
    // in its set and stops, so the link is always mutual.
    if (_siblings.add(sibling))
    {
      // Either form view may not exist yet; reloadData and reloadMetaData link to existing
      // siblings when they create theirs.
      if ((_formView != null) && (sibling._formView != null))
      {
        _formView.addSibling(sibling._formView, SiblingType.COMPARISON);
      }

      if ((_metaFormView != null) && (sibling._metaFormView != null))
      {
        _metaFormView.addSibling(sibling._metaFormView, SiblingType.COMPARISON);
      }
      // Registers this view in the sibling's set too, so either side can later remove the pair.
      sibling.addSibling(this);
    }
  }
  
  /**
   * Remove a sibling from the view.
   *
   * @param sibling the instance to be removed as sibling
   */
  void removeSibling(final ComparisonFormView sibling)
  {
    if (_siblings.remove(sibling))
    {
      // The sibling calls back into removeSibling, which finds this view already gone and ends the
      // recursion.
      _removeSibling(sibling);
    }
  }
  
  /**
   * Remove a sibling from the underlying {@link SwingMultiFormView}s.
   *
   * @param sibling the view to be removed
   */
  private void _removeSibling(final ComparisonFormView sibling)
  {
    if ((_formView != null) && (sibling._formView != null))
    {
      _formView.removeSibling(sibling._formView);
    }

    if ((_metaFormView != null) && (sibling._metaFormView != null))
    {
      _metaFormView.removeSibling(sibling._metaFormView);
    }
    // Public entry on purpose: it drops this view from the sibling's set, so that side is unlinked
    // as well.
    sibling.removeSibling(this);
  }
  
  /**
   * Clear all siblings of this view (and unregister the other's from this
   * view).
   */
  void removeSiblings()
  {
    // iterate over a copy, the siblings remove themselves from this view's set
    for (final ComparisonFormView sibling : new HashSet<>(_siblings))
    {
      _removeSibling(sibling);
    }
    _siblings.clear();
  }
  
  /**
   * Create/load/return the view's content component for a specific language.
   *
   * @param language the language to be displayed
   * @return the view's content component
   */
  JComponent getView(final Language language)
  {
    try
    {
      // True only when the view was just built here, so stored change sets are applied once, on
      // first display.
      boolean updateChangedData = false;
      if (ComparisonWindow.META_LANGUAGE.equals(language))
      {
        if (_metaFormView == null)
        {
          reloadMetaData();
          updateChangedData = true;
        }
        // Still null when the element has no MetaDataProvider or no meta data for this revision.
        if (_metaFormView == null)
        {
          return null;
        }

        // Meta data has no languages, so it is always shown in the sole language.
        final JComponent component = _metaFormView.getComponent(EditorValue.SOLE_LANGUAGE);
        if (updateChangedData)
        {
          updateChangeSets();
        }
        return component;
      }
      else
      {
        if (_formView == null)
        {
          reloadData();
          updateChangedData = true;
        }

        if (_formView == null)
        {
          return null;
        }

        final JComponent component = _formView.getComponent(language);
        if (updateChangedData)
        {
          updateChangeSets();
        }
        return component;
      }
    }
    catch (final RuntimeException e)
    {
      // Only a missing element is handled; any other runtime failure propagates unchanged.
      if (e.getCause() instanceof ElementNotFoundException)
      {
        // The same revision is passed as both bounds; when the element is archived a placeholder
        // panel replaces the form.
        if (VisualComparisonHelper.elementArchived(LookUp.getNotNull(GuiHost.class), _revision, _revision, e))
        {
          return new ArchivedElementView(_host.getBroker().requireSpecialist(LocalizationAgent.TYPE));
        }
        else
        {
          return null;
        }
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * Reload the {@link FormData} for the view.
   */
  private void reloadMetaData()
  {
    // Without a provider both fields are cleared, so later calls treat meta data as absent.
    final MetaDataProvider provider = _element.getAspect(MetaDataProvider.TYPE);
    if (provider == null)
    {
      _metaData = null;
      _metaFormView = null;
      return;
    }

    _metaData = provider.getMetaData(_revision, _editable);
    if (_metaData != null)
    {
      if (_metaFormView == null)
      {
        // The form view is built once and reused; later reloads only load new data into it.
        _metaFormView = provider.createMetaFormView(_host.getBroker(), this, _revision, _editable);
        if (_metaFormView != null)
        {
          _metaFormView.setDisplayLanguage(_host.getDisplayLanguage());
          _metaFormView.addModificationListener(new MultiSourceModificationListener()
          {
            @Override
            public void onModification(final MultiSourceModificationAware source)
            {
              // The listener stays registered after leaving edit mode, so this check keeps
              // read-only changes away from the host.
              if (_editable)
              {
                _host.onModification(ComparisonFormView.this);
              }
            }
          });

          // Links to siblings whose views already exist; siblings added later are linked in
          // addSibling.
          for (final ComparisonFormView sibling : _siblings)
          {
            if (sibling._metaFormView != null)
            {
              _metaFormView.addSibling(sibling._metaFormView, SiblingType.COMPARISON);
            }
          }

          // Applied before setEditable, so restored changes are present once the view becomes
          // editable.
          if (_editable)
          {
            updateChangeSets();
          }

          _metaFormView.setEditable(_editable);
        }
      }

      if (_metaFormView != null)
      {
        _metaFormView.load(_metaData, false);
      }
    }
    else
    {
      // With no data for this revision the view is dropped, and getView then returns null.
      _metaFormView = null;
    }
  }

  /**
   * Reload the {@link FormData} for the view.
   */
  public void reloadData()
  {
    final DataProvider provider = _element.getAspect(DataProvider.TYPE);
    if (provider == null)
    {
      _data = null;
      _formView = null;
      return;
    }
    
    // Data may be null for this revision, for example when the element does not exist there.
    _data = provider.getData(this, _revision, _editable);
    if (_data != null)
    {
      if (_formView == null)
      {
        _formView = provider.createFormView(_host.getBroker(), this, _revision, _editable);
        if (_formView != null)
        {
          _formView.setDisplayLanguage(_host.getDisplayLanguage());
          _formView.addModificationListener(new MultiSourceModificationListener()
          {
            @Override
            public void onModification(final MultiSourceModificationAware source)
            {
              if (_editable)
              {
                _host.onModification(ComparisonFormView.this);
              }
            }
          });
          
          // Mirrors the meta branch; unlike it, change sets are applied by the caller, getView.
          for (final ComparisonFormView sibling : _siblings)
          {
            if (sibling._formView != null)
            {
              _formView.addSibling(sibling._formView, SiblingType.COMPARISON);
            }
          }
          
          _formView.setEditable(_editable);
        }
      }

      if (_formView != null)
      {
        _formView.load(_data, false);
      }
    }
    else
    {
      _formView = null;
    }
  }

  /**
   * Apply the change sets the host holds for this view's element, if any.
   */
  private void updateChangeSets()
  {
    // Null means the host holds no pending changes for this element.
    final Map<Language, ValueHoldingGadgetChangeSet> changes = _host.getChangeSets(_element);
    if (changes != null)
    {
      if (_formView != null)
      {
        _formView.applyChanges(changes);
      }
      if (_metaFormView != null)
      {
        _metaFormView.applyChanges(changes);
      }
    }
  }

  /**
   * Compare the {@link FormData} of this view to that of the sibling.
   *
   * @param language the language to be compared
   * @return the differences between the gadgets in this view and the sibling
   */
  Map<GadgetIdentifier, DifferencesContainer> computeDifferences(Language language)
  {
    for (final ComparisonFormView sibling : _siblings)
    {
      final SwingMultiFormView formView;
      final SwingMultiFormView siblingsFormView;
      final FormData data;
      final FormData siblingsData;
      // Language is reassigned inside the loop, but the first matching sibling returns, so this
      // runs at most once per call.
      if (ComparisonWindow.META_LANGUAGE.equals(language))
      {
        language = EditorValue.SOLE_LANGUAGE;
        formView = _metaFormView;
        siblingsFormView = sibling._metaFormView;
        data = _metaData;
        siblingsData = sibling._metaData;
      }
      else
      {
        formView = _formView;
        siblingsFormView = sibling._formView;
        data = _data;
        siblingsData = sibling._data;
      }
      
      if ((formView != null) && (siblingsFormView != null) && (data != null) && (siblingsData != null))
      {
        // Reloads this view's own data before diffing, so the comparison runs on stored values,
        // not on unsaved edits in the gadgets.
        formView.load(data, false);
        final SwingGadgetDifferenceVisualizationRequest request = new SwingGadgetDifferenceVisualizationRequest(siblingsData, language);
        final SwingGadgetDifferenceVisualizationResponse response = formView.handle(request);
        // Only the first sibling with complete views and data is compared.
        return response.getDifferences();
      }
    }
    // Null when no sibling has both views and data for the chosen side.
    return null;
  }

  /**
   * Switch the view between read and edit mode
   *
   * @param editable the new state of the view
   */
  void setEditable(final boolean editable)
  {
    _editable = editable;
    if (_formView != null)
    {
      _formView.setEditable(_editable);
    }
    if (_metaFormView != null)
    {
      _metaFormView.setEditable(_editable);
    }
    if (_editable)
    {
      updateChangeSets();
    }
  }
  
  @Override
  public ComparisonElement getElement()
  {
    return _element;
  }

  @Override
  public boolean isModified()
  {
    return ((_formView != null) && _formView.isModified()) || ((_metaFormView != null) && _metaFormView.isModified());
  }

  @Override
  public boolean isModified(final Object sourceId)
  {
    return ((_formView != null) && _formView.isModified(sourceId)) || ((_metaFormView != null) && _metaFormView.isModified(sourceId));
  }

  public ValueState getValidationState()
  {
    // Seeding with OK means an empty set never arises and the result is OK when neither view
    // exists.
    final EnumSet<ValueState> valueStates = EnumSet.of(ValueState.OK);
    if (_formView != null)
    {
      valueStates.add(_formView.getValidationState());
    }
    if (_metaFormView != null)
    {
      valueStates.add(_metaFormView.getValidationState());
    }
    return ValueState.getMostImportant(valueStates);
  }

  /**
   * Retrieve the value of a specific gadget.
   *
   * @param language
   *          the language in which to look for the gadget
   * @param identifier
   *          the gadget identifying the value to be retrieved
   * @return the gadget's value
   */
  Object getValue(final Language language, final GadgetIdentifier identifier)
  {
    final SwingMultiFormView formView;
    final Language formViewLanguage;
    if (ComparisonWindow.META_LANGUAGE.equals(language))
    {
      formView = _metaFormView;
      formViewLanguage = EditorValue.SOLE_LANGUAGE;
    }
    else
    {
      formView = _formView;
      formViewLanguage = language;
    }
    if (formView != null)
    {
      // The meta language is mapped to the sole language, since meta gadgets are keyed that way.
      final SwingGadgetGetValueResponse response = formView.handle(new SwingGadgetGetValueRequest(identifier.forLanguage(formViewLanguage)));
      return response.getValue();
    }
    return null;
  }

  /**
   * Visualize a specific gadget.
   *
   * @param language
   *          the language within which the gadget should be visualized
   * @param identifier
   *          the gadget identifying the value to be retrieved
   */
  void visualize(final Language language, final GadgetIdentifier identifier)
  {
    final SwingMultiFormView formView;
    final Language formViewLanguage;
    if (ComparisonWindow.META_LANGUAGE.equals(language))
    {
      formView = _metaFormView;
      formViewLanguage = EditorValue.SOLE_LANGUAGE;
    }
    else
    {
      formView = _formView;
      formViewLanguage = language;
    }
    if (formView != null)
    {
      formView.handle(new SwingGadgetVisualizationRequest(identifier.forLanguage(formViewLanguage)));
    }
  }

  /**
   * Assimilate a specific gadget into this view
   *
   * @param language
   *          the language in which the gadget lives in it's original view
   * @param identifier
   *          the gadget identifying the value to be assimilated
   * @param value
   *          the value to be assimilated
   */
  void assimilateValue(final Language language, final GadgetIdentifier identifier, final Object value)
  {
    final SwingMultiFormView formView;
    final Language formViewLanguage;
    if (ComparisonWindow.META_LANGUAGE.equals(language))
    {
      formView = _metaFormView;
      formViewLanguage = EditorValue.SOLE_LANGUAGE;
    }
    else
    {
      formView = _formView;
      formViewLanguage = language;
    }
    if (formView != null)
    {
      formView.handle(new SwingGadgetSetValueRequest(identifier.forLanguage(formViewLanguage), value));
    }
  }
  
  /**
   * Retrieve the bounds of the gadget identified by {@link GadgetIdentifier}.
   *
   * @param language
   *          the language in which to compute the gadget's bounds
   * @param identifier
   *          the gadget identifying the gadget whose bounds should be computed
   * @return the bounds of the gadget
   */
  Rectangle getBounds(final Language language, final GadgetIdentifier identifier)
  {
    final SwingMultiFormView formView;
    final Language formViewLanguage;
    if (ComparisonWindow.META_LANGUAGE.equals(language))
    {
      formView = _metaFormView;
      formViewLanguage = EditorValue.SOLE_LANGUAGE;
    }
    else
    {
      formView = _formView;
      formViewLanguage = language;
    }
    if (formView != null)
    {
      final SwingGadgetBoundsResponse response = formView.handle(new SwingGadgetBoundsRequest(identifier.forLanguage(formViewLanguage)));
      return response.getBounds();
    }
    return null;
  }

  /**
   * Collect all changes done in this view.
   *
   * @return the changes
   */
  Map<Language, ValueHoldingGadgetChangeSet> getChanges()
  {
    if (isModified())
    {
      final Map<Language, ValueHoldingGadgetChangeSet> changeSets = new HashMap<>();
      // Later putAll wins on equal language keys, so meta changes override form changes under the
      // same language.
      if (_formView != null && _formView.isModified())
      {
        changeSets.putAll(_formView.collectChanges());
      }
      if (_metaFormView != null && _metaFormView.isModified())
      {
        changeSets.putAll(_metaFormView.collectChanges());
      }
      return changeSets;
    }
    // Null rather than an empty map when nothing is modified.
    return null;
  }

  /**
   * Store all changes done in this view into the internal form data.
   */
  void store()
  {
    // Writes only modified views, and each into its own held data object.
    if ((_formView != null) && _formView.isModified() && (_data != null))
    {
      _formView.store(_data);
    }
    if ((_metaFormView != null) && _metaFormView.isModified() && (_metaData != null))
    {
      _metaFormView.store(_metaData);
    }
  }

  /**
   * Load the data from the given {@link FormData} into this view
   *
   * @param data the {@link FormData} to be loaded
   * @param isRelease true if a release operation is currently running
   *        (and false otherwise)
   */
  void load(final FormData data, final boolean isRelease)
  {
    // Affects the main form only; meta data is not loaded here.
    if (_formView != null)
    {
      _formView.load(data, isRelease);
    }
  }
  
  /**
   * Copy the values from the gadgets of the given {@link Language} to all other gadgets.
   *
   * @param language the {@link Language} to get the values from
   */
  void synchronizeFromLanguage(final Language language)
  {
    if (_formView != null)
    {
      // Called with true here but false in transferUniversalChangesFrom; the flag is the only
      // difference.
      _formView.adoptFromLanguage(language, true);
    }
  }

  /**
   * Store all data from the internal form view into the given {@link FormData}.
   *
   * @param data the {@link FormData} to store the data in
   */
  void store(final FormData data)
  {
    if (_formView != null)
    {
      // The before and after store hooks run per language only while this feature switch is on.
      if (TsFeatures.CORE_11797.isEnabled())
      {
        for (final Language language : _formView.getLanguages())
        {
          _formView.onBeforeStore(language);
        }
      }
      _formView.store(data);
      if (TsFeatures.CORE_11797.isEnabled())
      {
        for (final Language language : _formView.getLanguages())
        {
          _formView.onAfterStore(language);
        }
      }
    }
  }
  
  /**
   * Reset all modification states of the view.
   */
  void resetModified()
  {
    if (_formView != null)
    {
      _formView.resetModified();
    }
  }
  
  /**
   * Undo all changes done in this {@link ComparisonFormView}'s gadgets.
   */
  void undo()
  {
    if (isModified())
    {
      if (_formView != null && _formView.isModified())
      {
        // Undo reloads the held data, so every unsaved edit in that view is dropped.
        _formView.load(_data, false);
      }
      if (_metaFormView != null && _metaFormView.isModified())
      {
        _metaFormView.load(_metaData, false);
      }
    }
  }

  @Override
  public ComparisonHost getHost()
  {
    return _host;
  }

  @Override
  public Aspect getAspect()
  {
    return _aspect;
  }

  @Override
  public boolean showsLatestRevision()
  {
    final Revision currentRevision = _element.getRevision();
    // With the feature off only exact equality counts.
    if (TsFeatures.CORE_12449.isDisabled())
    {
      return currentRevision.equals(_revision);
    }

    final int compared = currentRevision.compareTo(_revision);
    if (compared == 0)
    {
      return true;
    }
    // A view on a newer revision still counts as latest when the element's current revision is its
    // latest one.
    return (compared < 0) && _element.getLatestRevision().equals(currentRevision);
  }

  @Override
  public void onDisplayLanguageChange()
  {
    if (_formView != null)
    {
      _formView.setDisplayLanguage(_host.getDisplayLanguage());
    }
    if (_metaFormView != null)
    {
      _metaFormView.setDisplayLanguage(_host.getDisplayLanguage());
    }
  }

  /**
   * Validate all changes into this view.
   */
  public void validate()
  {
    if (_formView != null && _formView.isModified())
    {
      final MultiFormValidationReport report = _formView.validateForm();
      if (!report.isValid())
      {
        // Stops at the first invalid view; the meta view is not validated then.
        throw new InvalidFormDataException(report);
      }
    }
    if (_metaFormView != null && _metaFormView.isModified())
    {
      final MultiFormValidationReport report = _metaFormView.validateForm();
      if (!report.isValid())
      {
        throw new InvalidFormDataException(report);
      }
    }
  }

  /**
   * Copy all changes done in the given language to all other languages.
   *
   * @param fromLanguage
   *          the language containing all changes that should be applied to all languages
   */
  public void transferUniversalChangesFrom(final Language fromLanguage)
  {
    if (_formView != null)
    {
      _formView.adoptFromLanguage(fromLanguage, false);
    }
  }
  
  /**
   * A view reporting that the element has been archived.
   */
  private static class ArchivedElementView extends JPanel
  {
    ArchivedElementView(final LocalizationAgent localizationAgent)
    {
      super(new BorderLayout(0, 0));
      // Disabled label, so the text shows greyed as a notice rather than content.
      final JLabel label = new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_Archived"), SwingConstants.CENTER);
      label.setEnabled(false);
      add(label, BorderLayout.CENTER);
    }
  }
}
