/*
 * Presents a SubForm as an element in the comparison view. Its only aspect is a DataProvider,
 * which returns the sub-form's live FormData and builds a SwingMultiFormView for it. Revision and
 * latest revision are the same value, every instance has identifier 1, and navigation is turned
 * off. The store type falls back to PAGESTORE when the sub-form reports none.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonElement;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.client.gui.comparison.DataProvider;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;

import javax.swing.Icon;

/**
 * Wrapper Class to use {@link SubForm} in the comparison view.
 */
public class SubFormComparisonElement implements ComparisonElement
{
  private final SubForm _subForm;
  private final Revision _revision;
  private final String _displayName;
  private final Icon _icon;
  private final AspectMap _aspects;
  /**
   * Created on first request by getIdentifier.
   */
  private Identifier _identifier;

  /**
   * Inner data provider class.
   */
  private static class SubFormDataProvider implements DataProvider
  {
    private final SubForm _subForm;
    private final GomEditorProvider _gomEditorProvider;
    private final Store.Type _storeType;

    /**
     * The store type is fixed here from the element's getStoreType when the provider is built.
     */
    SubFormDataProvider(final SubForm subForm, final GomEditorProvider gomEditorProvider, final Store.Type storeType)
    {
      _subForm = subForm;
      _gomEditorProvider = gomEditorProvider;
      _storeType = storeType;
    }

    @Override
    public FormData getData(ComparisonInformationProvider comparisonInformationProvider, Revision revision, boolean editable)
    {
      // Ignores the revision and the editable flag and always returns the sub-form's current data.
      return _subForm.getFormData();
    }

    /**
     * Nothing is cached, so there is nothing to reset.
     */
    @Override
    public void resetData()
    {
    }

    @Override
    public SwingMultiFormView createFormView(final SpecialistsBroker broker,
                                             final ComparisonInformationProvider comparisonInformationProvider,
                                             final Revision revision, final boolean editable)
    {
      // Uses the sub-form's own form when no GomEditorProvider was given.
      final SwingMultiFormView.Builder builder =
          SwingMultiFormView.Builder.on(broker,
              _gomEditorProvider != null ? _gomEditorProvider : _subForm.getFormData().getForm(),
              _storeType)
          .comparisonInformation(comparisonInformationProvider);

      // Important if you use just a live form data, only containertype child or children allowed.
      builder.containerType(_subForm.getContainerType());

      // The ruleset applies only when the view shows the original aspect at the latest revision.
      // In every other case validation is switched off.
      if (comparisonInformationProvider.getAspect() == Aspect.ORIGINAL && comparisonInformationProvider.showsLatestRevision())
      {
          builder.ruleset(_subForm.getRuleset());
      }
      else
      {
        builder.validate(false);
      }

      return builder.toView();
    }
  }

  /**
   * Constructor of {@link SubFormComparisonElement}.
   * @param subForm The subForm
   * @param gomEditorProvider The form definition, or {@code null} to use the form of the subForm
   * @param revision The revision
   * @param displayName The name displayed in UI
   * @param icon The icon displayed in UI
   */
  public SubFormComparisonElement(final SubForm subForm, final GomEditorProvider gomEditorProvider, final Revision revision,
                                  final String displayName, final Icon icon)
  {
    this._subForm = subForm;
    this._revision = revision;
    this._displayName = displayName;
    this._icon = icon;
    this._aspects = new AspectMap();
    // Without a sub-form no DataProvider is registered, so getAspect returns that map's result for
    // an absent key.
    if (_subForm != null)
    {
      // getStoreType reads _subForm, which is safe here only because of the null check above.
      this._aspects.put(DataProvider.TYPE, new SubFormDataProvider(_subForm, gomEditorProvider, getStoreType()));
    }
  }

  @Override
  public String getDisplayName()
  {
    return _displayName;
  }

  @Override
  public Identifier getIdentifier()
  {
    // Every instance gets the same identifier value, 1.
    if (_identifier == null)
    {
      // Fake Identifier
      _identifier = Identifier.of(1L);
    }
    return _identifier;
  }

  @Override
  public Revision getRevision()
  {
    return  _revision;
  }

  @Override
  public Revision getLatestRevision()
  {
    // Returns the single revision, so the element always counts as being at its latest revision.
    return _revision;
  }

  @Override
  public Store.Type getStoreType()
  {
    final Store.Type type = _subForm.getStoreType();
    // PAGESTORE is used whenever the sub-form reports no store type.
    return type != null ? type : Store.Type.PAGESTORE;
  }

  @Override
  public Icon getIcon()
  {
    return _icon;
  }

  @Override
  public boolean isNavigationAllowed()
  {
    return false;
  }

  @Override
  public <T> T getAspect(AspectType<T> aspect)
  {
    // DataProvider is the only aspect ever put into this map.
    return this._aspects.get(aspect);
  }
}
