package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.module.UnsupportedGadgetTypeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for Swing gadgets.
 */
public class SwingGadgets {

	private static final Map<SwingFormViewMode, List<String>> SupportedGadgetTypes =
		new EnumMap<SwingFormViewMode, List<String>>(SwingFormViewMode.class);
	
	static {
		SupportedGadgetTypes.put(SwingFormViewMode.DEFAULT, Collections.<String>emptyList());
		SupportedGadgetTypes.put(SwingFormViewMode.TOOLBAR, Arrays.asList(
				"CMS_LABEL",
				"CMS_MODULE",
				"CMS_INPUT_CHECKBOX",
				"CMS_INPUT_COMBOBOX",
				"CMS_INPUT_DATE",
				"CMS_INPUT_RADIOBUTTON",
				"CMS_INPUT_TEXT",
				"CMS_INPUT_TOGGLE",
				"FS_BUTTON"
        ));
	}
	
	/**
	 * Private constructor.
	 */
	private SwingGadgets() {
		// Utility class; instantiation is rejected even by reflection.
		throw new UnsupportedOperationException("No SwingGadgets for you!");
	}

	/**
	 * Checks whether the gadget of the given context is supported in the context's view mode.
	 * 
	 * @param context the context to check
	 * @return <code>true</code> if the view mode supports all gadgets or the gadget's tag, <code>false</code> otherwise
	 */
	public static <G extends GomElement> boolean isViewModeSupported(final SwingGadgetContext<G> context) {
		final String tag = context.getGom().getGomElementTag();
		// A view mode without an entry, or with an empty list such as DEFAULT, accepts every
		// gadget tag.
		final List<String> supportedGadgetTypes = SupportedGadgetTypes.get(context.getViewMode());
		return supportedGadgetTypes == null || supportedGadgetTypes.isEmpty() || supportedGadgetTypes.contains(tag);
	}

	/**
	 * Convenience static factory method for obtaining a new {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget} instance.
	 *
	 * @param context the context for which a {@link SwingGadget} should be created
	 * 
	 * @return a {@link SwingGadget} for the given <code>context</code> if one is available
	 *
	 * @throws UnsupportedGadgetTypeException if no {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget} can be created for the given context
	 */
	@SuppressWarnings("unchecked")
	public static <G extends GomElement> SwingGadget create(final SwingGadgetContext<G> context) throws UnsupportedGadgetTypeException {
      // Obtain a factory matching the context (UI technology neutral)
		final GadgetComponentService componentService = context.getBroker().requireSpecialist(ServicesBroker.TYPE).
	        getService(GadgetComponentService.class);
      // The component is looked up by the GOM element tag; the factory cast assumes the component
      // provides a SwingGadgetFactory.
      final GadgetComponent gadgetComponent = componentService.getComponent(context.getGom().getGomElementTag());
      // Obtain a SwingGadgetFactory from the entitled GadgetComponent
      final SwingGadgetFactory<G> swingGadgetFactory = gadgetComponent.getGadgetFactory(SwingGadgetFactory.class);
      // Create the entitled gadget
      return swingGadgetFactory.create(context);
  }
}
