package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.RefChooserDialog;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditorFactory;
import de.galbevo.or.Session;
import de.galbevo.or.impl.query.SelectSaxHandler;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.xml.sax.SAXException;

/**
 * Panel that contains all widgets to construct a query.
 */
public class QueryWizardPanel
	extends JPanel
	implements ActionListener, QueryView, Observer
{
	private static final ExtendedResourceBundle RESOURCE_BUNDLE =
		LookUp.getNotNull(ExtendedResourceBundle.class);
	private static final String RESET_TITLE =
		RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.reset_title");
	private static final String RESET_TEXT =
		RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.reset_text");

	private final Map<String, Object> _previousParamValues = new HashMap<String, Object>();
	private final QueryBuilder2 _facade;
	private final JRadioButton _andModeRB;
	private final JRadioButton _orModeRB;
	private final JButton _resetBtn;
	private final JButton _newColumnBtn;
	private final FilterTable _filterTable;
	private boolean _changed;

	/**
	 * Creates a new QueryWizard panel.
	 * @param session The session to be used.
	 */
	public QueryWizardPanel(final Session session)
	{
		this(session, false);
	}

	/**
	 * Creates a new QueryWizard panel and an empty query for the specified table that may be
	 * extended using the wizard.
	 * @param session The session to be used.
	 * @param table The entity type that should be used as start table.
	 */
	public QueryWizardPanel(final Session session,
	                        final EntityType table)
	{
		this(session, true);
		_facade.setEntityType(table);
	}

	/**
	 * Internal, shared constructor.
	 * @param session The session to be used.
	 * @param simpleMode True ==> simple version without result table selection.
	 */
	QueryWizardPanel(final Session session, final boolean simpleMode)
	{
		super(new BorderLayout());
		_facade = new QueryBuilder2(session);
		// The filter table is built on the same facade, so column edits and the wizard controls
		// act on one query.
		_filterTable = new FilterTable(new FilterTableModel(_facade), simpleMode);

		// north panel containing reset button etc.
		final JPanel north = new JPanel(new GridBagLayout());
		north.setOpaque(false);
		final GridBagConstraints prototype = new GridBagConstraints(0,
		                                                            0, 1, 1,
		                                                            0, 0,
		                                                            GridBagConstraints.WEST,
		                                                            GridBagConstraints.HORIZONTAL,
		                                                            new Insets(5, 5, 5, 5), 0, 0);
		final GBCFactory constraints = new GBCFactory(prototype);

		int row = 0;

		//combobox choosing start table
		if (!simpleMode)
		{
			north.add(new JLabel(RESOURCE_BUNDLE
					                     .getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.result_table")),
					  constraints.create(0, row, 0.0, 0.0));
		}

		final ResultTableChooser rtc = new ResultTableChooser(_facade);
		rtc.setOpaque(false);
		if (!simpleMode)
		{
			north.add(rtc, constraints.create(1, row, 1, 1, 1.0, 0.0));
		}

		//add table button
		_newColumnBtn = new FsButton(RESOURCE_BUNDLE
				                             .getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.add_column"));
		_newColumnBtn.setOpaque(false);
		_newColumnBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final Window window = GuiUtil.getWindow(QueryWizardPanel.this);
				final RefChooserDialog dlg = new RefChooserDialog(window);
				dlg.show(_facade.getEntityType());
				final String[] reference = dlg.getReference();
				// Only a dialog status of 1 with a non-empty reference path adds a column; a
				// cancelled or empty choice leaves the query unchanged.
				if ((dlg.getStatus() == RefChooserDialog.STATUS_OK) && (reference != null) &&
					(reference.length > 0))
				{
					_facade.addAttribute(reference);
				}
			}
		});
		if (!simpleMode)
		{
			north.add(_newColumnBtn, constraints.create(3, row));
		}
		else
		{
			// In simple mode row 0 stays empty, so the add-column button goes to row 1 beside the
			// AND/OR buttons.
			north.add(_newColumnBtn, constraints.create(3, 1));
		}

		//reset button
		_resetBtn = new FsButton(RESOURCE_BUNDLE
				                         .getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.reset"));
		_resetBtn.setOpaque(false);
		_resetBtn.addActionListener(this);
		if (!simpleMode)
		{
			north.add(_resetBtn, constraints.create(5, row));
		}

		row++;

		//radio buttons for AND/OR mode
		north.add(_andModeRB = new JRadioButton(RESOURCE_BUNDLE
				                                        .getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.andmode")),
		          constraints.create(0, row));

		north.add(_orModeRB = new JRadioButton(RESOURCE_BUNDLE
				                                       .getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.ormode")),
		          constraints.create(1, row, 1.0, 0.0));

		//radio buttons must be in a button group to force mutual exclusion
		final ButtonGroup group = new ButtonGroup();
		group.add(_andModeRB);
		group.add(_orModeRB);

		// Only the AND button is set from the facade; the button group leaves OR selected only
		// after a user click or an observer update.
		_andModeRB.setSelected(_facade.isAndMode());
		_andModeRB.setEnabled(_facade.isEnabled());

		_orModeRB.setEnabled(_facade.isEnabled());

		_andModeRB.addChangeListener(new ChangeListener()
		{
			public void stateChanged(final ChangeEvent ce)
			{
				// Writes to the facade only when button and facade disagree, so a selection made
				// by the observer below is not echoed back as a new change.
				if ((_andModeRB.isSelected() && !_facade.isAndMode()) ||
					(!_andModeRB.isSelected() && _facade.isAndMode()))
				{
					_facade.setAndMode(_andModeRB.isSelected());
				}
			}
		});

		_andModeRB.setOpaque(false);
		_orModeRB.setOpaque(false);

		_facade.addObserver(new Observer()
		{
			public void update(final Observable obs, final Object arg)
			{
				// Adding a column needs a start table, so the button stays disabled until an
				// entity type is set and the facade is enabled.
				_newColumnBtn.setEnabled((_facade.getEntityType() != null) &&
					                         _facade.isEnabled());

				// The cast assumes every notification from the facade carries a
				// QueryBuilder2.Change; any other argument fails here.
				final QueryBuilder2.Change change = (QueryBuilder2.Change) arg;
				switch (change.getType())
				{
					case QueryBuilder2.Change.EVERYTHING_CHANGED:
					case QueryBuilder2.Change.MODE_CHANGED:
						// EVERYTHING_CHANGED and MODE_CHANGED only resync the selection, and only when it
						// differs, which keeps the change listener above from firing again.
						if (_andModeRB.isSelected() != _facade.isAndMode())
						{
							_andModeRB.setSelected(_facade.isAndMode());
							_orModeRB.setSelected(!_facade.isAndMode());
						}
						break;
					// LOCK_STATE refreshes both enabled state and selection of the two mode buttons.
					case QueryBuilder2.Change.LOCK_STATE:
						_andModeRB.setEnabled(_facade.isEnabled());
						_andModeRB.setSelected(_facade.isAndMode());
						_orModeRB.setEnabled(_facade.isEnabled());
						_orModeRB.setSelected(!_facade.isAndMode());
						break;
					default:
						break;
				}
			}
		});

		add(north, BorderLayout.NORTH);

		final JScrollPane tableScroller = new JScrollPane(_filterTable);
		tableScroller.setOpaque(false);
		tableScroller.getViewport().setOpaque(false);
		add(tableScroller, BorderLayout.CENTER);
		// Set after all widgets are built so that setup notifications do not count as user
		// changes; this panel registers as observer only afterwards.
		_changed = false;
		_facade.addObserver(this);
	}

	/**
	 * Returns a reference to the panel itself
	 */
	public Component getComponent()
	{
		return this;
	}

	/**
	 * Enables or disables the component.
	 */
	public void setEnabled(final boolean enabled)
	{
		// The null checks allow calls while construction is still running, since JPanel may call
		// setEnabled before the fields are assigned.
		if (_resetBtn != null)
		{
			_resetBtn.setEnabled(enabled);
		}
		if (_filterTable != null)
		{
			_filterTable.setEnabled(enabled);
		}
		_newColumnBtn.setEnabled(enabled);
		_facade.setEnabled(enabled);
	}

	/**
	 * Returns the <code>QueryBuilder2</code> facade used internally.
	 * @return The <code>QueryBuilder2</code> facade.
	 */
	public QueryBuilder2 getQueryBuilder()
	{
		return _facade;
	}

	/**
	 * Returns the currently configured result table.
	 */
	public EntityType getResultTable()
	{
		return getQueryBuilder().getEntityType();
	}

	/**
	 * Updates a parameter value.
	 * @param parameter The identifier of the parameter.
	 * @param value The value to set for the parameter.
	 */
	public void updateParameter(final String parameter, final Object value)
	{
		// Null values are ignored, so a parameter once set keeps its last non-null value and
		// cannot be cleared through this method.
		if (value != null)
		{
			_previousParamValues.put(parameter, value);
		}
	}

	/**
	 * Configures the parameters of the given query based on the values previously
	 * set.
	 * @param q The query to configure.
	 */
	private void configure(final Select q)
	{
		if (q != null)
		{
			//first remember the values already set in the query
			for (final Parameter parameter : q.getParameters())
			{
				final Object value = q.getParameterValue(parameter.getIdentifier());

				if (value != null)
				{
					_previousParamValues.put(parameter.getIdentifier(), value);
				}
			}

			// The map is never cleared, so values survive rebuilds and tab switches even for
			// parameters the current UI no longer shows.
			final Set<Map.Entry<String, Object>> entries = _previousParamValues.entrySet();
			//set values prev. set (either in shown UI or in previous select statement)
			//remember in order to set all when switching tab again,
			//even ones not shown in last UI run
			for (final Map.Entry<String, Object> entry : entries)
			{
				try
				{
					// A parameter the query does not have, or a value of the wrong type, is logged
					// and skipped so the rest are still applied.
					q.setParameter(entry.getKey(), entry.getValue());
				}
				catch (final Exception e)
				{
					final Object value = entry.getValue();
					Logging.logError(e + " / " + entry.getKey() + " = " + value + " [" +
						                 (value == null ? "null" : String.valueOf(value.getClass())),
					                 QueryWizardPanel.class);
				}
			}
		}
	}

	/**
	 * Returns a select object.
	 * @return A select object.
	 */
	public Select getSelect()
	{
		if (_filterTable != null)
		{
			// Pending cell edits are committed first, otherwise the value being typed would be
			// missing from the built query.
			_filterTable.saveEditing();
		}
		_facade.buildQuery();
		final Select query = _facade.getQuery();
		configure(query);
		return query;
	}

	/**
	 * Returns the select statement as a String.
	 * @return select statement as a String.
	 */
	public String getSelectAsString()
	{
		final Select select = getSelect();
		if (select == null)
		{
			// A null query gives an empty string instead of XML.
			return "";
		}
		else
		{
			return select.getXML();
		}
	}

	/**
	 * Shows a dialog and resets the entire wizard if the user confirms.
	 * @throws QueryWizardException if a problem occurs.
	 */
	public void reset()
		throws QueryWizardException
	{
		try
		{
			final int choice = CMSDialog.showYesNoDialog(RESET_TITLE, RESET_TEXT);
			// Only the dialog result -2 triggers the reset; any other answer leaves the query
			// unchanged.
			if (choice == CMSDialog.YES)
			{
				_facade.reset();
			}
		}
		catch (final Throwable ex)
		{
			throw new QueryWizardException(
				RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.error_reset"),
				ex);
		}
	}

	//--Event handling-------------------------------------------------------------------------------------------------

	/**
	 * Handles the reset button.
	 * @param event The action event.
	 */
	public void actionPerformed(final ActionEvent event)
	{
		try
		{
			// Edits are committed before any button is handled so a reset does not lose a
			// half-typed value.
			if (_filterTable != null)
			{
				_filterTable.saveEditing();
			}
			final Object source = event.getSource();
			if (source == _resetBtn)
			{
				resetButtonPressed();
			}
		}
		catch (final Exception e)
		{
			Logging.logError(e.toString(), e, QueryWizardPanel.class);
			final String msg = e.getMessage();
			// Errors are reported in a dialog instead of being thrown out of the Swing event
			// handler.
			CMSDialog.showErrorDialog(this, (msg != null) ? msg : e.toString(), e);
		}
	}

	/**
	 * Called when reset button pressed.
	 * @throws QueryWizardException if resetting the wizard panel fails.
	 */
	public void resetButtonPressed()
		throws QueryWizardException
	{
		reset();
	}

	/**
	 * Setup UI according to passed query string. If <code>xml</code> is <code>null</code> or
	 * has zero length no query is set.
	 * @param xml An XML string representing the <code>Select</code> object to set for the panel.
	 * @throws QueryWizardException If <code>xml</code> does not contain a valid query,
	 * since it is not possible to set an invalid Select object.
	 */
	public void setSelect(final String xml)
		throws QueryWizardException
	{
		// Null or empty XML is a no-op and keeps the current query.
		if ((xml != null) && (xml.length() >= 1))
		{
			try
			{
				final Select q = SelectSaxHandler.xml2Query(xml);
				setSelect(q);
			}
			catch (final SAXException saxe)
			{
				Logging.logError("XML:" + xml, QueryWizardPanel.class);
				// The wrapped cause is preferred so the dialog shows the underlying parse error
				// instead of the SAX wrapper.
				if (saxe.getException() != null)
				{
					throw new QueryWizardException(
						RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.error_load"),
						saxe.getException());
				}
				else
				{
					throw new QueryWizardException(
						RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.error_load"),
						saxe);
				}
			}
			catch (final RuntimeException e)
			{
				// Runtime exceptions pass through unchanged instead of being wrapped as a load
				// error.
				throw e;
			}
			catch (final Exception e)
			{
				throw new QueryWizardException(
					RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.error_load"),
					e);
			}
		}
	}

	/**
	 * Setup UI according to passed query.
	 * @see #setSelect(String)
	 * @param query The new <code>Select</code> object to set for the panel.
	 * @throws QueryWizardException If the query cannot be loaded.
	 */
	public void setSelect(final Select query)
		throws QueryWizardException
	{
		if (query == null)
		{
			return;
		}
		try
		{
			_facade.buildFromQuery(query);
			// Parameter values are applied after the facade is rebuilt, so the loaded query's
			// values are merged into the remembered ones.
			configure(query);
		}
		catch (final QueryWizardException ex)
		{
			throw ex;
		}
		catch (final RuntimeException ex)
		{
			throw ex;
		}
		catch (final Throwable ex)
		{
			throw new QueryWizardException(
				RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.error_load"),
				ex);
		}
	}

	/**
	 * Performs no check.
	 */
	public void checkSelect()
		throws Exception
	{
	}

	/**
	 * Marks the panel as changed whenever the query builder notifies its observers.
	 * Implements <code>Observer</code>.
	 * @param o The <code>Observable</code> object.
	 * @param arg An argument passed to the <code>notifyObservers</code> method.
	 */
	public void update(final Observable o, final Object arg)
	{
		_changed = true;
	}

	/**
	 * Returns whether the select statement has changed by the user or not.
	 */
	public boolean hasChanged()
	{
		// Changed when either the facade reports a change or any facade notification arrived after
		// construction.
		return _facade.hasChanged() || _changed;
	}

	/**
	 * Resets the select statement change flag.
	 * This flag is set to <code>true</code> whenever a user modified the select.
	 */
	public void resetChangeFlag()
	{
		_facade.clearChanged();
		_changed = false;
	}

	/**
	 * Adds an observer to observe the query builder facade.
	 * @param o The observer to add
	 */
	public void addObserver(final Observer o)
	{
		_facade.addObserver(o);
	}

	/**
	 * Creates a parameter editor suitable for the given type.
	 * @param clazz The type to edit.
	 * @return An appropriate parameter editor.
	 */
	public static AbstractEditor createEditor(final Class<?> clazz)
	{
		return new ParameterEditorFactory().create(clazz);
	}
}
