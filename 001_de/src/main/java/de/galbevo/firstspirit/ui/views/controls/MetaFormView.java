package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.Anchoring;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;
import de.galbevo.firstspirit.ui.views.swing.FormView;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * View for meta data.
 */
public class MetaFormView implements ControllableView, DataProcessor {

  /**
   * Wraps a FormView for an element's metadata and adds inherit handling: without its own metadata
   * the element shows the nearest ancestor's metadata read-only.
   */
  private final ViewContext _context;
  private final IDProvider _element;
  private final boolean _release;
  private final boolean _readOnly;
  private final boolean _validate;
  private final FormView _formView;
  private final SelectorControl _selectorControl;
  /**
   * Lets the first onBeforeLoad skip the refresh and revision checks, since the constructor has
   * just built the form.
   */
  private final AtomicBoolean _firstLoad = new AtomicBoolean(true);

  private SwingMultiFormView _multiFormView;
  private Map<Language, ValueHoldingGadgetChangeSet> _changes;
  private boolean _enabled;
  private boolean _inherit;

  /**
   * -1 means no revision is known yet, so the first comparison always counts as modified.
   */
  private long _elementRevision = -1;
  private long _templateRevision = -1;

  MetaFormView(final ViewContext context, final IDProvider element, final boolean release,
               final boolean readOnly, final boolean validate) {
    _context = context;
    _element = element;
    _release = release;
    _readOnly = readOnly;
    _validate = validate;
    // _inherit is true exactly when the element has no metadata of its own; it stays the inverse
    // of the selector toggle.
    _inherit = !_element.hasMeta();
    // Read-only views get no selector control, so every use of it must check for null.
    _selectorControl = _readOnly ? null : new MetaSelectorControl();
    _multiFormView = createMultiFormView();
    final Language language = context.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage();
    _formView = new FormView(context, element, release, _multiFormView, language, _selectorControl);
    _formView.setAnchor(Anchoring.Anchor.END);
  }


  @Override
  public View.Identifier getIdentifier() {
    return _formView.getIdentifier();
  }


  @Override
  public Icon getIcon() {
    return _formView.getIcon();
  }


  @Override
  public String getDisplayName() {
    return _formView.getDisplayName();
  }


  @Override
  public JComponent getComponent() {
    return _formView.getComponent();
  }


  @Override
  public <T> T getAspect(final AspectType<T> aspect) {
    return _formView.getAspect(aspect);
  }


  @Override
  public void addViewListener(final ViewListener listener) {
    _formView.addViewListener(listener);
  }


  @Override
  public void setEnabled(final boolean enable) {
    // Remembers the requested state even while inheriting, so the form becomes editable once own
    // metadata is switched on.
    _enabled = !_readOnly && enable;
    _multiFormView.setEditable(!_inherit && _enabled);
    if (_selectorControl != null) {
      // Passes the raw flag on, so the toggle follows the lock even in read-only mode.
      _selectorControl.setEnabled(enable);
    }
  }


  @Override
  public void onBeforeLoad() {
    // Clears changes kept from an earlier inherit switch so they cannot be applied to freshly
    // loaded data.
    _changes = null;

    if (_selectorControl != null) {
      _selectorControl.reload();
    }

    if (_firstLoad.compareAndSet(true, false)) {
      return;
    }

    // Refreshes first so that hasMeta and the revision below reflect the stored state.
    _element.refresh();

    // evaluate metadata state
    _inherit = !_element.hasMeta();

    // find out if we need to create a new form view
    // 1) check whether the metadata of the element has already been loaded
    final long elementRevision = getRevision(_element);
    // An unknown revision (-1) always forces a rebuild, since it cannot show the data to be
    // unchanged.
    final boolean elementModified = elementRevision == -1 || elementRevision != _elementRevision;
    _elementRevision = elementRevision;

    // 2) check whether the metadata template has been changed
    final Template template = _context.requireSpecialist(ProjectAgent.TYPE).getMetaDataTemplate();
    final long templateRevision = getRevision(template);
    final boolean templateModified = templateRevision == -1 || templateRevision != _templateRevision;
    _templateRevision = templateRevision;

    final boolean reload = elementModified || templateModified;
    if (!reload) {
      return;
    }

    // set up a new multi form view
    final boolean wasEditable = _multiFormView.isEditable();
    // A changed template needs new form models, so the multi form view is rebuilt instead of
    // reloaded; it stays editable only if it was before and the element still has its own
    // metadata.
    _multiFormView = createMultiFormView();
    _multiFormView.setEditable(wasEditable && !_inherit);
    // reload the form view by using the new multi form view
    _formView.reload(_multiFormView);
  }


