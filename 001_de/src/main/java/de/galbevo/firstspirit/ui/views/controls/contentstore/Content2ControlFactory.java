/*
 * Sets up the control for a content entry (Content2). The control always gets a ContentView in
 * non-release mode; a second, release-mode ContentView is added when the project uses release and
 * the schema's or-schema is temporal. Each view's selection listener is a FocusEmitter, which
 * turns the first Dataset in a showing view's selection into a preview-only focus event and passes
 * it to ActionEventsAgent. The control also gets a display-language setting in its navigation bar
 * and a template reference in its status bar.
 */
package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentView;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

/**
 * Factory for creating {@link de.galbevo.firstspirit.ui.views.controls.Control}s for {@link de.galbevo.firstspirit.access.store.contentstore.Content2}s.
 */
public class Content2ControlFactory extends IDProviderControlFactory<Content2> {

  @Override
  protected void setUp(final IDProviderControl<Content2> control, final Content2 content, ControlContext context) {
    // One view context is shared by both views and also serves as the broker each FocusEmitter
    // uses to find ActionEventsAgent.
    final ViewContext viewContext = ViewContextImpl.from(context);
    {
      final ContentView view = new ContentView(content, viewContext, false);
      // requireNonNull throws if the view has no SelectionAware aspect, because the emitter cannot
      // be registered without it.
      Objects.requireNonNull(view.getAspect(SelectionAware.TYPE)).addSelectionListener(new FocusEmitter(viewContext, view, false));
      control.addView(view);
    }
    // The release view is added only when both hold: the project uses release and the content's
    // or-schema is temporal.
    if (context.requireSpecialist(ProjectAgent.TYPE).useRelease() && content.getSchema().getOrSchema().isTemporal()) {
      final ContentView view = new ContentView(content, viewContext, true);
      Objects.requireNonNull(view.getAspect(SelectionAware.TYPE)).addSelectionListener(new FocusEmitter(viewContext, view, true));
      control.addView(view);
    }

    control.putAspect(NavigationbarSettingUp.TYPE, new Content2NavigationbarSettingUp(context));

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
      @Override
      public void setUp(Statusbar statusBar) {
        // The status bar shows a reference to the content's template.
        IDProviderControls.Status.addReference(statusBar, content.getTemplate(), context);
      }
    });
  }

  @Override
  protected boolean isReadOnly(Content2 model) {
    // Content controls are never read-only here, whatever the model.
    return false;
  }

  private static class FocusEmitter implements SignalListener {

    private final SpecialistsBroker _broker;
    private final ContentView _view;
    /**
     * Selects whether focus events for this view's datasets derive release or non-release editor
     * identifiers.
     */
    private final boolean _release;

    FocusEmitter(SpecialistsBroker broker, ContentView view, boolean release) {
      _broker = broker;
      _view = view;
      _release = release;
    }

    @Override
    public void onEvent() {
      // A selection change in a view whose component is not showing emits nothing.
      if (!_view.getComponent().isShowing()) return;
      final SelectionAware selectionAware = Objects.requireNonNull(_view.getAspect(SelectionAware.TYPE));
      final Collection<Object> selection = selectionAware.getSelection();
      // Entries that are not datasets are skipped; the first dataset that yields an event is
      // processed and the loop ends, so at most one event is sent per selection change.
      for (Object entry : selection) {
        if (entry instanceof Dataset) {
          final ViewStateActionEvent focusEvent = createFocusEvent((Dataset) entry, _release);
          if (focusEvent != null) {
            _broker.requireSpecialist(ActionEventsAgent.TYPE).process(focusEvent, null);
            return;
          }
        }
      }
    }
  }

  private static ViewStateActionEvent createFocusEvent(Dataset dataset, boolean release) {
    // A null editor identifier makes this return null, and the caller then tries the next selected
    // entry.
    final EditorIdentifier editorIdentifier = EditorIdentifiers.derive(dataset, release, null);
    if (editorIdentifier == null) {
      return null;
    }
    // The focus event is marked as internal and preview-only and is requested with the editor as
    // its source.
    final EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL, FocusEvents.Qualifier.PREVIEW_ONLY);
    return FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.EDITOR).focus(true).qualifiers(qualifiers).toEvent();
  }
}
