/*
 * Shows database layers as a combo box grouped under header entries for embedded, standard and DBA
 * layers, plus a prompt and blank spacer entries that cannot be chosen. The constructor sorts the
 * layers and builds the display strings, and initModel or the input component's init puts them
 * into the model. The overridden getSelectedItem and the action listener share the last accepted
 * value: when a header or spacer is picked, that value is reported, or the selection is moved back
 * to it. The renderer draws headers plainly and indents layer names.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.util.AbstractComparator;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.common.gui.PropertyDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * ComboBox for the selection of database layers.
 *
 */
public class LayerComboBox extends JComboBox
{
	/**
	 * Editor type identifier for the selection of layers.
	 */
	public static final String EDITOR_TYPE = "layer-choice";

	/**
	 * Indentation added by the renderer to real layer names, so they appear nested under their
	 * group header.
	 */
	private static final String LAYER_PREFIX = "    ";

	/**
	 * The three group headers have ':' appended so that they can be matched exactly by equals in
	 * accept and in the renderer.
	 */
	private final String _standardLayer;
	private final String _dbaLayer;
	private final String _createNewSharedLayer;
	private final String _embeddedLayer;
	private final String _selectLayer;


	/**
	 * Entries computed from the last layer list; the model shows them only after initModel is
	 * called.
	 */
	private List<String> _displayedLayers;
	/**
	 * Last value that passed accept; it is the fallback whenever a header or spacer is selected.
	 */
	private Object _lastSelectedValue;

	/**
	 * Creates an empty instance of type LayerComboBox.
	 */
	public LayerComboBox()
	{
		// Starts with no entries and keeps the default border, unlike the public list constructor.
		this(Collections.<Layer>emptyList(), false);
	}

	/**
	 * Creates an instance of type LayerComboBox. The display names
	 * of the layers will be set as options.
	 *
	 * @param layers A list of database layers.
	 */
	public LayerComboBox(final List<Layer> layers)
	{
		this(layers, true);
	}

	/**
	 * Creates an instance of type LayerComboBox. The display names
	 * of the layers will be set as options.
	 *
	 * @param layers A list of database layers.
	 * @param removeBorder True, if the border should be removed.
	 */
	private LayerComboBox(final List<Layer> layers, final boolean removeBorder)
	{
		final ResourceBundle messagesBundle = LookUp.getNotNull(ResourceBundle.class);
		_selectLayer = messagesBundle.getString("fs-resource.fs.client.gui.SelectLayer");
		_createNewSharedLayer = messagesBundle.getString("fs-resource.fs.client.gui.CreateEmbeddedDBALayer");
		_embeddedLayer = messagesBundle.getString("fs-resource.fs.client.gui.EmbeddedLayer") + ':';
		_standardLayer = messagesBundle.getString("fs-resource.fs.client.gui.StandardLayer") + ':';
		_dbaLayer = messagesBundle.getString("fs-resource.fs.client.gui.DBALayer") + ':';
		// Only computes the entries; no model is set here, so the box stays empty until initModel
		// runs.
		_displayedLayers = toDisplayedLayerNames(layers);
		addActionListener(new MyActionListener());
		this.setRenderer(new MyListCellRenderer());
		this.setMaximumRowCount(23);

		if (removeBorder)
		{
			setBorder(null);
		}
	}


	public void initModel()
	{
		setModel(new DefaultComboBoxModel(_displayedLayers.toArray()));
	}

	private void initModel(final List<Layer> layers)
	{
		_displayedLayers = toDisplayedLayerNames(layers);
		setModel(new DefaultComboBoxModel(_displayedLayers.toArray()));
	}


	/**
	 * Returns the real selection only if accept passes, so callers never receive a header, spacer
	 * or the prompt.
	 */
	public Object getSelectedItem()
	{
		final Object value = super.getSelectedItem();
		if (accept(value))
		{
			return value;
		}
		else
		{
			return _lastSelectedValue;
		}
	}


	public String getCreateNewLayer()
	{
		return _createNewSharedLayer;
	}


