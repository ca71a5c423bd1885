/*
 * Builds the UI control for a FeatureEntities model. The control's icon and title come from the
 * model's content, and the title also carries the number of entity GIDs. create wraps the model in
 * a private control that offers a single view and a fixed set of aspects. That control asks the
 * factory for its icon and display name, so both are recomputed on every call. The factory
 * supplies no lock mediator of its own and keeps the fallback specialists broker.
 */
package de.galbevo.firstspirit.ui.views.controls.ppool.transport;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureEntities;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.DefaultHistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.HistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.NavigationSynchronizationAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderBreadcrumb;
import de.galbevo.firstspirit.ui.views.swing.ppool.transport.FeaturesEntitiesView;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class FeatureEntitiesControlFactory implements ControlFactory<FeatureEntities> {
  @Override
  public Icon getIcon(final FeatureEntities model) {
    return StoreElementIcons.getIcon(model.getContent());
  }

  @Override
  public String getDisplayName(final FeatureEntities model, final SpecialistsBroker broker) {
    final String label = broker.requireSpecialist(UIAgent.TYPE).getDisplayName(model.getContent());
    // Example: content displayed as "Feature A" with three entity GIDs gives "Feature A (3)".
    return label + " (" + model.getEntityGids().size() + ")";
  }

  @Override
  public Control create(final FeatureEntities model, final ControlContext context) {
    return new FeatureEntitiesControl(model, context, this);
  }

  @Override
  public LockMediator createLockMediator(final FeatureEntities model, final SpecialistsBroker broker) {
    // No lock mediator is created for this model type.
    return null;
  }

  @Override
  public SpecialistsBroker determineSpecialistsBroker(final FeatureEntities model, final SpecialistsBroker fallback) {
    // The broker passed in is used unchanged.
    return fallback;
  }

  /**
   * Control wrapping one FeatureEntities model; its view list and aspect map are filled only in
   * the constructor.
   */
  private static class FeatureEntitiesControl implements Control {
    /**
     * A single history-capable aspect, created with true, is shared by every instance of this
     * control.
     */
    public static final HistoryCapable HISTORY_CAPABLE = DefaultHistoryCapable.create(true);
    private final FeatureEntities _model;
    private final ControlContext _context;
    private final ControlFactory<FeatureEntities> _controlFactory;
    private final List<FeaturesEntitiesView> _views;
    private final AspectMap _aspects;

    FeatureEntitiesControl(final FeatureEntities model, final ControlContext context,
                           final ControlFactory<FeatureEntities> controlFactory) {
      _model = model;
      _context = context;
      _controlFactory = controlFactory;

      // Exactly one view is offered, held in an immutable single-element list.
      _views = Collections.singletonList(new FeaturesEntitiesView(model, _context));
      _aspects = new AspectMap();

      _aspects.put(NavigationSynchronizationAware.TYPE, new NavigationSynchronizationAware() {
        @Override
        public void synchronizeNavigation(final boolean force) {
          // Selects the model's content in the navigation and passes through whether the selection
          // is forced.
          ClientUtil.select(model.getContent()).force(force).execute();
        }
      });

      _aspects.put(BreadcrumbSettingUp.TYPE, new BreadcrumbSettingUp() {
        @Override
        public void setUp(final Breadcrumb breadcrumb) {
          IDProviderBreadcrumb.setUp(breadcrumb, model.getContent(), context);
        }
      });

      _aspects.put(StoreAware.TYPE, new StoreAware() {
        @Override
        public Store.Type getStoreType() {
          // Always reports the content store, regardless of the model.
          return Store.Type.CONTENTSTORE;
        }
      });

      _aspects.put(HistoryCapable.TYPE, HISTORY_CAPABLE);
    }

    @Override
    public Icon getIcon() {
      return _controlFactory.getIcon(_model);
    }

    @Override
    public String getDisplayName() {
      // Delegates to the factory with the context as broker, which yields the label followed by
      // the entity count.
      return _controlFactory.getDisplayName(_model, _context);
    }

    @Override
    public Collection<? extends View> getViews() {
      return _views;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAspect(final AspectType<T> aspect) {
      // Returns whatever the aspect map holds for the requested type; the constructor registers
      // four types.
      return _aspects.get(aspect);
    }
  }
}
