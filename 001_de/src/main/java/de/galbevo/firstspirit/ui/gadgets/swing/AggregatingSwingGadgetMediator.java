/*
 * Builds one form-level mediator for a GOM element that also acts as an editor provider. It
 * creates a Swing gadget for that element, falling back to a message or error gadget. It lazily
 * creates one child mediator per element the provider yields, and passes validate, invalidate,
 * load, store, setEditable, handle and display-language changes on to those children.
 * Notifications and navigation calls (modification, validation, property changes, front, scroll,
 * location, before-showing) go to the steward from the context, with the container aspect adding
 * its own part when present. Mediators of this class can be linked as siblings, mutually and
 * recursively over matching children. Gadget settings are copied between siblings through the
 * SettingsUpdatable aspect. A sibling adopted before getComponent has built the component is
 * parked and applied after the first resize.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfoProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNameable;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.FormProperty;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.GadgetProvider;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;
import de.galbevo.firstspirit.ui.gadgets.properties.PropertyChange;
import de.galbevo.firstspirit.ui.gadgets.properties.ValuePropertyChange;
import de.galbevo.firstspirit.ui.gadgets.swing.error.ErrorSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.error.MessageSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * An aggregating {@link SwingGadgetMediator}.
 *
 * @param <G> the type of the {@link GomElement} this implementation specifies
 */
