/*
 * Builds an admin panel that lists presentation channels from the template manager in a
 * four-column table and lets the user add a channel or edit the selected one through a property
 * dialog. initPanel loads the channel list into _channels, which the table model reads directly,
 * so each change to that list or its entries is followed by fireTableDataChanged. Both buttons go
 * through editChannel, which opens the dialog from getEditDialog and copies its values into the
 * channel only when the dialog is confirmed. The caller then stores the channel through the
 * template manager. Content processors are read once in the constructor and serve both the dialog
 * drop-down and the red marking of unmatched processor names.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.generate.ContentProcessor;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PresentationChannelPanel extends PanelProvider
		{
	private final JDialog                               _owner;
	private final GuiHost                               _guiHost;
	private final ManagerProvider                       _provider;
	/**
	 * Fetched once at construction and shared by the drop-down in getEditDialog and the red-name
	 * check in the String renderer.
	 */
	private final Collection<ComponentDescriptor>       _contentProcessors;

	private JButton  properties;
	/**
	 * Row i of the table is _channels.get(i). The list is replaced in initPanel and appended to by
	 * the add button.
	 */
	private List<PresentationChannelImpl> _channels         = new ArrayList<PresentationChannelImpl>();

	/**
	 * Passed to Logging as the source class, not used as a logger instance.
	 */
	private static final Class<PresentationChannelPanel> LOGGER = PresentationChannelPanel.class;
	private JTable _table;
	private AbstractTableModel _tableModel;

	// --------------------------------------------------------------------------
	// Konstruktoren
	// --------------------------------------------------------------------------

	public PresentationChannelPanel( JDialog ownerDialog, ManagerProvider provider, GuiHost guiHost )
			{
		_provider = provider;
		_owner    = ownerDialog;
		_guiHost  = guiHost;

		// Requires a working module manager when the panel is created; the returned collection is
		// kept as is.
		_contentProcessors = _provider.getManager(ModuleManager.class).getComponents(ContentProcessor.class);
			}

	@Override
	protected void initPanel()
	{
		_component = new JPanel();
		_component.setOpaque(false);

		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		_component.setLayout(new BorderLayout());

		final JPanel panel = new JPanel(gbl);
		panel.setOpaque(false);

		try
		{
			// If reading fails, the method returns before the table and buttons are built, so the
			// panel shows nothing.
			_channels = getTemplateManager().getPresentationChannels();
		}
		catch (Exception ex)
		{
			Logging.logError("Error reading channels!", ex, LOGGER);
			return;
		}
		_tableModel = new ChannelTableModel();
		// A double click reuses the properties button, so the same rules apply: nothing happens
		// for a system channel or an empty selection because the button is then disabled. The
		// super call runs first so the click has already selected its row when doClick reads the
		// selection.
		_table = new JTable(_tableModel){
			@Override
			public void processMouseEvent(MouseEvent me)
			{
				super.processMouseEvent(me);
				if(me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED && properties.isEnabled())
				{
					properties.doClick();
				}
			}
		};
		_table.setOpaque(false);
		// Enables the properties button only for a selected channel that is not a system channel.
		// The row index maps straight into _channels because no row sorter is set on the table.
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                                                            {
                                                                @Override
                                                                public void valueChanged(ListSelectionEvent e)
                                                                {
                                                                    int sel = _table.getSelectedRow();
                                                                    if(sel >= 0)
                                                                    {
                                                                        PresentationChannelImpl channel = _channels.get(sel);
                                                                        if(channel.getMode() == PresentationChannelImpl.SYSTEM_CHANNEL)
                                                                        {
                                                                            properties.setEnabled(false);
                                                                        }
                                                                        else
                                                                        {
                                                                            properties.setEnabled(true);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        properties.setEnabled(false);
                                                                    }
                                                                }
                                                            });
		// Single selection guarantees that getSelectedRow names the one channel the properties
		// action edits.
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setDefaultRenderer(Boolean.class,Renderer.getDefaultRenderer(Boolean.class));
		_table.setDefaultRenderer(String.class,new Renderer.DefaultRenderer(){
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 3 holds the content processor name. It is drawn in red when it matches
				// neither the component class nor the name of any descriptor in
				// _contentProcessors. A null value stays black.
				if(column == 3 && value != null && getContentProcessorForName((String)value) == null)
				{
					component.setForeground(Color.RED);
				}
				else{
					// Needed because the renderer component is reused across cells, so a red
					// foreground would otherwise carry over to later cells.
					component.setForeground(Color.BLACK);
				}
				return component;
			}
		});
		final JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.setOpaque(false);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		// Weight 100 here against 1 for the button row gives the table almost all extra space.
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(scrollPane, gbc);
		panel.add(scrollPane);


		final JPanel channelButtons = new JPanel();
		channelButtons.setOpaque(false);
		final JButton add = new FsButton(_guiHost.getResourceBundle().getString ("de.galbevo.firstspirit.admin_PresentationChannelAddButton"));
		add.setOpaque(false);
		add.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The -1 id is used for a channel that has not been stored yet. After adding, the
				// channel is read back by name, so the list holds the instance the template
				// manager returns rather than the local one.
				PresentationChannelImpl channel = new PresentationChannelImpl(-1l, 1);
				if(editChannel(channel))
				{
					getTemplateManager().addPresentationChannel(channel);
					channel = getTemplateManager().getPresentationChannel(channel.getName());
					_channels.add(channel);
					_tableModel.fireTableDataChanged();
				}
			}
		});
		channelButtons.add(add);
		properties = new FsButton(_guiHost.getResourceBundle().getString ("de.galbevo.firstspirit.admin_PresentationChannelPropertiesButton"));
		properties.setEnabled(false);
		properties.setOpaque(false);
		properties.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// Edits the list's own instance in place. Because editChannel writes only on
				// confirm, a cancel leaves the row unchanged and nothing is stored.
				PresentationChannelImpl channel = _channels.get(_table.getSelectedRow());
				if (editChannel(channel)) {
					getTemplateManager().setPresentationChannel(channel);
					_tableModel.fireTableDataChanged();
				}
			}
		});
		channelButtons.add(properties);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(channelButtons, gbc);
		panel.add(channelButtons);

		_component.add(panel, BorderLayout.CENTER);
	}


	/**
	 * Returns true only when the dialog is confirmed, after writing name, extension and content
	 * processor into the given channel. On cancel the channel is untouched. The processor is
	 * stored by descriptor name, and the empty first drop-down entry sets it to null.
	 */
	private boolean editChannel( PresentationChannelImpl channel )
	{
		PropertyDialog dialog = getEditDialog(channel);
		if(dialog.getResult())
		{
			channel.setName((String) dialog.getValue("name"));
			channel.setExtension((String) dialog.getValue("extension"));
			final PublicClassDescriptor contentProcessor = (PublicClassDescriptor) dialog.getValue("contentProcessor");
			if(contentProcessor != null)
			{
				channel.setContentProcessor(contentProcessor.getName());
			} else {
				channel.setContentProcessor(null);
			}
			return true;
		}
		return false;
	}

	//---UTILMETHODEN-------------------------------------------------------------------------------------------------

	private PropertyDialog getEditDialog( PresentationChannelImpl channel2Edit )
	{
		// --- Namen sammeln, die für den Kanal nicht vergeben werden dürfen ------------------------------
		final Vector<String> forbiddenNames = new Vector<String>();
		// When editing, every name except the edited channel's own is forbidden, so the channel can
		// keep its own name. For the add button the new channel is not in the list, so every
		// existing name is forbidden.
		for( PresentationChannelImpl channel : _channels )
		{
			if( channel != channel2Edit )
			{
				forbiddenNames.add(channel.getName());
			}
		}

		final PropertyDialog dialog = new PropertyDialog(_owner,
				_guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditChannelTitle"), true);
		final PropertyDialog.InputComponent nameEditor = dialog.addEditor("name",
				_guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditChannelNameLbl"), PropertyDialog.TEXT);
		// Combined with the next line, a name must be non-empty and differ from every other
		// channel's name. The extension may be left empty.
		nameEditor.setProperty("forbidden_words", forbiddenNames);
		nameEditor.setProperty("empty", "false");
		final PropertyDialog.InputComponent extensionEditor = dialog.addEditor("extension",
				_guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditChannelExtLbl"), PropertyDialog.TEXT);
		extensionEditor.setProperty("empty", "true");
		
		final PropertyDialog.InputComponent contentProcessorEditor = dialog.addEditor("contentProcessor", _guiHost.getResourceBundle().
				getString("fs-resource.fs.admin.gui.PresentationChannelPanel_ContentProcessor"), PropertyDialog.DROP_DOWN);
		// Copied so sorting does not reorder the shared field. Descriptors named "B" and "A" end
		// up as null, "A", "B" once the empty entry is inserted below.
		List<ComponentDescriptor> contentProcessors = new ArrayList<ComponentDescriptor>(_contentProcessors);
		Collections.sort(contentProcessors,new Comparator<ComponentDescriptor>(){
			@Override
			public int compare(ComponentDescriptor o1, ComponentDescriptor o2)
			{
				return o1.getName().compareTo(o2.getName());
			}
		});
		// The null first entry stands for "no processor", which editChannel turns into a null
		// processor name.
		contentProcessors.add(0, null);
		contentProcessorEditor.init(contentProcessors);
		
		// Preselects the channel's current values. A stored processor name that matches no
		// descriptor leaves the drop-down at its initial entry.
		if(channel2Edit != null)
		{
			String name = channel2Edit.getContentProcessor();
			if(name != null)
			{
				final ComponentDescriptor descriptor = getContentProcessorForName(name);
				if(descriptor != null)
				{
					contentProcessorEditor.setValue(descriptor);
				}
			}
			nameEditor.setValue(channel2Edit.getName());
			extensionEditor.setValue(channel2Edit.getExtension());
		}
		return dialog;
	}

	/**
	 * Matches by component class or by name, so a stored value equal to either is found. Returns
	 * the first match in collection order, or null if none matches. Null entries are skipped.
	 */
	private ComponentDescriptor getContentProcessorForName( String name )
	{
		for( ComponentDescriptor contentProcessor : _contentProcessors )
		{
			if(contentProcessor != null)
			{
				if(name.equals(contentProcessor.getComponentClass()) || name.equals(contentProcessor.getName()))
				{
					return contentProcessor;
				}
			}
		}
		return null;
	}

	private TemplateManager getTemplateManager()
	{
		// Looked up by string key each time it is needed instead of being cached like the content
		// processors.
		return (TemplateManager)_provider.getManager("TemplateManager");
	}
    //****************************************************
    // --- GuiModel -------------------------------------
    //****************************************************

	private class ChannelTableModel extends AbstractTableModel
	{
		// --------------------------------------------------------------------------
		// AbstractTableModel
		// --------------------------------------------------------------------------
		@Override
		public int getColumnCount()
		{
			// Must agree with the cases handled in getColumnName and getValueAt.
			return 4;
		}

		@Override
		public int getRowCount()
		{
			return _channels.size();
		}

		@Override
		public String getColumnName(int col) 
		{
        	switch (col) 
        	{
        		case (0): return _guiHost.getResourceBundle().getString("global_Name");
        		case (1): return _guiHost.getResourceBundle().getString("fs.admin.gui.PresentationChannelPanel_SystemChannel");
         		case (2): return _guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditChannelExtLbl");
         		case (3): return _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.PresentationChannelPanel_ContentProcessor");
         		default:  return "???";
        	}
		}

	    @Override
	    public Class<?> getColumnClass( int col )
        {
	        	// Column 1 gets the Boolean renderer set in initPanel. All other columns go
	        	// through the String renderer with the red processor check.
	        	if (col == 1 ) 
	        	{
	        		return Boolean.class;
	        	}
	            return String.class;
	    }
		
		@Override
		public Object getValueAt(int row, int col)
		{
			// Reads the live list, so in-place edits show once fireTableDataChanged is called.
			final PresentationChannelImpl channel = _channels.get(row);
        	switch (col) 
        	{
        		case (0): return channel.getName();
        		case (1): return channel.isSystemChannel();
         		case (2): return channel.getExtension();
         		case (3): return channel.getContentProcessor();
         		default:  return "???";
        	}
		}
		
	}
}