	/**
	 * Sorts the layers and builds the displayed entries, grouped under their headers.
	 */
	private List<String> toDisplayedLayerNames(final List<Layer> layers)
	{
		// Collections.sort orders the caller's list in place, so the list passed in is reordered.
		Collections.sort(layers, AbstractComparator.<Layer>asc());
		// The extra capacity covers the three group headers; spacer entries beyond that just let
		// the list grow.
		final List<String> names = new ArrayList<String>(layers.size() + 3);
		boolean dbaLayersListed = false;
		boolean embeddedLayersListed = false;
		int group = -1;
		for (Layer layer : layers)
		{
			// A null entry stands for the embedded group: its header and the create-new entry are
			// added once, however many nulls there are.
			if (layer == null)
			{
				if (!names.contains(_createNewSharedLayer))
				{
					names.add(_embeddedLayer);
					names.add(_createNewSharedLayer);
					embeddedLayersListed = true;
				}
				group = 0;
				continue;
			}
			boolean isDbaLayer = layer.isDbaLayer();
			// A header is written each time the group switches. For a sorted list [null, A
			// (standard), B (DBA)] the result is [Embedded:, create-new, Standard:, A, " ", DBA:,
			// B].
			if (group != 1 && !isDbaLayer)
			{
				group = 1;
				if (dbaLayersListed)
				{
					// A blank spacer separates this group only when DBA layers were listed before
					// it.
					names.add(" ");
				}
				names.add(_standardLayer);
			}
			else if (group != 2 && isDbaLayer)
			{
				group = 2;
				if (embeddedLayersListed)
				{
					names.add(" ");
				}
				dbaLayersListed = true;
				names.add(_dbaLayer);
			}

			names.add(layer.getName());
		}
		return names;
	}


	/**
	 * Rejects the empty string, the blank spacer, the three group headers and the prompt; any
	 * other value, null included, is accepted.
	 */
	private boolean accept(final Object value)
	{
		return !"".equals(value) && !" ".equals(value) &&
			!_standardLayer.equals(value) && !_dbaLayer.equals(value) &&
			!_embeddedLayer.equals(value) && !_selectLayer.equals(value);
	}


	private class MyActionListener implements ActionListener
	{
		public void actionPerformed(final ActionEvent actionEvent)
		{
			// Stores a newly selected, accepted value as the fallback; a rejected value sets the
			// selection back to the stored one.
			final String value = (String) getSelectedItem();
			if (_lastSelectedValue != value)
			{
				if (accept(value))
				{
					_lastSelectedValue = value;
				}
				else
				{
					setSelectedItem(_lastSelectedValue);
				}
			}
		}
	}

	private class MyListCellRenderer extends JLabel implements ListCellRenderer
	{
		private static final long serialVersionUID = 0L;

		public MyListCellRenderer()
		{
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Entries that accept would reject never get selection colours, so they cannot look
			// selectable.
			String str = (value == null) ? "" : value.toString();
			if ("".equals(str) || " ".equals(str) || _standardLayer.equals(str) || _dbaLayer.equals(str) || _embeddedLayer.equals(str) || _selectLayer.equals(str))
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
				setFont(list.getFont());
				setText(str);
			}
			else
			{
				// All other entries are indented and use the list's selection colours when
				// selected.
				str = LAYER_PREFIX + str;
				if (isSelected)
				{
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
				else
				{
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}

				setFont(list.getFont());
				setText(str);
				value = getSelectedItem();
			}

			return this;
		}
	}

	/**
	 * Input component of a property dialog that uses a {@link LayerComboBox} for the selection of layers.
	 */
	public static class LayerInputComponent extends PropertyDialog.DropDownInputComponent
	{
		/**
		 * Only a List value replaces the entries; any other initial value leaves the model
		 * unchanged.
		 */
		public void init(final Object initValue)
		{
			if (initValue instanceof List)
			{
				//noinspection unchecked
				((LayerComboBox)getComponent()).initModel((List)initValue);
			}
		}

		protected JComboBox createComponent()
		{
			return new LayerComboBox();
		}
	}

}