  @Override
  public void load() {
    FormData formData;
    if (_inherit) {
      // display meta data of parent
      IDProvider parent = _element.getParent();
      // Walks up to the nearest ancestor with its own metadata; if none exists, an empty form
      // based on the metadata template is shown.
      while (parent != null && !parent.hasMeta()) {
        parent = parent.getParent();
      }
      formData = parent != null ? getMetaData(parent) : createEmptyFormData(_context, _release);
    }
    else {
      // display own meta data
      formData = _element.getMetaFormData();
    }

    // load the form data and set correct editable status
    _multiFormView.load(formData, _release);
    // Set after loading, because loading may reset the editable state.
    _multiFormView.setEditable(!_inherit && _enabled);

    // apply any saved changes
    if (!_inherit && _changes != null) {
      // Puts back edits collected when the user switched to inherit, so toggling back and forth
      // does not lose them.
      _multiFormView.applyChanges(_changes);
      _changes = null;
    }
  }


  /**
   * The ancestor may be read without the current user's rights, so privileged access CAN_META_SEE is held
   * for the read and always returned in the finally block.
   */
  private FormData getMetaData(IDProvider element) {
    if (element instanceof AbstractStoreElement) {
      ((AbstractStoreElement)element).requestPrivilegedAccess(Permission.CAN_META_SEE);
      try {
        return element.getMetaFormData();
      } finally {
        ((AbstractStoreElement)element).returnPrivilegedAccess(Permission.CAN_META_SEE);
      }
    } else {
      return element.getMetaFormData();
    }
  }


  @Override
  public void store() {
    // Also saves when only the inherit state changed, since isModified treats that as a change.
    if (!_readOnly && isModified()) {
      _changes = null;

      FormData formData;
      if (_inherit) {
        // store empty data (aka the parent's data)
        formData = null;
      }
      else {
        // store changed data
        formData = _element.getMetaFormData();
        _multiFormView.store(formData);
      }

      DataUtil.injectMetaFormData(formData, _element);
    }
  }


  @Override
  public boolean requiresViewSetup() {
    return false;
  }


  // ########################## methods related to metadata selection ##########################


  /**
   * Checks whether changes have been made since the last load or store.
   *
   * @return <tt>true</tt> if the metadata settings of the element have changed
   */
  private boolean isModified() {
    // modified if state has changed or if metadata has been edited
    return _element.hasMeta() == _inherit || (!_inherit && _multiFormView.isModified());
  }


  /**
   * Changes the metadata inherit state.
   * A new form is loaded.
   *
   * @param inherit the new inherit state
   */
  private void setInherit(boolean inherit) {
    // Returns early so an unchanged state does not reload and drop unsaved edits.
    if (_inherit == inherit) {
      // no need to reload
      return;
    }

    _inherit = inherit;

    // store last changes
    if (_inherit && _multiFormView.isModified()) {
      // Edits are kept before the reload throws them away; load applies them again once inherit is
      // switched off.
      _changes = _multiFormView.collectChanges();
    }

    // reload the form
    load();
  }


