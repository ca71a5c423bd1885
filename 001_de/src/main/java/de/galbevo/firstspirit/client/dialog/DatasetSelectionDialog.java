/*
 * Shows a borderless, application-modal popup that lists the datasets of one content store element
 * and hands back the ones the user confirms. The constructor builds a headline with the element's
 * display name and a close icon, then a ContentView limited by the element's select query for the
 * given or current language, then OK and Cancel buttons, and finally loads the view. getResult
 * places the dialog just below the mouse pointer, shows it and blocks until one of the listeners
 * hides it. It then returns the shared list, which only the OK listener fills; Cancel and the
 * close icon hide the dialog without touching that list.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentView;
import de.galbevo.or.query.Select;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This {@link JDialog} lets the user select {@link Dataset}s of a {@link Content2 store element}.
 * <p>
 * Dialog is displayed modal.
 * </p>
 */
public class DatasetSelectionDialog extends JDialog
{
	/**
	 * the result collection of selected {@link Dataset}s
	 */
	private final List<Dataset> _selection;

	/**
	 * Creates a new {@code DatasetSelectionDialog}.
	 *
	 * @param parent		dialog's parent
	 * @param specialistsBroker specialistsBroker
	 * @param content2	  the content2
	 * @param language      the language
	 * @param isMultiRule {@code true} to enable multiple selection
	 * @throws NullPointerException    if {@code content2} is null
	 */
	public DatasetSelectionDialog( final Window parent, final SpecialistsBroker specialistsBroker, final Content2 content2, final Language language, boolean isMultiRule )
	{
		super( parent, Dialog.ModalityType.APPLICATION_MODAL );
		this._selection = new ArrayList<Dataset>();

		// Without native decorations there is no window title bar, so the headline panel and its
		// close icon take over that role.
		setUndecorated( true );

		final JPanel contentPane = new JPanel( new Layout() );
		// The border pairs a light top and left line with a darker bottom and right line to give a
		// raised edge, plus a one-pixel empty inset inside it.
		contentPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(
				1, 1, 0, 0, new Color( 0xc9cbcc ) ), BorderFactory.createMatteBorder( 0, 0, 1, 1, new Color( 0xa5a5a5 ) ) ), BorderFactory
						.createEmptyBorder( 1, 1, 1, 1 ) ) );
		setContentPane( contentPane );

		final JPanel headline = new JPanel( new BorderLayout() );
		headline.setOpaque( true );
		headline.setBackground( GUIResources.getColor( Store.Type.CONTENTSTORE, "basic" ) );

		final JLabel title = new JLabel();
		title.setIcon( StoreElementIcons.getIcon( Content2.class ) );
		title.setText( specialistsBroker.requireSpecialist( UIAgent.TYPE ).getDisplayName( content2 ) );
		title.setFont( title.getFont().deriveFont( Font.BOLD ) );
		title.setForeground( GUIResources.getColor( Store.Type.CONTENTSTORE, "font" ) );
		headline.add( title, BorderLayout.CENTER );

		final JLabel close = new JLabel( IconLibrary.workflowCloseIcon );
		close.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( final MouseEvent e )
			{
				// Hiding the dialog ends the blocking setVisible call in getResult, which then
				// returns the list unchanged.
				DatasetSelectionDialog.this.setVisible( false );
			}
		} );

		close.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		headline.add( close, BorderLayout.EAST );
		// On a JDialog, add places the component in the content pane, so the Layout below stacks
		// the headline and the outer panel as full-width rows.
		add( headline );

		final JComponent outerPanel = new JPanel( new BorderLayout() );

		outerPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		final ViewContext viewContext = ViewContextImpl.from( specialistsBroker );

		final ContentSettingsAgent contentSettingsAgent = viewContext.requireSpecialist( ContentSettingsAgent.TYPE );
		// A null language falls back to the language from the content settings agent, but the
		// ContentView further down still receives the original argument, which may be null.
		final Select select = content2.getContent2Params().getSelect( NullSafe.nvl( language, contentSettingsAgent.getLanguage() ) );
		final ContentSettingsAgent.ContentSettings contentSettings = contentSettingsAgent.createSettings( content2.getTemplate(), false, select );
		final ContentView contentView = new ContentView( viewContext, contentSettings, language );

		contentView.setLimitationEnabled( true );

		final SelectionAware selectionAware = contentView.getAspect( SelectionAware.TYPE );

		// If the view offers no selection aspect, multi-selection stays at the view's default and
		// the OK button can only return an empty list.
		if ( selectionAware != null )
		{
			selectionAware.setMultiSelectionEnabled( isMultiRule );
		}

		final JComponent buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttonPanel.setOpaque( false );

		final AbstractButton ok = new FsButton( specialistsBroker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "global_OK" ) );
		ok.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( final ActionEvent ae )
			{
				if ( selectionAware != null )
				{
					// With a selection of two datasets followed by one other object, both datasets
					// are added first and then removed by clear, so the result is empty regardless
					// of where the other object sits.
					for ( Object object : selectionAware.getSelection() )
					{
						if ( object instanceof Dataset )
						{
							_selection.add( (Dataset) object );
						}
						else
						{
							// a selection containing anything but datasets yields no result
							_selection.clear();
							break;
						}
					}
				}

				setVisible( false );
			}
		} );

		ok.setOpaque( false );
		buttonPanel.add( ok );

		final AbstractButton cancel = new FsButton( specialistsBroker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "global_Cancel" ) );
		cancel.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( final ActionEvent ae )
			{
				setVisible( false );
			}
		} );

		cancel.setOpaque( false );
		buttonPanel.add( cancel );

		outerPanel.add( contentView.getComponent(), BorderLayout.CENTER );
		outerPanel.add( buttonPanel, BorderLayout.SOUTH );
		add( outerPanel );
		// Loading starts only after the view's component and the buttons have been placed in the
		// dialog.
		contentView.onBeforeLoad();
		contentView.load();
	}

	/**
	 * Displays the dialog and returns a collection of "{@link Dataset}"s.
	 * <p>After user's selection the display of the dialog will be closed and this collection returned.</p>
	 * <p>If the selection isn't approved, this method will return an empty collection</p>
	 *
	 * @return a collection of selected {@link Dataset}s
	 */
	public List<Dataset> getResult()
	{
		// The pointer location is moved down by 10 pixels so the dialog opens just below the
		// cursor.
		final Point location = MouseInfo.getPointerInfo().getLocation();
		location.y += 10;
		setLocation( location );

		// pack must run before the bounds are read, so that the adjustment works on the real
		// preferred size and not on an empty one.
		pack();

		setBounds( GuiUtil.getFullyVisibleBounds( getBounds() ) );
		// Because the dialog is application-modal, this call blocks until OK, Cancel or the close
		// icon hides the dialog.
		setVisible( true );

		return _selection;
	}

	/**
	 * Sets REMAINDER as the default gridwidth, so each component added without its own constraints
	 * ends its row. Components therefore stack vertically, and HORIZONTAL fill stretches each one
	 * to the dialog's width.
	 */
	private static class Layout extends GridBagLayout
	{
		private static final long serialVersionUID = 0L;

		Layout()
		{
			defaultConstraints.gridwidth = GridBagConstraints.REMAINDER;
			defaultConstraints.fill = GridBagConstraints.HORIZONTAL;
		}
	}
}
