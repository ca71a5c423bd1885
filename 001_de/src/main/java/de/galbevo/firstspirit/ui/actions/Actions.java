package de.galbevo.firstspirit.ui.actions;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.report.tracking.Hit;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.ui.actions.aspects.Untracked;
import de.galbevo.firstspirit.ui.views.Controls;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds only static helpers; having no constants means it can never be instantiated.
 */
public enum Actions {
    ;

    /**
     * Text order of presentable items: case is ignored, and null text sorts last.
     */
    private static final Comparator<String> TEXT_ORDER = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

    /**
     * Order: presentable items before other items; among presentable ones groups come before
     * actions, then by text ignoring case, with null text last.
     */
    public static final Comparator<? super Item> COMPARATOR = new Comparator<Item>() {
        @Override
        public int compare(Item a, Item b) {
            final boolean aIsPresentable = a instanceof PresentableItem;
            final boolean bIsPresentable = b instanceof PresentableItem;

            if (aIsPresentable && bIsPresentable) {
                final boolean aIsGroup = a instanceof ActionGroup;
                final boolean bIsGroup = b instanceof ActionGroup;

                if (aIsGroup != bIsGroup) {
                    return aIsGroup ? -1 : 1;
                }

                final String aText = ((PresentableItem) a).getText();
                final String bText = ((PresentableItem) b).getText();

                return TEXT_ORDER.compare(aText, bText);
            } else if (aIsPresentable == bIsPresentable) {
                // When neither item is presentable they compare as equal.
                return 0;
            } else {
                return aIsPresentable ? -1 : 1;
            }
        }
    };

    /**
     * Returns the model if and only if of {@code context} holds exactly one model and
     * that model is an instance of {@code modelType}.
     *
     * @param context   The context to extract the model from.
     * @param modelType The type of the model to return.
     * @param <T>       The type of the model to return.
     *
     * @return The model of the specified type if and only if {@code context} holds
     *         exactly one model of {@code modelType}; {@code null} otherwise.
     */
    public static <T> T getModel(final ActionContext context, final Class<T> modelType) {
        final Collection<Object> models = context.getModels();

        // An empty context or a multi-selection yields null, even when every model matches the
        // type.
        if (models.size() == 1) {
            final Object model = models.iterator().next();
            if (modelType.isInstance(model)) {
                return modelType.cast(model);
            }
        }

        return null;
    }

