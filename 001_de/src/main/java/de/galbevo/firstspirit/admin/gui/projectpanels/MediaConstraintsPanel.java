/*
 * Builds a Swing admin panel for a project's media limits: maximum file and image sizes in KB, a
 * list of permitted file extensions, and a strict MIME check checkbox. initPanel lays out
 * sub-panels with TableLayout and registers each size or type control in a set, so that one
 * checkbox can enable or disable that whole group. It then loads the values from the project's
 * media constraints. The panel object itself handles button actions, list selection, checkbox item
 * changes and list focus. The add and remove actions read the list stored in _selectedList. Input
 * fields refuse bad keystrokes and flash a red background through a SwingWorker.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.PlainDocument;

public class MediaConstraintsPanel
		extends PanelProvider
		implements ActionListener, ListSelectionListener,
		ItemListener, FocusListener {
	/**
	 * Passed to Logging as the source class for debug and error messages.
	 */
	private final static Class<?> LOGGER = MediaConstraintsPanel.class;
	private final GuiHost _host;
	private final Project _project;

	private JPanel _jPanel;
	private JCheckBox _restrictAllowedMediaSizeChkb;
	private JCheckBox _restrictAllowedMediaExtChkb;
	private JCheckBox _strictMimeCheckChkb;
	private FsTextField _fileSizeField;
	private FsTextField _imageSizeField;
	private JList _selectedList;
	private JList _allowedMediaExtensionsList;
	private JFormattedTextField _fileExtTextField;
	private FsButton _deleteBtn;

	/**
	 * Working copy of the permitted extensions; the JList only shows a sorted snapshot rebuilt by
	 * updateListData after each change, and a Set keeps a re-added extension from appearing twice.
	 */
	private Set<String> _allowedMediaExtensionsListData = new HashSet<String>();

	/**
	 * Controls enabled or disabled together by toggleSizeLimitPanelEnable and
	 * toggleTypeLimitPanelEnable when the matching checkbox changes.
	 */
	private final Set<Component> _sizeLimitPanelComponents;
	private final Set<Component> _typeLimitPanelComponents;
	private final Set<Component> _allowedFileTypesControlPanelComponents;
	/**
	 * Static, so it is shared by every instance and holds the background of the file-size field
	 * built most recently; workers and LongDocument restore it after an error flash.
	 */
	private static Color s_defaultInputFieldColor;
	private static final Color DEFAULT_ERROR_COLOR = new Color( 255, 209, 209 );

	/**
	 * Action commands for the add and remove buttons; MEDIA_EXTENSION_LIST is also set as the
	 * extension list's component name and compared in actionPerformed.
	 */
	private static final String SAVE_CMD = "SAVE";
	private static final String DELETE_CMD = "DELETE";
	private static final String MEDIA_EXTENSION_LIST = "MEDIA_EXTENSION_LIST";


	/**
	 * Only stores references and empty groups; no component exists until initPanel runs, so the
	 * getters and listeners need initPanel first.
	 */
	public MediaConstraintsPanel( GuiHost host, Project project ) {
		_host = host;
		_project = project;
		_allowedFileTypesControlPanelComponents = new HashSet<Component>();
		_sizeLimitPanelComponents = new HashSet<Component>();
		_typeLimitPanelComponents = new HashSet<Component>();
	}

	/**
	 * Order matters: the size and extension sub-panels create the fields, list and delete button
	 * that updatePanelFromDTO fills, and initCheckboxPanel registers this panel as item listener
	 * so the doClick calls there reach itemStateChanged.
	 */
	protected void initPanel() {
		final JPanel mainPanel = getJPanel();
		mainPanel.setLayout( initPanelLayout() );

		//media size limit checkbox
		mainPanel.add( initMediaSizeLimitPanel(), "1, 3, 1, 4" );
		_restrictAllowedMediaSizeChkb =
				new JCheckBox( _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_RestrictAllowedMediaSize" ) );
		mainPanel.add( initCheckboxPanel( _restrictAllowedMediaSizeChkb ), "1, 1, 1, 1" );

		//mime type restriction checkbox
		_restrictAllowedMediaExtChkb =
				new JCheckBox( _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_RestrictAllowedMediaTypes" ) );
		mainPanel.add( initCheckboxPanel( _restrictAllowedMediaExtChkb ), "3, 1, 3, 1" );

		//use mime types sniffed from stream
		_strictMimeCheckChkb =
				new JCheckBox( _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_TrustMimeProbing" ) );
		mainPanel.add( initCheckboxPanel( _strictMimeCheckChkb ), "3, 4, 3, 4" );

		// When TS_200055 is off the strict MIME checkbox is cleared and locked, and
		// updatePanelFromDTO also refuses to select it.
		if ( TsFeatures.TS_200055.isEnabled() ) {
			_strictMimeCheckChkb
					.setToolTipText( _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_TrustMimeProbingToolTip" ) );
		} else {
			_strictMimeCheckChkb
					.setToolTipText( _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_TrustMimeProbingDisabled" ) );
			_strictMimeCheckChkb.setSelected( false );
			_strictMimeCheckChkb.setEnabled( false );
		}

		//allowed file types / extensions
		mainPanel.add( initAllowedFileTypesPanel(), "3, 3, 3, 3" );
		// Starts with the size group enabled; updatePanelFromDTO disables it when the project has
		// no size limit.
		toggleSizeLimitPanelEnable( true );

		// apply properties from model
		updatePanelFromDTO();

		// Assigned last so the inherited _component only refers to a fully built and filled panel.
		_component = mainPanel;
	}

	/**
	 * Init panel from data object
	 */
	private void updatePanelFromDTO() {
		// addAll merges into whatever the set already holds, so a second call keeps earlier
		// entries.
		_allowedMediaExtensionsListData.addAll( _project.getMediaConstraints().getAllowedExtensions() );
		updateListData( _allowedMediaExtensionsList, _allowedMediaExtensionsListData );
		// Integer division shows the stored limit in the KB unit of the labels, truncating:
		// 1048576 shows as 1024, and 1536 shows as 1.
		_fileSizeField.setText( String.valueOf( _project.getMediaConstraints().getMaxFileSize() / 1024 ) );
		_imageSizeField.setText( String.valueOf( _project.getMediaConstraints().getMaxImageSize() / 1024 ) );
		// Gives _selectedList a value before any listener runs, so actionPerformed and
		// itemStateChanged do not meet a null list.
		setSelectedList( _allowedMediaExtensionsList );

		if ( _project.isMediaSizeLimitEnabled() ) {
			// doClick flips the still unselected box to selected and fires itemStateChanged, which
			// enables the group; setSelected then pins the selected state.
			_restrictAllowedMediaSizeChkb.doClick();
			_restrictAllowedMediaSizeChkb.setSelected( true );
		} else
			toggleSizeLimitPanelEnable( false );

		if ( _project.isMediaExtensionCheckEnabled() ) {
			_restrictAllowedMediaExtChkb.doClick();
			_restrictAllowedMediaExtChkb.setSelected( true );
		} else
			toggleTypeLimitPanelEnable( false );

		if ( _project.isMediaStrictMimeCheckEnabled() && TsFeatures.TS_200055.isEnabled() ) {
			_strictMimeCheckChkb.setSelected( true );
		}
	}

	private JPanel initAllowedFileTypesPanel() {
		final double border = 15.0;
		final double rowsGap = 5.0;
		final double colsGap = 10.0;

		// Two FILL columns split the width between the list and the buttons; the border rows and
		// columns pad by 15 pixels.
		double[][] size = { { border, TableLayout.FILL, colsGap, TableLayout.FILL, 0.0 },
				{ border, TableLayout.FILL, rowsGap, TableLayout.PREFERRED, border } };
		TableLayout tbl = new TableLayout( size );
		JPanel panel = new JPanel();
		panel.setOpaque( false );
		panel.setBorder(
				BorderFactory
						.createTitledBorder( _host
								.getResourceBundle()
								.getString(
										"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_PermittedExtensions" ) ) );
		panel.setLayout( tbl );

		// allowed extensions jlist
		_allowedMediaExtensionsList = new JList();
		// actionPerformed compares this name before it changes the backing set.
		_allowedMediaExtensionsList.setName( MEDIA_EXTENSION_LIST );
		_allowedMediaExtensionsList.setDoubleBuffered( true );
		// Single selection means remove always works on exactly one entry.
		_allowedMediaExtensionsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		_allowedMediaExtensionsList.addListSelectionListener( this );
		_allowedMediaExtensionsList.addFocusListener( this );
		final JScrollPane scrollPane = new JScrollPane( _allowedMediaExtensionsList );
		scrollPane.setOpaque( false );
		panel.add( scrollPane, "1, 1, 1, 1" );
		registerTypeLimitPanelComponent( _allowedMediaExtensionsList );

		double[][] s = { { TableLayout.MINIMUM, 10.0, TableLayout.FILL }, { TableLayout.PREFERRED } };
		final TableLayout tl = new TableLayout( s );
		final JPanel panelInput = new JPanel();
		panelInput.setLayout( tl );
		// input field for adding a new extension
		_fileExtTextField = new JFormattedTextField();
		// The whole text must match "[^ ]*", so "jpg" or an empty field passes and "j pg" fails;
		// with setAllowsInvalid(false) a failing edit is refused as it is typed.
		Pattern pattern = Pattern.compile( "[^ ]*", Pattern.CASE_INSENSITIVE );
		final RegexPatternFormatter formatter = new RegexPatternFormatter( pattern, _fileExtTextField );
		formatter.setAllowsInvalid( false );
		final DefaultFormatterFactory factory = new DefaultFormatterFactory( formatter );
		_fileExtTextField.setFormatterFactory( factory );

		registerTypeLimitPanelComponent( _fileExtTextField );
		panelInput.add( _fileExtTextField, "0, 0, 2, 0" );
		panel.add( panelInput, "1, 3, 1, 3" );

		// control panel with add/remove buttons
		panel.add( initAllowedFileTypesControlPanel(), "3, 1, 3, 3" );

		return panel;
	}

	private JPanel initAllowedFileTypesControlPanel() {
		final double border = 0.0;
		final double rowsGap = 5.0;
		final double colsGap = 1.0;

		double[][] size = { { border, TableLayout.FILL, colsGap, 0.25, 0.0 },
				{ border, TableLayout.FILL, rowsGap, TableLayout.PREFERRED, border } };
		TableLayout tbl = new TableLayout( size );
		JPanel panel = new JPanel();
		panel.setOpaque( false );
		panel.setLayout( tbl );

		// The container is registered too, so it is greyed out along with its buttons.
		registerTypeLimitPanelComponent( panel );

		final FsButton saveBtn = new FsButton( _host.getResourceBundle().getString( "global_add" ) );
		saveBtn.setOpaque( false );
		saveBtn.addActionListener( this );
		saveBtn.setActionCommand( SAVE_CMD );
		panel.add( saveBtn, "1, 3, 1, 3, F, B" );
		registerTypeLimitPanelComponent( saveBtn );

		_deleteBtn = new FsButton( _host.getResourceBundle().getString( "global_Remove" ) );
		_deleteBtn.setOpaque( false );
		_deleteBtn.setActionCommand( DELETE_CMD );
		_deleteBtn.addActionListener( this );
		panel.add( _deleteBtn, "1, 1, 1, 1, F, B" );
		registerTypeLimitPanelComponent( _deleteBtn );
		_allowedFileTypesControlPanelComponents.add( _deleteBtn );

		return panel;
	}

	private JPanel initMediaSizeLimitPanel() {
		final double border = 15.0;
		final double rowsGap = 5.0;
		final double colsGap = 10.0;

		double[][] size = { { border, TableLayout.PREFERRED, colsGap, TableLayout.FILL, colsGap,
				TableLayout.PREFERRED, border },
				{ border, TableLayout.PREFERRED, rowsGap, TableLayout.PREFERRED, border } };
		TableLayout tbl = new TableLayout( size );
		JPanel panel = new JPanel();
		panel.setOpaque( false );
		panel.setBorder( BorderFactory.createTitledBorder( _host.getResourceBundle().getString(
				"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_MaximumMediaSize" ) ) );
		panel.setLayout( tbl );

		// file size
		final JLabel fileSizeLblPre =
				new JLabel( _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_MaxFileSize" ) );
		panel.add( fileSizeLblPre, "1, 1, 1, 1" );
		registerSizeLimitPanelComponent( fileSizeLblPre );

		_fileSizeField = new FsTextField( 10 );
		_fileSizeField.setOpaque( true );
		_fileSizeField.addFocusListener( this );
		// Captured before any error flash can change the background, to serve as the colour to
		// restore.
		s_defaultInputFieldColor = _fileSizeField.getBackground();
		// Replacing the document makes every insertion go through LongDocument's numeric check.
		_fileSizeField.setDocument( new LongDocument( _fileSizeField ) );

		panel.add( _fileSizeField, "3, 1, 3, 1" );
		registerSizeLimitPanelComponent( _fileSizeField );
		JLabel fileSizeUnit = new JLabel( "KB" );
		panel.add( fileSizeUnit, "5, 1, 5, 1" );
		registerSizeLimitPanelComponent( fileSizeUnit );

		// image size
		final JLabel imageSizeLblPre =
				new JLabel( _host.getResourceBundle().getString(
						"fs-resource.fs.admin.gui.projectpanels.MediaConstraintsPanel_MaxImageSize" ) );
		panel.add( imageSizeLblPre, "1, 3, 1, 3" );
		registerSizeLimitPanelComponent( imageSizeLblPre );
		_imageSizeField = new FsTextField( 10 );
		_imageSizeField.setOpaque( true );
		_imageSizeField.addFocusListener( this );
		_imageSizeField.setDocument( new LongDocument( _imageSizeField ) );
		panel.add( _imageSizeField, "3, 3, 3, 3" );
		registerSizeLimitPanelComponent( _imageSizeField );
		fileSizeUnit = new JLabel( "KB" );
		panel.add( fileSizeUnit, "5, 3, 5, 3" );
		registerSizeLimitPanelComponent( fileSizeUnit );

		return panel;
	}

	private JPanel initCheckboxPanel( JCheckBox checkBox ) {
		JPanel panel = new JPanel();
		panel.setOpaque( false );
		// Left alignment with no horizontal gap and 10 pixels above and below the checkbox.
		panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 10 ) );
		checkBox.setEnabled( true );
		checkBox.setOpaque( false );
		checkBox.addItemListener( this );

		panel.add( checkBox );
		return panel;
	}

	private void registerSizeLimitPanelComponent( final Component c ) {
		_sizeLimitPanelComponents.add( c );
	}

	private void registerTypeLimitPanelComponent( final Component c ) {
		_typeLimitPanelComponents.add( c );
	}

	private void toggleSizeLimitPanelEnable( final boolean enable ) {
		Logging.logDebug( "MediaConstraintsPanel.toggleSizeLimitPanelEnable() - " + enable, LOGGER );
		for ( Component c : _sizeLimitPanelComponents ) {
			c.setEnabled( enable );
		}
	}

	private void toggleTypeLimitPanelEnable( final boolean enable ) {
		Logging.logDebug( "MediaConstraintsPanel.toggleTypeLimitPanelEnable() - " + enable, LOGGER );
		for ( Component c : _typeLimitPanelComponents ) {
			c.setEnabled( enable );
		}
	}

	/**
	 * This method initializes jPanel
	 */
	public JPanel getJPanel() {
		// Created lazily on first call and reused afterwards.
		if ( _jPanel == null ) {
			_jPanel = new JPanel();
			_jPanel.setOpaque( false );
		}
		return _jPanel;
	}

	private static TableLayout initPanelLayout() {
		final double border = 1.0;
		final double rowsGap = 4.0;
		final double colsGap = 20.0;

		// The two 0.5 columns split the width equally; row 3 takes the remaining height and row 4
		// holds the strict MIME checkbox under the extension box.
		double[][] size = { { border, 0.5, colsGap, 0.5, border },
				{ border, TableLayout.PREFERRED, rowsGap, TableLayout.FILL, TableLayout.PREFERRED, border } };
		return new TableLayout( size );
	}

	/**
	 * Add uses the trimmed text, rebuilds the sorted list and searches it to select the new entry:
	 * adding "png" to {gif, jpg} gives [gif, jpg, png] and selects index 2. Remove deletes the
	 * text field's value, which valueChanged keeps equal to the selection, and then reselects the
	 * same index: removing "jpg" from [gif, jpg, png] leaves [gif, png] and selects "png".
	 */
	public void actionPerformed( ActionEvent e ) {
		final JList list = getSelectedList();
		if ( e.getActionCommand().equals( SAVE_CMD ) && !"".equals( _fileExtTextField.getText() ) ) {
			if ( MEDIA_EXTENSION_LIST.equals( list.getName() ) ) {
				String fileExtText = _fileExtTextField.getText().trim();
				_allowedMediaExtensionsListData.add( fileExtText );
				updateListData( list, _allowedMediaExtensionsListData );
				for ( int i = 0; i < list.getModel().getSize(); i++ ) {
					if ( list.getModel().getElementAt( i ).equals( fileExtText ) ) {
						list.setSelectedIndex( i );
						break;
					}
				}
			}
		} else if ( DELETE_CMD.equals( e.getActionCommand() ) && list.getSelectedIndex() > -1 ) {
			int sel = list.getSelectedIndex();
			if ( MEDIA_EXTENSION_LIST.equals( list.getName() ) ) {
				_allowedMediaExtensionsListData.remove( _fileExtTextField.getText() );
				updateListData( list, _allowedMediaExtensionsListData );
				list.setSelectedIndex( sel );
				if ( list.getModel().getSize() > 0 ) _fileExtTextField.setText( (String) list.getSelectedValue() );
				else _fileExtTextField.setText( "" );
			}
		}
	}

	public void valueChanged( ListSelectionEvent e ) {
		// Skips intermediate events fired while a selection is still changing.
		if ( e.getValueIsAdjusting() ) return;

		if ( e.getSource() == _allowedMediaExtensionsList ) {
			if ( _allowedMediaExtensionsList.getSelectedIndex() > -1 ) {
				_allowedMediaExtensionsList.repaint();
				final String selectedValue = (String) _allowedMediaExtensionsList.getSelectedValue();
				// The text field only takes the value when the backing set holds it, and is
				// cleared otherwise.
				_fileExtTextField.setText( _allowedMediaExtensionsListData.contains( selectedValue ) ?
						selectedValue : "" );
				setSelectedList( _allowedMediaExtensionsList );
				_deleteBtn.setEnabled( true );
			}
		}
	}

	/**
	 * Each checkbox enables or disables only its own group; the strict MIME checkbox matches
	 * neither branch and changes no group.
	 */
	public void itemStateChanged( ItemEvent e ) {
		try {
			final boolean select = e.getStateChange() == ItemEvent.SELECTED;
			if ( e.getSource() == _restrictAllowedMediaSizeChkb ) {
				toggleSizeLimitPanelEnable( select );
			} else if ( e.getSource() == _restrictAllowedMediaExtChkb ) {
				toggleTypeLimitPanelEnable( select );
				// Enabling the type group also enables the delete button, so the button is
				// disabled again when no entry is selected.
				if ( getSelectedList().getSelectedIndex() == -1 ) {
					_deleteBtn.setEnabled( false );
				}
			}
		} catch ( Exception ex ) {
			Logging.logError( "Couldn't get ItemState" + e.getStateChange(), ex, LOGGER );
		}
	}

	public void focusGained( FocusEvent e ) {
		if ( e.getSource() == _allowedMediaExtensionsList ) {
			// Clears the input when focus arrives from another list than the one last recorded as
			// selected.
			if ( getSelectedList() != null && getSelectedList() != _allowedMediaExtensionsList ) {
				_fileExtTextField.setText( "" );
			}
			setSelectedList( _allowedMediaExtensionsList );
			_allowedMediaExtensionsList.setEnabled( true );
			ListModel model = _allowedMediaExtensionsList.getModel();
			// An empty list leaves nothing to remove, so the delete button is disabled.
			if ( model.getSize() < 1 ) _deleteBtn.setEnabled( false );
		}
	}

	public void focusLost( FocusEvent e ) {
		//nothing to do
	}

	private JList getSelectedList() {
		return _selectedList;
	}

	private void setSelectedList( final JList selectedList ) {
		_selectedList = selectedList;
	}

	/**
	 * Copies the set into an array and sorts it in String natural order, so the display does not
	 * depend on HashSet order; {"png", "GIF", "jpg"} becomes [GIF, jpg, png] because upper case
	 * sorts before lower case.
	 */
	private static void updateListData( final JList list, final Set<String> listData ) {
		final String ext[] = new String[listData.size()];
		int i = 0;
		for ( String entry : listData ) {
			ext[i++] = entry;
		}
		Arrays.sort( ext );
		list.setListData( ext );
	}

	public boolean isMediaSizeLimitEnabled() {
		return _restrictAllowedMediaSizeChkb.isSelected();
	}

	public boolean isMediaTypeRestrictionEnabled() {
		return _restrictAllowedMediaExtChkb.isSelected();
	}

	public boolean isStrictMimeCheckingEnabled() {
		return _strictMimeCheckChkb.isSelected();
	}

	public long getMaxFileSize() {
		// A blank field yields -1; otherwise the value is returned as typed in KB, with no
		// multiplication by 1024.
		if ( _fileSizeField.getText().trim().equals( "" ) ) return -1l;
		return Long.parseLong( _fileSizeField.getText() );
	}

	public long getMaxImageSize() {
		if ( _imageSizeField.getText().trim().equals( "" ) ) return -1l;
		return Long.parseLong( _imageSizeField.getText() );
	}

	public Set<String> getAllowedMediaExtensions() {
		// Returns the panel's own set, so changes made by a caller show up in later list rebuilds.
		return _allowedMediaExtensionsListData;
	}

	/**
	 * Plain document that accepts an insertion only when the resulting text parses as a long, and
	 * that flashes the component red otherwise.
	 */
	static class LongDocument extends PlainDocument {
		JComponent _comp;

		LongDocument( JComponent comp ) {
			_comp = comp;
		}

		/**
		 * For an empty document the inserted text is the whole new value; otherwise the text is
		 * inserted at offset, so "12" with "3" at offset 1 becomes "132".
		 */
		String getNewValue( int length, int offset, String string ) throws BadLocationException {
			if ( length == 0 ) return string;
			String currentContent = getText( 0, length );
			StringBuilder currentBuffer = new StringBuilder( currentContent );
			currentBuffer.insert( offset, string );
			return currentBuffer.toString();
		}

		@Override
		public void insertString( int offset, String string, AttributeSet attributes ) throws BadLocationException {
			// A null insertion is ignored without any colour change.
			if ( string == null ) return;
			else {
				String newValue = getNewValue( getLength(), offset, string );
				try {
					//noinspection ResultOfMethodCallIgnored
					Long.parseLong( newValue );
					super.insertString( offset, string, attributes );
					// A successful insertion resets a background that may still be red.
					_comp.setBackground( s_defaultInputFieldColor );
				} catch ( NumberFormatException exception ) {
					// Rejected input only starts the red flash; no exception reaches the caller.
					SwingWorker worker = getNewSwingWorker( _comp );
					worker.start();
				}
			}
		}
	}

	/**
	 * Formatter that accepts only text matching the given pattern in full and flashes the
	 * component red on a failed edit.
	 */
	class RegexPatternFormatter extends DefaultFormatter {
		protected Matcher _matcher;
		JComponent _comp;

		public RegexPatternFormatter( Pattern regex, JComponent comp ) {
			_comp = comp;
			this.setOverwriteMode( false );
			// A single matcher is reused and reset to each new string in stringToValue.
			this._matcher = regex.matcher( "" );
		}

		public Object stringToValue( final String string ) throws ParseException {
			if ( string == null ) return null;
			this._matcher.reset( string );
			// matches() needs the whole string to fit the pattern, not just a prefix.
			if ( !this._matcher.matches() ) {
				SwingWorker worker = getNewSwingWorker( _comp );
				worker.start();
				// The ParseException is how DefaultFormatter learns that the edit is invalid.
				throw new ParseException( "does not match regex", 0 );
			}
			return super.stringToValue( string );
		}

	} // class RegexPatternFormatter

	/**
	 * construct paints the error colour and waits 600 ms before returning; both finished overloads
	 * put back the shared default colour, so the field shows red for about that long.
	 */
	static SwingWorker getNewSwingWorker( final Component _comp ) {
		return new SwingWorker() {

			public Object construct() {
				_comp.setBackground( DEFAULT_ERROR_COLOR );
				try {
					Thread.sleep( 600 );
				} catch ( InterruptedException exception ) {
					// nothing to do
				}
				return null;
			}

			public void finished( Object value ) {
				_comp.setBackground( s_defaultInputFieldColor );
			}

			public void finished() {
				_comp.setBackground( s_defaultInputFieldColor );
			}
		};
	}
}
