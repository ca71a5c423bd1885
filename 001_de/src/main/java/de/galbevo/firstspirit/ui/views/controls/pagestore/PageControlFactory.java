/*
 * Builds the page control: a data view driven by a PageSelectorControl, a metadata view, a
 * visible-language updater and a status bar aspect with task, revision and template reference
 * entries. PageSelectorControl puts one "translated" toggle per language into the data view's
 * selector. Activating a toggle asks the user to confirm, writes the flag to the page at once and
 * notifies the host for that language's view. _translated records which languages now differ from
 * the state at the last store or reload. The host then calls isModified, store and reload against
 * that set. Toggles are enabled only while the context's lock mediator reports a lock.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating.Selector;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.controls.SelectorControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * Control factory for {@link Page} element of page store type.
 */
public class PageControlFactory extends IDProviderControlFactory<Page>
{

  @Override
  protected void setUp(final IDProviderControl<Page> control, final Page element, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    // The data view gets the store's release flag, a selector control that keeps this control and
    // context, and the control's read-only state.
    IDProviderControls.addDataView(control, element, element.getStore().isRelease(), viewContext,
            new PageSelectorControl(element, control, context),
            control.isReadOnly());

    IDProviderControls.addMetaDataView(control, element, viewContext, control.isReadOnly());

    IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

    // The template reference entry is skipped silently when the page's template cannot be
    // resolved; task and revision are still shown.
    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        IDProviderControls.Status.addTask(statusBar, element, context);

        IDProviderControls.Status.addRevision(statusBar, element, context);
        statusBar.addFiller();
        try
        {
          IDProviderControls.Status.addReference(statusBar, element.getTemplate(), context);
        }
        catch (final ReferenceNotFoundException ignore)
        {
          // ignore me
        }
      }
    });
  }

  @Override
  protected boolean isReadOnly(final Page model)
  {
      // Every page is reported as writable.
      return false;
  }

    /**
     * Selector control for page translation/language consistency management
     */
    private static class PageSelectorControl implements SelectorControl
    {

        private final Page _element;
        private final IDProviderControl<Page> _control;
        private final ControlContext _context;
        /**
         * One toggle per language, filled in as the selector calls setTool; a repeated language
         * replaces the earlier toggle.
         */
        private final HashMap<Language, Selector.Toggle> _tools;
        /**
         * Languages whose translated flag has an odd number of changes since the last store or
         * reload, i.e. currently differs from that baseline.
         */
        private final HashSet<Language> _translated;

        PageSelectorControl(final Page element, final IDProviderControl<Page> control, final ControlContext context)
        {
            _element = element;
            _control = control;
            _context = context;
            _tools = new HashMap<Language, Selector.Toggle>();
            _translated = new HashSet<>();
        }

        @Override
        public void setUp(final Selector selector, final Language language)
        {
            selector.addToggle(new Selector.Toggle.Model()
            {

                @Override
                public void setTool(final Selector.Toggle tool)
                {
                    _tools.put(language, tool);
                    // A toggle starts enabled only if the page is locked at the moment the tool is
                    // attached.
                    tool.setEnabled(_context.getLockMediator().isLocked());
                    // Initial selection mirrors the page's current translated flag for this
                    // language.
                    tool.setSelected(_element.isTranslated(language));
                    tool.setToolTipText(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_PageTranslatedForLanguageMsg"));
                }

                @Override
                public void onActivation(final Selector.Toggle tool)
                {
                    String message;
                    final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
                    // A selected toggle means the page is currently translated, so the question
                    // offers removal; otherwise it offers adding.
                    if (tool.isSelected())
                    {
                        message = localizationAgent.getMessage(
                                "fs-resource.fs.client.gui.TabButtonPanel_PageRemoveTranslated");
                    }
                    else
                    {
                        message = localizationAgent.getMessage(
                                "fs-resource.fs.client.gui.TabButtonPanel_PageAddTranslated");
                    }

                    // Throws a NullPointerException instead of continuing when no request
                    // operation is available.
                    final RequestOperation operation =
                            Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
                    operation.setKind(RequestOperation.Kind.QUESTION);
                    final RequestOperation.Answer yes = operation.addYes();
                    operation.addNo();

                    // Yes is preselected, so accepting the dialog by default proceeds.
                    operation.setInitialAnswer(yes);
                    // Only an explicit yes answer changes anything; no, or any other result,
                    // leaves page and toggle untouched.
                    if (yes.equals(operation.perform(message + "\n\n" + localizationAgent.getMessage(
                            "fs-resource.fs.client.gui.TabButtonPanel_Proceed"))))
                    {
                        // The new flag is the inverse of the toggle's current state, e.g. selected
                        // true becomes false.
                        final boolean translated = !tool.isSelected();
                        storeTranslated(language, translated);
                        tool.setSelected(translated);
                        // The host is told about a modification of this control and an
                        // invalidation of the view identified for this language, in that order.
                        _context.getNotificationHost().onModification(_control, _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(language));
                        _context.getNotificationHost().onInvalidation(_context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(language));
                    }
                }
            });
        }

        @Override
        public void setEnabled(final boolean enable)
        {
            // Applies only to toggles already registered through setTool; toggles added later keep
            // their own initial state.
            for (final Selector.Toggle tool : _tools.values())
            {
                tool.setEnabled(enable);
            }
        }

        @Override
        public boolean isModified(final Language language)
        {
            // True only while the flag differs from the state at the last store or reload.
            return _translated.contains(language);
        }

        @Override
        public void store()
        {
            // The page already holds every change, so storing only resets the pending set.
            _translated.clear();
        }

        @Override
        public void reload()
        {
            // Clears pending changes and resets each toggle to the page's current flag, whatever
            // was changed through the toggles.
            _translated.clear();
            for (final Map.Entry<Language, Selector.Toggle> entry : _tools.entrySet())
            {
                final Language language = entry.getKey();
                entry.getValue().setSelected(_element.isTranslated(language));
            }
        }

        /**
         * Sets the translated status.
         *
         * @param language The selected language.
         * @param markTranslated The new value of the translated flag.
         */
        private void storeTranslated(final Language language, final Boolean markTranslated)
        {
            final boolean isTranslated = _element.isTranslated(language);
            // Nothing is written or tracked when the requested flag already matches the page.
            if (markTranslated != isTranslated)
            {
                if (markTranslated)
                {
                    _element.addTranslated(language);
                }
                else
                {
                    _element.removeTranslated(language);
                }
                // Tracking flips per real change: untranslated to true adds the language,
                // switching back to false removes it, so isModified is false again.
                if (isModified(language))
                {
                    _translated.remove(language);
                }
                else
                {
                    _translated.add(language);
                }
            }
        }
    }
}