public class AggregatingSwingGadgetMediator<G extends GomElement>
    implements SwingGadgetMediator<G>, SwingGadgetSteward, GadgetProvider<SwingGadget> {

    /**
     * The root component of this mediator.
     */
    private final SwingGadget _gadget;
    /**
     * The context of this mediator.
     */
    private final SwingGadgetMediatorContext<G, ?> _context;
    /**
     * The same object as the context's GOM element, seen as an editor provider; iterating it
     * yields the child elements for which getMediators creates child mediators.
     */
    private final GomEditorProvider _provider;
    /**
     * Built from the form name, the fixed tag "_FORM_" and the persistency language; handle()
     * passes it to each request before the children are asked.
     */
    private final GadgetIdentifier _formIdentifier;
    /**
     * The unique identifier of this form.
     */
    private final String _uid;
    /**
     * The container of this mediator.
     */
    private final SwingGadgetAggregate _container;
    /**
     * Aspects served by this mediator itself, consulted by getAspect before the gadget's;
     * DisplaySettingsAware always maps to this, and PropertyProcessing is added only for named
     * forms.
     */
    private final AspectMap _aspects = new AspectMap();

    /**
     * Child mediators keyed by GOM element; null until the first getMediators call, which fills a
     * local map and then publishes it in one write.
     */
    private volatile ConcurrentGomElementToSwingGadgetMediatorMap _mediators;
    /**
     * Created on first use by getSiblings; updateSiblingsSettings reads the field directly, so it
     * pushes nothing while no sibling queue exists.
     */
    private ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>> _siblings;
    /**
     * Holds at most one sibling whose settings wait for the component; a later adoptSettings call
     * replaces an earlier parked sibling, and the first resize takes and clears it.
     */
    private final AtomicReference<AggregatingSwingGadgetMediator<G>> _pendingSynchronizationSibling;

    /**
     * Entries are copied into every sibling that addSibling links for the first time.
     */
    private final Map<SynchronizationRequest.Type, SynchronizationRequest> _syncRequests = new HashMap<SynchronizationRequest.Type, SynchronizationRequest>();
    /**
     * True from the moment getComponent builds the component until the first resize has been
     * handled; while true, settings changes are not pushed to siblings.
     */
    private final AtomicBoolean _isInitializing = new AtomicBoolean( false );

    // the Swing component of this mediator
    private JComponent _component;
    /**
     * "#form." plus the GOM name for named elements, otherwise the random signature built in the
     * constructor.
     */
    private String _formName;
    private SwingGadgetContextImpl<G> _gadgetContext;
    /**
     * Holds only identifiers whose last reported state was not OK; handleStateChange derives the
     * form's mark from the states left here.
     */
    private Map<GadgetIdentifier, ValueState> _validationMap = new HashMap<GadgetIdentifier, ValueState>();

    /**
     * The order matters: the gadget context must exist before a gadget can be created from it, and
     * the gadget must exist before its container aspect can be looked up.
     */
    AggregatingSwingGadgetMediator(SwingGadgetMediatorContext<G, ?> context, GomEditorProvider provider) {
        _aspects.put(DisplaySettingsAware.TYPE, this);

        _context = context;
        _provider = provider;

        // Serves as the fallback for both the form name and the uid, so an unnamed form without a
        // steward uid gets the same random value for both.
        final String signature = UUID.randomUUID().toString();
        GomElement gom = _context.getGom();
        // Only a GOM element with a non-null name counts as a form; for example, the name
        // "address" gives the form name "#form.address" and installs the property processor.
        if (gom instanceof GomNameable)
        {
            String name = ((GomNameable) gom).name();
            if (name != null)
            {
                // Form
                _formName = "#form." + name;
                _aspects.put(PropertyProcessing.TYPE, new PropertyProcessor());
            }
        }
        if (_formName == null)
        {
            _formName = signature;
        }
        // For the named example the identifier is built on "#form.address" with the tag "_FORM_",
        // scoped to the persistency language.
        _formIdentifier = GadgetIdentifier.on(_formName, "_FORM_").forLanguage(_context.getPersistencyLanguage());
        _pendingSynchronizationSibling = new AtomicReference<AggregatingSwingGadgetMediator<G>>();

        NotificationHostAdapter host = new NotificationHostAdapter();
        _gadgetContext = _context.toGadgetContext(_context.getSpecialistsBroker(), host);

        // The comparison gadget is built outside the try block, so a failure while building it is
        // not turned into an error gadget.
        if (context.isInComparisonMode())
        {
            _gadget = new ComparisonAggregatingSwingGadget(_gadgetContext, _context.getComparisonInformation());
        }
        else
        {
            // try to create a gadget, but otherwise create an error component
            SwingGadget gadget;
            try
            {
                // When the view mode is not supported, a message gadget naming the editor tag is
                // shown instead of a real editor.
                if (SwingGadgets.isViewModeSupported(_gadgetContext))
                {
                    gadget = SwingGadgets.create(_gadgetContext);
                }
                else
                {
                    String tag = _gadgetContext.getGom().getGomElementTag();
                    gadget = new MessageSwingGadget(_gadgetContext, "The editor type '" + tag + "' is not supported in this view mode");
                }
            }
            catch (RuntimeException e)
            {
                // Any RuntimeException from the mode check or from creation becomes an error
                // gadget, so the constructor still finishes with a gadget.
                gadget = new ErrorSwingGadget(context.getSpecialistsBroker(), _provider.getGomElementTag(), e, false);
            }

            _gadget = gadget;
        }

        final String uid = context.getSteward().getFormUid();
        // The steward's form uid wins; only a null uid falls back to the random signature.
        _uid = uid == null ? signature : uid;
        // The container aspect may be null for non-aggregating gadgets, which is why the
        // navigation methods check it; the container gets this mediator as the GadgetProvider
        // whose getGadget looks up child mediators by element.
        _container = _gadget.getAspect(SwingGadgetAggregate.TYPE);
        if (_container != null) {
            _container.setComponentProvider(this);
        }
    }

    /**
     * Creates an aggregating {@link SwingGadgetMediator} with the supplied parameters.
     *
     * @param context the context of this mediator
     * @return a new mediator or {@code null} if the gom element is no {@link GomEditorProvider}
     */
    public static <G extends GomElement> SwingGadgetMediator<G> create(SwingGadgetMediatorContext<G, ?> context) {
        // Elements that are not editor providers yield null instead of a mediator, so callers must
        // handle a null result.
        final GomElement gom = context.getGom();
        if (gom instanceof GomEditorProvider) {
            return new AggregatingSwingGadgetMediator<G>(context, (GomEditorProvider) gom);
        }
        return null;
    }

    protected final GomEditorProvider getGom() {
        return _provider;
    }

    /**
     * Updates the settings of all registered siblings.
     */
    private void updateSiblingsSettings() {
        // The sibling queue is read once into a local, and nothing is pushed while the component
        // is still initializing.
        if (!_isInitializing.get()) {
            ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>> siblings = _siblings;
            if (siblings != null) {

                for (AggregatingSwingGadgetMediator<G> sibling : siblings) {
                    final SettingsUpdatable siblingsSettingsUpdatable = sibling.getAspect(SettingsUpdatable.TYPE);
                    if (siblingsSettingsUpdatable != null) {
                        // Each sibling's SettingsUpdatable, found through the sibling's getAspect,
                        // adopts settings from this mediator's gadget.
                        siblingsSettingsUpdatable.adoptSettings(_gadget);
                    }
                }
            }
        }
    }

    @Override
    public Set<ValidationResult> validate() {
        // Collects the children's results into one set, so equal results collapse; with no
        // children the set is empty.
        final Set<ValidationResult> results = new HashSet<ValidationResult>();
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            results.addAll(mediator.validate());
        }
        return results;
    }

    @Override
    public void invalidate() {
        // Each child is invalidated; this mediator keeps no state of its own to reset.
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            mediator.invalidate();
        }
    }

    /**
     * Loading is passed through to every child, in the map's iteration order.
     */
    public void load(FormData data) {
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            mediator.load(data);
        }
    }

    /**
     * Storing is passed through to every child, in the map's iteration order.
     */
    public void store(FormData data) {
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            mediator.store(data);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // Editability is set only on the children, never on this mediator's own gadget.
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            mediator.setEditable(editable);
        }
    }

    /**
     * The request is offered to the form identifier first, then to every child. The last response
     * whose identifier equals the request's wins, so a matching child overrides a matching form
     * response. When none matches, notResponsible() is returned.
     */
    @Override
    public <R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) throws SwingGadgetFailure {
        R relevantResponse = null;
        R response;

        // first before children
        response = request.handle(_formIdentifier, this);
        if (response.getIdentifier().equals(request.getIdentifier())) {
            relevantResponse = response;
        }

        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            response = mediator.handle(request);
            if (response.getIdentifier().equals(request.getIdentifier())) {
                relevantResponse = response;
            }
        }

        return relevantResponse != null ? relevantResponse : request.notResponsible();
    }

    /**
     * The container is moved only once the component exists; the steward is asked in every case to
     * bring this mediator forward.
     */
    public void setToFront(SwingGadget gadget) {
        if (_container != null && _component != null) {
            _container.setToFront(gadget);
        }
        _context.getSteward().setToFront(this);
    }

    /**
     * The container scrolls only once the component exists; the steward always receives the gadget
     * itself, not this mediator.
     */
    public void scrollToView(SwingGadget gadget) {
        if (_container != null && _component != null) {
            _container.scrollToView(gadget);
        }
        _context.getSteward().scrollToView(gadget);
    }

    @Override
    public Point getLocation(SwingGadget gadget) {
        // The steward's location of this mediator is shifted by the gadget's offset inside the
        // container; for example (100, 40) plus (10, 5) gives (110, 45). The steward's Point is
        // changed in place.
        final Point point = _context.getSteward().getLocation(this);
        if (_container != null && _component != null) {
            final Point containerLocation = _container.getLocation(gadget);
            point.x += containerLocation.x;
            point.y += containerLocation.y;
        }
        return point;
    }

    /**
     * Unlike the other navigation methods, this one does not wait for the component to exist.
     */
    public void setVisible(SwingGadget gadget, boolean visible) {
        if (_container != null) {
            _container.setVisible(gadget, visible);
        }
    }

    @Override
    public void addSibling(SwingGadgetMediator<G> sibling, SiblingType siblingType) {
        // Only mediators of this class are accepted, because linking reads the sibling's private
        // fields and child map.
        if (!(sibling instanceof AggregatingSwingGadgetMediator)) {
            throw new IllegalArgumentException("Wrong type of sibling: '" + Objects.getClassname(sibling) + "'! Expected '" + AggregatingSwingGadgetMediator.class.getName() + "'.");
        }

        final AggregatingSwingGadgetMediator<G> aggregatingSwingGadgetMediator = (AggregatingSwingGadgetMediator<G>) sibling;
        final ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>> siblings = getSiblings();

        // The guards against self and duplicates end the mutual recursion. A.addSibling(B) adds B,
        // links the children and calls B.addSibling(A); B adds A and calls A.addSibling(B) back,
        // which stops because B is already listed.
        if (aggregatingSwingGadgetMediator != this && !siblings.contains(aggregatingSwingGadgetMediator)) {
            // avoid infinite recursion
            siblings.add(aggregatingSwingGadgetMediator);
            // Sync requests flow from this mediator into the new sibling; the reverse call then
            // copies the sibling's requests into this one.
            aggregatingSwingGadgetMediator._syncRequests.putAll(_syncRequests);

            // Each child is linked to the sibling's child for the same GOM element; a child
            // without a counterpart in the sibling is skipped.
            getMediators().forEach(new ConcurrentGomElementToSwingGadgetMediatorMap.Block() {
                @Override
                public <G extends GomElement> boolean invoke(G gom, SwingGadgetMediator<G> mediator) {
                    SwingGadgetMediator<G> siblingChildMediator = aggregatingSwingGadgetMediator.getMediators().get(gom);
                    if (siblingChildMediator != null) {
                        mediator.addSibling(siblingChildMediator, siblingType);
                    }
                    return true;
                }
            });
            sibling.addSibling(this, siblingType);
        }
    }

    @Override
    public void removeSibling(SwingGadgetMediator<G> sibling) {
        if (!(sibling instanceof AggregatingSwingGadgetMediator)) {
            throw new IllegalArgumentException("Wrong type of sibling: '" + Objects.getClassname(sibling) + "'! Expected '" + AggregatingSwingGadgetMediator.class.getName() + "'.");
        }

        final AggregatingSwingGadgetMediator<G> aggregatingSwingGadgetMediator = (AggregatingSwingGadgetMediator<G>) sibling;
        final ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>> siblings = getSiblings();

        // Mirrors addSibling: removal happens only while the sibling is listed, so the call back
        // from the sibling stops the recursion.
        if (aggregatingSwingGadgetMediator != this && siblings.contains(aggregatingSwingGadgetMediator)) {
            // avoid infinite recursion
            siblings.remove(aggregatingSwingGadgetMediator);

            // Each child is unlinked from the sibling's child for the same GOM element, where one
            // exists.
            getMediators().forEach(new ConcurrentGomElementToSwingGadgetMediatorMap.Block() {
                @Override
                public <G extends GomElement> boolean invoke(G gom, SwingGadgetMediator<G> mediator) {
                    SwingGadgetMediator<G> siblingChildMediator = aggregatingSwingGadgetMediator.getMediators().get(gom);
                    if (siblingChildMediator != null) {
                        mediator.removeSibling(siblingChildMediator);
                    }
                    return true;
                }
            });
            sibling.removeSibling(this);
        }
    }

    @Override
    public void adoptFromLanguage(Language language) {
        // Nothing happens when no sibling has the given persistency language.
        final AggregatingSwingGadgetMediator<G> sibling = getSibling(language);
        if (sibling != null) {
            adoptSettings(sibling);
        }
    }

    /**
     * Adopts settings from a sibling.
     */
    private void adoptSettings(AggregatingSwingGadgetMediator<G> sibling) {
        // Gadgets without a SettingsUpdatable aspect take no settings from siblings.
        final SettingsUpdatable settingsUpdatable = _gadget.getAspect(SettingsUpdatable.TYPE);
        if (settingsUpdatable == null) {
            // does not have to be a SettingsUpdatable gadget
            return;
        }

        // Before getComponent has run there is no component to update, so the sibling is parked
        // for the resize listener.
        if (_component == null) {
            // component has not been initialized yet -> synchronize upon first resize
            _pendingSynchronizationSibling.set(sibling);
        } else {
            // Once the component exists, settings are copied from the sibling's gadget right away.
            if (sibling._gadget != null) {
                settingsUpdatable.adoptSettings(sibling._gadget);
            }
        }
    }

    /**
     * Tries to get the sibling with the supplied language.
     *
     * @param language the language
     * @return the sibling or {@code null} if no such sibling has been found
     */
    private AggregatingSwingGadgetMediator<G> getSibling(Language language) {
        // Returns the first sibling whose persistency language equals the argument; calling
        // getSiblings here creates the queue if needed.
        for (AggregatingSwingGadgetMediator<G> sibling : getSiblings()) {
            final Language persistencyLanguage = sibling._context.getPersistencyLanguage();
            if (persistencyLanguage.equals(language)) {
                return sibling;
            }
        }
        return null;
    }

    /**
     * Gets or creates the set of siblings of this element.
     *
     * @return the set of siblings
     */
    private ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>> getSiblings() {
        // Creates the queue on first use, so callers receive an empty queue rather than null.
        if (_siblings == null) {
            _siblings = new ConcurrentLinkedQueue<AggregatingSwingGadgetMediator<G>>();
        }
        return _siblings;
    }

    @Override
    public void onModification(GadgetIdentifier identifier, boolean modified) {
        _context.getSteward().onModification(identifier, modified);
    }

    @Override
    public void onValidation(GadgetIdentifier identifier, ValueState validationState) {
        _context.getSteward().onValidation(identifier, validationState);
    }

    @Override
    public void onPropertyChange(GadgetIdentifier identifier, PropertyChange change) {
        // Every change goes to the steward first; only VALID value changes also update this form's
        // validation marks.
        _context.getSteward().onPropertyChange(identifier, change);

        if (change instanceof ValuePropertyChange) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValuePropertyChange typedChange = ((ValuePropertyChange) change);

            switch (typedChange.property) {
                case VALID:
                    handleStateChange(identifier, (ValueState) typedChange.value);
                    break;
                default:
                    // ignore
                    break;
            }
        }
    }

    private void handleStateChange(GadgetIdentifier identifier,
                                   ValueState state) {
        // The aggregate state is computed before the map is changed, so the marks are touched only
        // when it really changes.
        ValueState oldState = ValueState.getMostImportant(_validationMap.values());

        // For example, with A=ERROR and B=WARN in the map, an OK report from A removes A, and the
        // new aggregate is computed from B's WARN alone.
        if (state != ValueState.OK) {
            _validationMap.put(identifier, state);
        } else {
            _validationMap.remove(identifier);
        }

        ValueState newState = ValueState.getMostImportant(_validationMap.values());

        // ERROR sets the invalid-value mark and WARN sets the warning mark; each other state
        // clears both.
        if (oldState != newState) {
            // only set the icon if necessary
            final Markable markable = getAspect(Markable.TYPE);
            if (markable != null) {
                markable.setMark(Mark.INVALID_VALUE,
                        newState == ValueState.ERROR);
                markable.setMark(Mark.INVALID_VALUE_WARNING,
                        newState == ValueState.WARN);
            }
        }
    }

    public void onBeforeShowing(IDProvider element, String uid)
            throws IllegalStateException {
        // Passed straight to the steward, including any IllegalStateException it throws.
        _context.getSteward().onBeforeShowing(element, uid);
    }

    public Language getDisplayLanguage() {
        return _context.getSteward().getDisplayLanguage();
    }

    public String getFormUid() {
        // Either the steward's uid or the random signature, fixed at construction.
        return _uid;
    }

    /**
     * The first call builds the component, registers a resize listener, installs a settings host
     * and sets the initializing flag; later calls return the same component.
     */
    public JComponent getComponent() {
        if (_component == null) {
            // initialize component
            _isInitializing.set(true);
            _component = _gadget.getComponent();
            // there may be pending synchronization requests for this component
            _component.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    final ComponentAdapter me = this;
                    // Runs later on the event dispatch thread. It takes and clears the parked
                    // sibling atomically and removes the listener so only the first resize acts.
                    // The finally block clears the initializing flag even if adopting the settings
                    // throws.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final AggregatingSwingGadgetMediator<G> synchronizationSibling = _pendingSynchronizationSibling.getAndSet(null);
                                if (synchronizationSibling != null) {
                                    adoptSettings(synchronizationSibling);
                                }
                                _component.removeComponentListener(me);
                            } finally {
                                _isInitializing.set(false);
                            }
                        }
                    });
                }
            });

            final SettingsUpdatable settingsUpdatable = _gadget.getAspect(SettingsUpdatable.TYPE);
            if (settingsUpdatable != null) {
                // Whenever the gadget reports changed settings, they are pushed to every sibling,
                // except while the component is still initializing.
                settingsUpdatable.setSettingsUpdateHost(new SettingsUpdateHost() {
                    @Override
                    public void updateSettings() {
                        updateSiblingsSettings();
                    }
                });
            }
        }
        return _component;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAspect(AspectType<T> aspect) {
        // Local aspects take priority over the gadget's; for example, DisplaySettingsAware
        // resolves to this mediator, not to the gadget.
        T localAspect = _aspects.get(aspect);
        if (localAspect != null) {
            return localAspect;
        }
        return _gadget.getAspect(aspect);
    }

    @Override
    public SwingGadget getGadget(GomElement gom) {
        // Looks up the child mediator created for the given element; calling this also triggers
        // creation of the child mediators if they do not exist yet.
        return getMediators().get(gom);
    }

    /**
     * Synchronized so that only one map is built; each child gets a context derived for this
     * mediator as parent and for its own element, and the factory's result is stored as returned.
     */
    private synchronized ConcurrentGomElementToSwingGadgetMediatorMap getMediators() {
        if (_mediators == null) {
            final ConcurrentGomElementToSwingGadgetMediatorMap mediators = new ConcurrentGomElementToSwingGadgetMediatorMap();
            for (GomElement gom : _provider) {
                mediators.put(gom, SwingGadgetMediatorFactory.create(_context.deriveFor(this, gom)));
            }
            _mediators = mediators;
        }
        return _mediators;
    }

    @Override
    public void onDisplayLanguageChange() {
        // Children are notified synchronously, and this gadget is notified later on the event
        // dispatch thread.
        for (SwingGadgetMediator<? extends GomElement> mediator : getMediators().values()) {
            mediator.onDisplayLanguageChange();
        }

        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The gadget's aspect is asked directly, because getAspect would return this
                // mediator from _aspects and call this method again.
                final DisplaySettingsAware displaySettingsAware = _gadget.getAspect(DisplaySettingsAware.TYPE);
                if (displaySettingsAware != null) {
                    displaySettingsAware.onDisplayLanguageChange();
                }
            }
        });
    }

    /**
     * Installed only for named forms. FOCUS, VISIBLE and LABEL are answered here, every other name
     * goes to the gadget's PropertyProcessing, and without that aspect NoSuchPropertyException is
     * thrown.
     */
    private class PropertyProcessor implements PropertyProcessing {

        @Override
        public Object getProperty(String name)
            throws NoSuchPropertyException {

            FormProperty property = FormProperty.from(name);
            if (property != null)
            {
                switch (property)
                {
                    case FOCUS:
                        return false;
                    case VISIBLE:
                        // Reports false until getComponent has built the component.
                        return _component != null && _component.isVisible();
                    case LABEL:
                        GomElement gom = _gadgetContext.getGom();
                        if (gom instanceof GomLangInfoProvider)
                        {
                            // The label is looked up by the display language's abbreviation;
                            // elements without label info yield null.
                            return ((GomLangInfoProvider) gom).label(_gadgetContext.getDisplayLanguage().getAbbreviation());
                        }
                        return null;
                    default:
                        break; // handle dynamic properties
                }
            }

            // delegate to the gadget
            PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);
            if (propertyProcessing != null)
            {
                return propertyProcessing.getProperty(name);
            }
            throw new NoSuchPropertyException();
        }

        @Override
        public boolean setProperty(String name, final Object value)
            throws NoSuchPropertyException, InvalidValueException {

            FormProperty property = FormProperty.from(name);
            if (property != null)
            {
                switch (property)
                {
                    case FOCUS:
                        return false; // not supported
                    case VISIBLE:
                        // The value is checked before anything is scheduled, so a non-Boolean
                        // throws InvalidValueException at once; the steward changes visibility
                        // later on the event dispatch thread, so true is returned before the
                        // change takes effect.
                        final Boolean setVisible = castTo(Boolean.class, value);
                        EventDispatchThreadHelper.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                _context.getSteward().setVisible(AggregatingSwingGadgetMediator.this, setVisible);
                            }
                        });
                        return true;
                    case LABEL:
                        return false; // not supported
                    default:
                        break; // handle dynamic properties
                }
            }

            PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);
            if (propertyProcessing != null)
            {
                return propertyProcessing.setProperty(name, value);
            }
            throw new NoSuchPropertyException();
        }

        /**
         * A null value fails the isInstance check and therefore throws InvalidValueException.
         */
        private <T> T castTo(Class<T> type, Object value)
            throws InvalidValueException {

            if (type.isInstance(value))
            {
                return type.cast(value);
            }
            throw new InvalidValueException();
        }
    }
}
