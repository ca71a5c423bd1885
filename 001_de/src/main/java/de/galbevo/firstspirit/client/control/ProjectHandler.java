/*
 * Keeps the currently selected project in one shared Model and updates it on select, close and
 * change-project events. getHandle writes Model.currentProject and marks the handler changed, so
 * the dispatcher can pass the model to receivers registered through enrolForDispatch. A project
 * change is never applied here: the grant requires an exit-and-reopen event, and the handle
 * ignores the change and issues that event instead.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

import java.util.Arrays;
import java.util.Collection;

/**
 * A simple action-handler maintaining the state of the
 * current selected project of {@link #PROJECT_MODEL_TYPE} (the model is of type {@link Model}).
 */
public class ProjectHandler implements ModelOwner, ActionHandler, ActionGrantor {

	/** project-model type */
	public static final ModelType PROJECT_MODEL_TYPE =
		new ModelType("Project");

	/**
	 * One model object lives as long as the handler; getHandle mutates its currentProject in
	 * place, so receivers always get this same instance.
	 */
	private final Model _model = new Model();


	@Override
	public ModelType getModelType() {
		return PROJECT_MODEL_TYPE;
	}


	@Override
	public Object getModel() {
		return _model;
	}

	/**
	 * @param dispatcher the model-change dispatcher
	 * @param receiver the receiver to enroll (the model is of type {@link Model})
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Model> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				// Identity comparison works because PROJECT_MODEL_TYPE is a single static
				// instance; events for any other model type are dropped.
				if(event.getType() == PROJECT_MODEL_TYPE) {
					final Model model = (Model) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};
		dispatcher.register(PROJECT_MODEL_TYPE, unit);
	}

	/**
	 * The model of this handler.
	 */
	public final static class Model {
		
		/**
		 * Null means no project is selected; a close event, or a select event with null data, sets
		 * it back to null.
		 */
		private Project currentProject;

		/**
		 * @return the current selected project
		 */
		public Project getCurrentProject() {
			return currentProject;
		}

	}

	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Arrays.asList(ProjectEvents.CHANGE_PROJECT);
	}


	@Override
	public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == ProjectEvents.CHANGE_PROJECT) {
			// Granting a change-project event requires the exit-and-reopen event, so switching
			// projects goes through a full reopen.
			return Grant.require(ApplicationEvents.exitAndReopen());
		}
		return Grant.grant();
	}


	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(ProjectEvents.SELECT_PROJECT,
		                                       ProjectEvents.CLOSE_PROJECT,
		                                       ProjectEvents.CHANGE_PROJECT);
	}


	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == ProjectEvents.SELECT_PROJECT) {
			final Object data = event.getData();
			// Null data is accepted and clears the selection; data of any other type leaves the
			// model unchanged and marks nothing.
			if(data instanceof Project || data == null) {
				_model.currentProject = (Project) data;
				process.markChanged(this);
			}
		} else if (event.getType() == ProjectEvents.CLOSE_PROJECT) {
			// clear the cache of the connection belonging to the closed project
			final Project oldProject = _model.currentProject;
			// With no open project, cache clearing is skipped, but the model is still cleared and
			// marked changed.
			if (oldProject != null) {
				((ConnectionImpl) ((ProjectImpl) oldProject).getConnection()).clearCache();
			}
			_model.currentProject = null;
			process.markChanged(this);
		} else if (event.getType() == ProjectEvents.CHANGE_PROJECT) {
			// The change is ignored here and exit-and-reopen follows, leaving the model untouched.
			return Handle.handle(HandleResult.IGNORE, ApplicationEvents.exitAndReopen());
		}
		// Returned for select and close events and for any other event type.
		return Handle.done();
	}

}