  /**
   * Creates a new multi form view. This will also create a new form model and new sub
   * views for every single view area.
   *
   * @return the new multi form view
   */
  private SwingMultiFormView createMultiFormView() {
    final Language metaLanguage = _context.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage();
    final Template template = _context.requireSpecialist(ProjectAgent.TYPE).getMetaDataTemplate();
    // Metadata is edited in the single meta language only, without default mode or validation bar.
    final SwingMultiFormView multiFormView = SwingMultiFormView.Builder
        .on(_context, template.getGomProvider(), _element.getStore().getType())
        .element(_element)
        .containerType(ContainerType.from(_element))
        .ruleset(Rules.from(_context.requireSpecialist(ProjectAgent.TYPE).getMetaDataTemplate()))
        .metaMode(true)
        .validate(_validate)
        .modifiable(!_readOnly)
        .defaultMode(false)
        .languages(Collections.singletonList(metaLanguage))
        .context(new SwingMultiFormView.Context() {
          @Override
          public Language getActiveLanguage() {
            return metaLanguage;
          }
        })
        .withValidationBar(false)
        .setInApplicationWindow(true)
        .toView();
    multiFormView.setDisplayLanguage(_context.getUiSettings().getDisplayLanguage());
    return multiFormView;
  }


  /**
   * Creates a empty form data.
   *
   * @param broker specialist broker used to access some FirstSpirit client mechanisms (or Globals)
   * @param release true if the form data are created for releasing, false for normal mode
   *
   * @return the created form data
   */
  private static FormData createEmptyFormData(SpecialistsBroker broker, boolean release) {
    Template template = broker.requireSpecialist(ProjectAgent.TYPE).getMetaDataTemplate();
    DataImpl data = new DataBuilder(broker)
        .forMeta(true)
        .forRelease(release)
        .basedOn(template)
        .toData();

    return new DataWrappingFormData(data, template);
  }


  /**
   * -1 stands for no known revision; DefaultStoreElement gives its revision id directly without
   * building a Revision object.
   */
  private static long getRevision(final IDProvider element) {
    if (element instanceof DefaultStoreElement) {
      return ((DefaultStoreElement)element).getRevisionId();
    }
    else {
      Revision revision = element.getRevision();
      return (revision != null) ? revision.getId() : -1;
    }
  }


  private class MetaSelectorControl implements SelectorControl {

    private SelectorDecorating.Selector.Toggle _tool;

    @Override
    public void setUp(final SelectorDecorating.Selector selector, final Language language) {
      selector.addToggle(new SelectorDecorating.Selector.Toggle.Model() {
        @Override
        public void setTool(final SelectorDecorating.Selector.Toggle tool) {
          _tool = tool;
          // The toggle can only be used while the element is locked for editing.
          _tool.setEnabled(_context.getLockMediator().isLocked());
          _tool.setSelected(_element.hasMeta());
          _tool.setToolTipText(_context.requireSpecialist(LocalizationAgent.TYPE)
              .getMessage("fs-resource.gui.ui.views.MetaDataSelectorControl"));
        }

        @Override
        public void onActivation(final SelectorDecorating.Selector.Toggle tool) {
          // A selected toggle means own metadata exists, so this click asks to delete it and
          // switch to inherit.
          final boolean deleteMetaData = tool.isSelected();
          if (deleteMetaData) {
            final RequestOperation operation =
                Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));

            operation.setKind(RequestOperation.Kind.QUESTION);
            final RequestOperation.Answer yes = operation.addYes();
            operation.addNo();
            final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
            operation.setTitle(localizationAgent
                .getMessage("de.galbevo.firstspirit.client.action.delete_metadata"));
            final RequestOperation.Answer answer = operation.perform(
                localizationAgent.getMessage("fs.client.action.DeleteMetadataAction_ConfirmDelete"));
            // Any answer other than yes keeps the current metadata.
            if (yes.equals(answer)) {
              setInherit(true);
            }
          }
          else {
            setInherit(false);
          }
        }
      });
    }


    @Override
    public void setEnabled(final boolean enable) {
      if (_tool != null) {
        _tool.setEnabled(enable);
      }
    }


    @Override
    public boolean isModified(final Language language) {
      return MetaFormView.this.isModified();
    }


    @Override
    public void store() {
      // store is done by MetaFormView.store()
    }


    @Override
    public void reload() {
      if (_tool != null) {
        _tool.setSelected(_element.hasMeta());
      }
    }


    private void setInherit(boolean inherit) {
      // note: '_inherit' and 'tool.isSelected()' are oppositely
      // ==> metadata available if metadata button is selected
      _tool.setSelected(!inherit);
      // The toggle is updated before the view because a cancelled delete would otherwise leave it
      // out of step.
      MetaFormView.this.setInherit(inherit);
    }
  }
}
