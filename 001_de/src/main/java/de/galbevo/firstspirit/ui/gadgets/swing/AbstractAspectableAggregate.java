/*
 * Base for a Swing gadget that aggregates child gadgets and exposes capabilities through a map of
 * aspects keyed by AspectType. Subclasses register aspects with addAspect and walk the child GOM
 * elements with forEach, which needs the gadget provider handed in through setComponentProvider
 * beforehand. The GOM provider, display language and broker are read from the context on each call
 * rather than stored here.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.GadgetProvider;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;

public abstract class AbstractAspectableAggregate<P extends GomEditorProvider> implements SwingGadget,
		SwingGadgetAggregate {

	private final SwingGadgetContext<P> _context;
	private final AspectMap _aspects;
	private GadgetProvider<SwingGadget> _gadgetProvider;

	protected AbstractAspectableAggregate(SwingGadgetContext<P> context) {
		_context = context;
		_aspects = new AspectMap();

		// The aggregate registers itself under both aspect types before any subclass constructor
		// runs.
		addAspect(SwingGadgetAggregate.TYPE, this);
		addAspect(DisplaySettingsAware.TYPE, this);
	}

	protected final P getGomProvider() {
		return _context.getGom();
	}

	protected final Language getDisplayLanguage() {
		return _context.getDisplayLanguage();
	}

	public SpecialistsBroker getBroker() {
		return _context.getBroker();
	}

	protected final <A> void addAspect(AspectType<A> type, A aspect) {
		_aspects.put(type, aspect);
	}

	protected void forEach(BinaryFunction<Boolean, GomElement, SwingGadget> function) {
		for (GomElement gom : _context.getGom()) {
			SwingGadget gadget = _gadgetProvider.getGadget(gom);

			// Iteration stops only when the function returns Boolean.FALSE; TRUE or null continue.
			// Example: with three elements and FALSE returned for the second, the third is never
			// visited.
			if (Boolean.FALSE.equals(function.invoke(gom, gadget))) {
				break;
			}
		}
	}

	@Override
	public final <A> A getAspect(AspectType<A> type) {
		return _aspects.get(type);
	}

	@Override
	public void setComponentProvider(GadgetProvider<SwingGadget> provider) {
		_gadgetProvider = provider;
	}

}
