/*
 * Builds one SwingMultiFormView for a child form and wraps it in one ChildFormLanguageView per
 * selected language, so all language views share one form view. The constructor picks the
 * languages from the child form's context and configures the form view through its builder. As a
 * DataProcessor, load and store act on the shared form view and the child form's FormData.
 * MultiFormViewContext gives the form view the language of whichever wrapper view is currently
 * showing.
 */
package de.galbevo.firstspirit.ui.views.swing.childforms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifying;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A container of {@link ChildFormLanguageView ChildFormLanguageViews}, each of which wrapping a {@link SwingMultiFormView} instance for the
 * provided multiglot {@link ChildForm child form}. Apart from providing the views, this class synchronizes the views on method invocations with those
 * of the views displayed in the {@link SwingMultiFormView}.
 */
public class ChildFormLanguageViews implements DataProcessor {

  private final ChildFormModel _model;
  private final SwingMultiFormView _multiFormView;
  private final List<ChildFormLanguageView> _views;

  /**
   * Constructs a new instance wrapping a {@link SwingMultiFormView} instance for the provided {@code model}.
   *
   * @param broker the specialist broker
   * @param model the model of the child form
   */
  public ChildFormLanguageViews(final SpecialistsBroker broker, final ChildFormModel model) {
    _model = model;

    final ChildForm childForm = model.getChildForm();
    final ChildFormContext context = model.getContext();

    final Language contextLanguage = context.getLanguage();
    final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
    final boolean isMeta = contextLanguage.equals(languageAgent.getMetaLanguage());
    final boolean isLanguageDependent = context.isLanguageDependent();
    final List<Language> languages;

    // Several languages are used only when three things hold: the context language is not the meta
    // language, the context is language-independent or the form is autonomous, and the context is
    // language-dependent or the form supports multi-language content. For example, a
    // language-independent context with a form lacking multi-language support falls through to the
    // single context language.
    if (!isMeta && (!isLanguageDependent || childForm.isAutonomous()) && (isLanguageDependent || childForm.supportsMultiLanguageContent())) {
      if (context.isDefault()) {
        // A default context uses every project language. Without a monoglot language the visible
        // languages are used, and otherwise only the monoglot's language.
        languages = new ArrayList<>(broker.requireSpecialist(LanguageAgent.TYPE).getProjectLanguages(true).values());
      } else if (context.getMonoglot() == null || context.getMonoglot().getLanguage() == null) {
        languages = languageAgent.getVisibleLanguages();
      } else {
        languages = Collections.singletonList(context.getMonoglot().getLanguage());
      }
    } else {
      languages = Collections.singletonList(contextLanguage);
    }

    final Store.Type storeType = childForm.getStoreType();
    // When the child form gives no store type, GLOBALSTORE is used. Validation is on but without a
    // validation bar, and the view counts as in the application window unless the context is a
    // dialog.
    final SwingMultiFormView.Builder viewBuilder =
        SwingMultiFormView.Builder.on(broker, childForm.getFormData().getForm(), storeType != null ? storeType : Store.Type.GLOBALSTORE)
            .containerType(childForm.getContainerType()).ruleset(childForm.getRuleset()).languages(languages).monoglot(context.getMonoglot())
            .validate(true).withValidationBar(false).context(new MultiFormViewContext()).setInApplicationWindow(!context.isInDialog());

    final Object host = context.getHost();
    // Only IDProvider hosts are bound as the form view's element; any other host is ignored here.
    if (host instanceof IDProvider) {
      viewBuilder.element((IDProvider)host);
    }

    _multiFormView = viewBuilder.toView();
    _views = new ArrayList<>();

    // One view per language, kept in language order, all sharing _multiFormView.
    for (final Language language : languages) {
      final ChildFormLanguageView view = new ChildFormLanguageView(broker, _multiFormView, language);
      _views.add(view);
    }
  }

  /**
   * Returns an immutable list of views wrapping the {@link SwingMultiFormView} instance used internally.
   *
   * @return the list of views
   */
  public List<ControllableView> getViews() {
    // A read-only wrapper over the internal list, widened to ControllableView.
    return Collections.unmodifiableList((List<? extends ControllableView>)_views);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEnabled(final boolean enable) {
    // Editing stays off while the model is not editable, even when enable is true.
    _multiFormView.setEditable(enable && _model.isEditable());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBeforeLoad() {
    _model.refresh();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load() {
    _multiFormView.load(_model.getChildForm().getFormData(), _model.getContext().isRelease());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store() {
    // Nothing happens unless the form view reports changes. The updated FormData is then handed,
    // as the same object, to the gadget's ChildFormModifying aspect if the gadget has one.
    if (_multiFormView.isModified()) {
      final FormData formData = _model.getChildForm().getFormData();
      _multiFormView.store(formData);

      final ChildFormModifying modifying = _model.getContext().getGadget().getAspect(ChildFormModifying.TYPE);
      if (modifying != null) {
        modifying.setFormData(_model.getChildForm().getIdentifier(), formData);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean requiresViewSetup() {
    return false;
  }

  private class MultiFormViewContext implements SwingMultiFormView.Context {
    @Override
    public Language getActiveLanguage() {
      // The first showing view in list order wins, and the result is null when no view is showing.
      for (final ChildFormLanguageView view : _views) {
        if (view.isShowing()) {
          return view.getPersistencyLanguage();
        }
      }
      return null;
    }
  }
}