    /**
     * Returns all models of the specified type when contained in the specified context.
     *
     * @param context   The context to extract models from.
     * @param modelType The type of models to extract.
     * @param <T>       The type of models to extract.
     *
     * @return An unmodifiable list of models of the specified type if and only if
     *         the given {@code context} contains no models or only models of the
     *         specified type; {@code null} otherwise.
     */
    public static <T> Collection<T> getModels(final ActionContext context, final Class<T> modelType) {
        final Collection<Object> models = context.getModels();

        // An empty context yields an empty list rather than null, so callers can tell "nothing
        // selected" apart from "mixed types".
        if (models.isEmpty()) {
            return Collections.emptyList();
        }

        final List<T> result = new ArrayList<T>();

        for (final Object model : models) {
            if (modelType.isInstance(model)) {
                result.add(modelType.cast(model));
            } else {
                // A model is of a different type: return null as a
                // signal that the context does not contain models of
                // the specified type exclusively.
                return null;
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Returns whether all models in the specified {@code context} are of the specified type.
     *
     * @param context   The context to test.
     * @param modelType The type to test against.
     * @param <T>       The type to test against.
     *
     * @return {@code true} if {@code context} contains models of the specified
     *         {@code modelType} exclusively; {@code false} otherwise.
     */
    public static <T> boolean containsOnlyModelsOfType(final ActionContext context, final Class<T> modelType) {
        final Collection<T> models = getModels(context, modelType);
        // An empty context counts as false here, although getModels returns an empty list for it.
        return models != null && !models.isEmpty();
    }

    /**
     * Returns the type of the store the specified {@code context} refers to.
     *
     * @param context The context to determine the store type of.
     *
     * @return The {@link de.galbevo.firstspirit.access.store.Store.Type store type} the specified
     *         {@code context} refers to or {@code null} iff the store type of {@code context} is
     *         unknown or no unique store type exists.
     */
    public static Store.Type determineStoreType(final ActionContext context) {
        final Collection<Object> models = context.getModels();
        // The first model's store type is the reference, and any model that differs gives null. A
        // null store type is compared like any other value, so all-unknown yields null too.
        if (!models.isEmpty()) {
            Iterator<Object> iterator = models.iterator();
            Object model = iterator.next();
            Store.Type storeType = getStoreType(context, model);
            while (iterator.hasNext()) {
                model = iterator.next();
                if (storeType != getStoreType(context, model)) {
                    return null;
                }
            }
            return storeType;
        }

        return null;
    }

    private static Store.Type getStoreType(final ActionContext context, final Object model) {
        // requireControl is used here, unlike requestControl in determineTargetModel, so every
        // model must have a control.
        final EditorialViewControlAgent.UIControl control = context
            .requireSpecialist(EditorialViewControlAgent.TYPE)
            .requireControl(model);

        final StoreAware storeAware = control.getAspect(StoreAware.TYPE);
        return storeAware != null ? storeAware.getStoreType() : null;
    }

    /**
     * Determines the target model from the specified {@code context}.
     *
     * <p>
     * Please note that this method determines the model by invoking
     * {@link EditorialViewControlAgent#requestControl(Object)} with the selected model.
     *
     * @param context   The context to determine the target model of.
     * @param modelType The type to match the model against.
     * @param <T>       The type to match the model against.
     *
     * @return The model of the specified {@code modelType} or {@code null} if no
     *         suitable target model is known.
     */
    public static <T> T determineTargetModel(final ActionContext context, final Class<T> modelType) {
        // Only a single selected model is considered; with zero or several models the result is
        // null.
        final Object model = getModel(context, Object.class);
        if (model != null) {
            final EditorialViewControlAgent.UIControl control = context
                .requireSpecialist(EditorialViewControlAgent.TYPE)
                .requestControl(model);
            if (control != null) {
                // A single selection inside the model's control takes precedence over the model
                // itself.
                final T selection = Controls.getSingleSelection(control, modelType);
                if (selection != null) {
                    return selection;
                }
            }

            // Falls back to the model itself when its control is absent or holds no matching
            // single selection.
            if (modelType.isInstance(model)) {
                return modelType.cast(model);
            }
        }

        return null;
    }

    /**
     * Determines the target model from the selected tab of the specified {@code editorialTabsModel}.
     *
     * @param editorialTabsModel The model holding the tabs to determine the target model of.
     * @param filter             The filter used to extract the model from the tab.
     * @param <T>                The type to match the model against.
     *
     * @return The model or {@code null} if no suitable target model was found.
     */
    @SuppressWarnings("unchecked")
    public static <T> T determineTargetModel(
        final EditorialTabsHandler.EditorialTabsModel editorialTabsModel,
        final Filter.TypedFilter<T> filter) {
        if (editorialTabsModel != null) {
            final TabContext selectedTab = editorialTabsModel.getSelectedTab();
            if (selectedTab != null) {
                final TabConfiguration tabConfiguration = selectedTab.getConfig();

                // Use the selected objects of the contained control as model (if any)
                if (tabConfiguration instanceof ControlTabConfiguration) {
                    final ControlTabConfiguration controlTabConfiguration = (ControlTabConfiguration) tabConfiguration;
                    final EditorialViewControlAgent.UIControl control = controlTabConfiguration.getControl();
                    // The control's selection is preferred, but only when the filter accepts it;
                    // otherwise the tab's own model is filtered.
                    final T selection = Controls.getSingleSelection(control, filter.getType());
                    if (selection != null && filter.accept(selection)) {
                        return selection;
                    }
                }

                // The raw cast lets the tab model, of unknown type, be passed to the typed filter.
                return (T) ((Filter.TypedFilter) filter).filter(tabConfiguration.getModel());
            }
        }

        return null;
    }

    public static <T> T getSource(final ActionContext context, final Class<T> type) {
        final Object source = context.getSource();
        if (type.isInstance(source)) {
            return type.cast(source);
        }

        return null;
    }

    public static Action createEmptyAction(final ActionContext context) {
        return new EmptyAction(context);
    }

    /**
     * Cleans up the specified action list.
     *
     * <p>
     * Please note that separators are removed according to the following specification:
     *
     * <ol>
     * <li>Adjacent separators are combined to one distinct separator</li>
     * <li>Separators at the beginning and at the end are removed</li>
     * </ol>
     *
     * @param actions The list to clean up.
     *
     * @return The cleaned up action list. This list is not required to be identical
     *         to the specified list.
     */
    public static List<Item> cleanUp(final Collection<Item> actions) {
        // Works on a copy, so the caller's collection is never modified.
        final List<Item> result = new ArrayList<Item>(actions);

        Item previousItem = null;

        for (final Iterator<Item> iterator = result.iterator(); iterator.hasNext(); ) {
            final Item item = iterator.next();
            final boolean isSeparator = item instanceof Separator;

            // Drops a separator that is leading, that follows another separator, or that is the
            // last element.
            if (isSeparator && (previousItem == null || previousItem instanceof Separator || !iterator.hasNext())) {
                iterator.remove();
            } else {
                previousItem = item;
            }
        }

        // A trailing separator can remain when the items after it are removed; this removes it.
        // Example: [A, Sep, Sep] becomes [A, Sep] in the loop, then [A].
        if (!result.isEmpty()) {
            final int lastIndex = result.size() - 1;
            final Item item = result.get(lastIndex);
            if (item instanceof Separator) {
                result.remove(lastIndex);
            }
        }

        return result;
    }

    /**
     * Tracks the given action in {@code context} using a {@link Hit}.
     *
     * @param context context to track the access of the given {@code action}.
     * @param action  action to track.
     */
    public static void track(final ActionContext context, final Action action) {
        // Untracked actions return before the anonymous-class check, so they may be anonymous.
        if (action.getAspect(Untracked.TYPE) != null) {
            return;
        } else if (action.getClass().isAnonymousClass()) {
            throw new IllegalArgumentException("The given action parameter should be a non anonymous class");
        }

        final String name;
        // A synchronized wrapper is tracked under its delegate's class, so wrapped and unwrapped
        // use give the same name and UUID.
        if (action instanceof SynchronizedAction) {
            name = ((SynchronizedAction) action).getDelegate().getClass().getName();
        } else {
            name = action.getClass().getName();
        }

        // A name-based UUID is deterministic: the same class name always maps to the same UUID.
        // getBytes uses the platform default charset.
        final UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        final UIAgent uiAgent = context.requestSpecialist(UIAgent.TYPE);
        final Window parentWindow = uiAgent != null ? uiAgent.getApplicationWindow() : null;
        final Window activeWindow = GuiUtil.getActiveWindow(parentWindow);

        final Hit hit = new HitBuilders.EventBuilder()
            .setUUID(uuid)
            .setAction(name)
            .setLabel(action.getText())
            .setCategory(HitCategory.SA.name())
            .setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName())
            .build();
        hit.track(context);
    }

    /**
     * Returns whether the specified action group has any (visible) items.
     *
     * <p>
     *     An action group is considered to be empty if it either does not contain
     *     any items or if all items of it are not visible.
     * </p>
     *
     * @param actionGroup The group to check.
     *
     * @return {@code true} if the specified action group contains one or more visible items.
     *         If the action group is empty (see method description),
     *         {@code true} is returned iff the text of the group is set.
     */
    public static boolean hasVisibleItems(final ActionGroup actionGroup) {
        // An empty group still counts as visible when it has non-empty text.
        if (actionGroup.isEmpty()) {
            final String text = actionGroup.getText();
            return text != null && !text.isEmpty();
        } else {
            return hasVisibleEntries(actionGroup);
        }
    }

    /**
     * Only visible actions, or visible groups that themselves pass hasVisibleItems, count.
     * Separators and other items are ignored.
     */
    public static boolean hasVisibleEntries(final ActionGroup actionGroup) {
        for (final Item item : actionGroup.getItems()) {
            if (item instanceof PresentableItem && ((PresentableItem) item).isVisible()) {
                if (item instanceof ActionGroup) {
                    if (hasVisibleItems((ActionGroup) item)) {
                        return true;
                    }
                } else if (item instanceof Action) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A disabled placeholder whose localized text marks an empty popup. It is never updated and
     * cannot be performed.
     */
    private static class EmptyAction extends AbstractAction {
        EmptyAction(final ActionContext context) {
            super(context);
            setText(getLocalizationAgent().getMessage("fs-resource.fs.client.gui.workflow.PopupEmpty"));
            setEnabled(false);
        }

        @Override
        protected void updateImpl() {
            // Never update empty action!
        }

        @Override
        public void perform(final Event event) {
            throw new UnsupportedOperationException();
        }
    }
}
