package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.agency.ControlUpdating;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.View;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

/**
 * The {@link ErrorControl} displays an exception as its only {@link View}, using the icon and display name
 * of the delegating {@link ControlFactory}.
 * <p>
 * This convenience control should be used in case a problem occurs when a
 * new {@link Control} should be created.
 */
public class ErrorControl implements Control {
	private final Object _model;
	private final ControlFactory<Object> _delegatingFactory;
	private final ControlContext _context;
	private final ErrorView _errorView;

	/**
	 * The context doubles as the broker for the error view, which resolves localization and builds
	 * its panel from it.
	 */
	public ErrorControl(Object model, ControlFactory<Object> delegatingFactory, ControlContext context, Exception e) {
		_model = model;
		_delegatingFactory = delegatingFactory;
		_context = context;
		_errorView = new ErrorView(context, e);
	}

	@Override
	public Icon getIcon() {
		// The factory's own icon for the model gets an error overlay, so the failed control still
		// looks like the one that was meant.
		return IconLibrary.getCachedOverlay(_delegatingFactory.getIcon(_model), IconLibrary.diffOverlayError);
	}

	@Override
	public String getDisplayName() {
		return _delegatingFactory.getDisplayName(_model, _context);
	}

	@Override
	public Collection<? extends View> getViews() {
		// A fresh single-element set on each call, always holding the same view instance.
		return Collections.singleton(_errorView);
	}

	@Override
	public <T> T getAspect(AspectType<T> aspect) {
		// Only the updating aspect is answered, and always as updating; every other aspect yields
		// null.
		if (ControlUpdating.TYPE.equals(aspect)) {
			return aspect.cast(ControlUpdating.ALWAYS_UPDATING);
		}
		return null;
	}
}
