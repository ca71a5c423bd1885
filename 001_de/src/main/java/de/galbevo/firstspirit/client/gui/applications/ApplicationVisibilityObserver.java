/*
 * Keeps one visible flag as the applicationVisibility model and updates it through the action
 * processor. visibilityChanged wraps the flag in a private event and submits it only while the
 * observer is registered, because registered sets the processor reference and unregistered clears
 * it; calls made at other times are dropped. getHandle then writes the flag and marks the model
 * changed, and enrolForDispatch lets receivers get the Model when it changes.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public class ApplicationVisibilityObserver implements ModelOwner, ActionHandler, RegistrationListener {

	public interface Model {

		ModelType TYPE = new ModelType("applicationVisibility");

		/**
		 * Indicates whether FirstSpirit Client is currently visible to the user.
		 *
		 * @return {@code true} if application is visible, otherwise {@code false}
		 */
		boolean isVisible();
	}

	/**
	 * Private, so within this class only VisibilityActionEvent instances carry this type.
	 */
	private static final ActionEventType APPLICATION_VISIBILITY = new ActionEventType("applicationVisibility");

	private static class VisibilityActionEvent implements ActionEvent {

		Boolean _visibility;

		VisibilityActionEvent(final boolean visible) {
			_visibility = visible;
		}

		@Override
		public Boolean getData() {
			return _visibility;
		}

		@Override
		public ActionEventType getType() {
			return APPLICATION_VISIBILITY;
		}

	}

	private final ModelImpl _model = new ModelImpl();

	@Nullable
	private ActionProcessor _actionProcessor;

	public void visibilityChanged(final boolean visible) {
		if (_actionProcessor != null) {
			_actionProcessor.process(new VisibilityActionEvent(visible));
		}
	}

	@Override
	public Model getModel() {
		return _model;
	}

	@Override
	public ModelType getModelType() {
		return Model.TYPE;
	}

	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher,
										final ModelChangeReceiver<Model> receiver) {

		ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(ActionProcess process, ModelChangeEvent event) {
				if (event.getType() == Model.TYPE) {
					final Model model = (Model) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};

		dispatcher.register(Model.TYPE, unit);
	}

	private static class ModelImpl implements Model {
		/**
		 * Starts false, so a first visibilityChanged(false) neither changes the flag nor marks the
		 * model.
		 */
		protected boolean visible;

		@Override
		public boolean isVisible() {
			return visible;
		}
	}

	@Override
	public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
		if (event instanceof VisibilityActionEvent) {
			Boolean visibility = (Boolean) event.getData();
			// Compares after unboxing and writes only a real change. For example, starting false,
			// two events carrying true give one write and one markChanged, not two.
			if (visibility != null && _model.visible != visibility) {
				_model.visible = visibility;
				process.markChanged(this);
			}
		}
		return Handle.done();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Collections.singletonList(APPLICATION_VISIBILITY);
	}

	@Override
	public void registered(ActionProcessor processor) {
		_actionProcessor = processor;
	}

	@Override
	public void unregistered(ActionProcessor processor) {
		_actionProcessor = null;
	}
}
