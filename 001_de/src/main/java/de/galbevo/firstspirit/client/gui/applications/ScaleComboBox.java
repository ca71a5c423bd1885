/*
 * Zoom level combo box that applies the chosen factor to a browser viewport and keeps it in step
 * with a user setting stored under jc.browserScaleFactor. Choosing an item scales the viewport
 * and, if the current project allows zoom changes, writes the factor back to that setting, while a
 * settings listener parses changes to the key and selects the matching level. The current project
 * arrives through project model change events after the box registers with the action processor;
 * tearDown undoes both registrations.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.UserSettingsProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;

import org.jdesktop.swingx.combobox.EnumComboBoxModel;

public class ScaleComboBox extends JComboBox implements ModelChangeListener
{

	private final ModelChangeDispatcher _modelChangeDispatcher;
	private final UserSettingsProvider _userSettingsProvider;
	/**
	 * Null until the first project model change; while null, the adjustable check is skipped and
	 * the box stays enabled.
	 */
	private Project _project;
	/**
	 * Last level parsed from the user setting, null until that setting first changes; it is
	 * reselected when a project that allows zooming becomes current.
	 */
	private BrowserTabConfiguration.ZoomLevel _userSetting;
	private UserSettingsProvider.UserSettingsChangeListener _changeListener;

	public ScaleComboBox(final Browser browser, UserSettingsProvider userSettingsProvider)
	{
		super(new EnumComboBoxModel<>(BrowserTabConfiguration.ZoomLevel.class));
		_userSettingsProvider = userSettingsProvider;
		// Set before the action listener is added, so this initial selection neither scales the
		// viewport nor writes the setting.
		setSelectedItem(ClientUtil.getDefaultViewConfiguration().getZoomLevel());
		_modelChangeDispatcher = new ModelChangeDispatcher();

		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				BrowserTabConfiguration.ZoomLevel item = getSelectedItem();
				// The setting is written only for a known project that allows zooming, but the
				// viewport is scaled in every case.
				if (_project != null && ClientUtil.isZoomLevelAdjustable(_project))
				{
					_userSettingsProvider.changeUserSetting("jc.browserScaleFactor", String.valueOf(item.getFactor()));
				}
				browser.getViewport().setScaleFactor(item.getFactor());
			}
		});

		_changeListener = new UserSettingsProvider.UserSettingsChangeListener()
		{

			@Override
			public String getUserSettingsKey()
			{
				return "jc.browserScaleFactor";
			}

			@Override
			public void userSettingChanged(final String userSettingKey, final String value)
			{
				// Other keys and null values are ignored, and unparsable text is only logged.
				// Example: the value 1.5 is parsed to 1.5f, mapped by zoomLevelFor and selected.
				if (userSettingKey.equals(getUserSettingsKey()) && value != null)
				{
					try
					{
						final float scale = Float.parseFloat(value);
						_userSetting = BrowserTabConfiguration.ZoomLevel.zoomLevelFor(scale);
						setSelectedItem(_userSetting);
					}
					catch (NumberFormatException e)
					{
						Logging.logWarning("could not parse scale factor '" + value + '\'', ScaleComboBox.class);
					}
				}
			}
		};

		_userSettingsProvider.addChangeListener(_changeListener);

		final ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
		// Registers as a model change listener so project changes reach onModelChange and then the
		// dispatcher.
		actionProcessor.register(this);
	}

	public void tearDown()
	{
		_userSettingsProvider.removeChangeListener(_changeListener);
		final ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
		actionProcessor.unregister(this);
	}

	@Override
	public BrowserTabConfiguration.ZoomLevel getSelectedItem()
	{
		return (BrowserTabConfiguration.ZoomLevel)(super.getSelectedItem());
	}

	@Override
	public boolean isEnabled()
	{
		// A known project that disallows zoom changes disables the box regardless of the inherited
		// state.
		if (_project != null && !ClientUtil.isZoomLevelAdjustable(_project))
			return false;
		return super.isEnabled();
	}

	@Override
	public Collection<ModelType> getModelTypes()
	{
		// Enrols the receiver that tracks the current project and reports the dispatcher's model
		// types as the ones this listener wants.
		ProjectHandler.enrolForDispatch(_modelChangeDispatcher,
			new ModelChangeReceiver<ProjectHandler.Model>()
			{
				@Override
				public void onModelChange(final ActionProcess actionProcess, final ProjectHandler.Model model)
				{
					// A null model clears the project, so the adjustable checks are skipped again.
					_project = model != null ? model.getCurrentProject() : null;
					handleModelChange();
				}
			});
		return _modelChangeDispatcher.getModelTypes();
	}

	@Override
	public void onModelChange(ActionProcess actionProcess, ModelChangeEvent modelChangeEvent)
	{
		_modelChangeDispatcher.onModelChange(actionProcess, modelChangeEvent);
	}

	private void handleModelChange()
	{
		// With no project nothing changes; a project allowing zoom with a known user setting gets
		// that level at once, otherwise the project's default level is selected later on the event
		// dispatch thread.
		if (_project != null)
		{
			if (ClientUtil.isZoomLevelAdjustable(_project) && _userSetting != null)
			{
				setSelectedItem(_userSetting);
			}
			else
			{
				EventDispatchThreadHelper.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setSelectedItem(ClientUtil.getDefaultZoomLevel(_project));
					}
				});
			}
		}
	}
}
