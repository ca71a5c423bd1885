package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Facet which presents user ids as login names in a simple dropdown.
 */
public class GuiUserFacet extends AbstractGuiListFacet
{
  /**
   * The ComboBox -> the heart of this Facet wrapper.
   */
  private SortedComboBox<FacetValue> _combobox;

  /**
   * JComponent which is provided by this wrapper.
   */
  private JPanel _component;


  /**
   * The clear button
   */
  private StoreHoverButton _clearButton;

  /**
   * This GUI Facet's comparator
   */
  private GuiFacetComparator _comparator;

  /**
   * Creates a new GuiFacet for displaying a single facet value per entry in a simple dropdown.
   *
   * @param facet  Facet to be managed by this GuiFacet
   * @param broker SpecialistBroker
   */
  public GuiUserFacet( final Facet facet, final SpecialistsBroker broker )
  {
    super( facet, broker );
  }

 /**
   * Returns a fully initialized ComboBox as JComponent.
   *
   * @return Component A fully initialized ComboBox as JComponent.
   */
  @Override
  public JComponent getComponent()
  {
    // The panel, combo box and clear button are built once on first call and reused afterwards;
    // the other methods see null fields until then, which is why clearSelection checks for a null
    // combo box.
    if( _component == null )
    {
      // layout
      double[][] size = { { 0, TableLayout.PREFERRED, 0, TableLayout.PREFERRED, 0 }, { 0, 22, 0 } };
      final TableLayout tbl = new TableLayout( size );

      // panel
      _component = new JPanel( tbl );

      // combobox
      _combobox = new SortedComboBox<>( getListModel() );
      _combobox.setMode( SortOrder.ASCENDING );
      final Font font = _combobox.getFont();
      // Uses a font one point smaller than the combo box default, for example 12 becomes 11.
      _combobox.setFont( font.deriveFont( font.getSize() - 1.0f ) );
      _combobox.setForeground( FsColors.Generic.BLACKBERRY );
      _combobox.setFocusable( true );
      _combobox.getEditor().getEditorComponent().setForeground( FsColors.Generic.BLACKBERRY );
      final FacetValueListCellRenderer cellRenderer = getCellRenderer();
      cellRenderer.setDrawVerticalLine( false );
      _combobox.setRenderer( cellRenderer );

      // The listener keeps its own record of the previous selection, so it has to be registered
      // once, here, for old/new notifications to pair up correctly.
      _combobox.addItemListener( new MyItemListener() );

      _component.add( _combobox, "1, 1, 1, 1" );

      // create clear button
      _clearButton = new StoreHoverButtonSmall( IconLibrary.clearFieldSmall );
      _clearButton.setBorder( null );
      _clearButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      _clearButton.addActionListener( new ActionListener()
      {
        @Override
        public void actionPerformed( final ActionEvent e )
        {
          clearSelection();
        }
      } );

      // The clear button starts disabled because nothing is selected yet; the listener and
      // clearSelection keep it in step with the selection.
      _clearButton.setEnabled( false );
      _component.add( _clearButton, "3, 1, 3, 1" );
    }

    return _component;
  }

  @Override
  public void clearSelection()
  {
    if( _combobox != null )
    {
      // Get the current value and create its GUI facet.
      final FacetValue item = ( FacetValue ) _combobox.getSelectedItem();

      // Clearing when nothing is selected sends no callbacks at all.
      if( item == null )
      {
        return;         // no action
      }

      String name = getDisplayName( item );
      // Builds the value being removed before the selection is reset, so callbacks receive it as
      // the old value and null as the new one.
      GuiFacets.GuiFacetValue oldGuiFacetValue = GuiFacetValues.create(
          GuiUserFacet.this,
          getFacetValueTreeNodeFactory().create( _broker, getFacet(), item ),
          getFacet(),
          name, name,
          getDisplayIcon( item ),
          item );

      // Set to unselected
      _combobox.setSelectedItem( null );
      _clearButton.setEnabled( false );
      _combobox.repaint();

      // Notify Selection-Callback handlers.
      notifySelectionCallbacks( oldGuiFacetValue, null );
    }
  }

  /**
   * Determines the name to be displayed in a selection component
   * from the value of the given {@link FacetValue}.
   */
  @Override
  protected String getDisplayName( final FacetValue facetValue )
  {
    if( facetValue == null )
    {
      return "";
    }

    String value = facetValue.getValue();
    // The cast to Object selects the Object overload, which turns a null value into "" and sends
    // strings on to the user lookup.
    return getDisplayName( ( Object ) value );
  }

  /**
   * Returns the login name for string values, the plain string form for other values.
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName( final Object value )
  {
    if( value == null )
    {
      return "";
    }
    String stringValue = String.valueOf( value );
    // Only String values are treated as user ids; any other type is shown with its String.valueOf
    // form.
    if( !( value instanceof String ) )
    {// this value can be shown directly
      return stringValue;
    }
    return getDisplayName( stringValue );
  }

  public String getDisplayName( final String stringValue )
  {
    // ist es ein user:
    AdminService adminService = _broker.requireSpecialist( ServicesBroker.TYPE ).getService( AdminService.class );
    UserStorage userStorage = adminService.getUserStorage();
    // The string must be a decimal long, otherwise this throws NumberFormatException.
    long userId = Long.parseLong( stringValue );
    final User user = userStorage.getUserByID( userId );
    // An id with no matching user still gets a label instead of null.
    if( user != null )
    {//es ist ein User
      return user.getLoginName();
    }
    else
    {
      return "unknown user";
    }
  }

  /**
   * Returns the user icon for every facet value.
   * {@inheritDoc}
   */
  @Override
  protected Icon getDisplayIcon( @SuppressWarnings( "unused" ) final FacetValue facetValue )
  {
    return IconLibrary.getIcon( "user" );
  }

  @Override
  public String getTitle()
  {
    // Only the CHANGED_BY facet gets the localized last-editor title; every other user facet uses
    // the inherited title.
    return GuiFacets.CHANGED_BY.equals( _facet.getName() ) ? getBroker().requireSpecialist( LocalizationAgent.TYPE ).getMessage(
        "de.galbevo.firstspirit.client.workflow.LastEditor" ) : super.getTitle();
  }

  @Override
  public boolean isSingleLined()
  {
    return true;
  }

  @Override
  public boolean isDefault()
  {
    return GuiFacets.CHANGED_BY.equals( _facet.getName() );
  }

  @Override
  public Comparator<ResultEntryWrapper> getComparator( final boolean ascending )
  {
    // The comparator is cached and created again whenever the requested direction differs from
    // the cached one.
    if( _comparator == null || _comparator.isAscending() != ascending )
    {
      _comparator = new GuiFacetComparator( ascending, _broker, _facet );
    }

    return _comparator;
  }
   //---------------------------------------------------------------------------
  // Helper Classes
  //---------------------------------------------------------------------------

  /**
   * A comparator implementing natural ordering of ResultEntryWrappers for the facet.
   */
  private static class GuiFacetComparator extends AbstractComparator<ResultEntryWrapper>
  {
    private final static long serialVersionUID = -1;

    /**
     * The broker is transient, so after deserialization it is null and toString prints it as null.
     */
    private @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED") final transient SpecialistsBroker _broker;
    private final Facet _facet;

    private GuiFacetComparator( final boolean ascending, final SpecialistsBroker broker, final Facet facet )
    {
      super( ascending );
      _broker = broker;
      _facet = facet;
    }

    @Override
    protected int doCompare( final ResultEntryWrapper left, final ResultEntryWrapper right )
    {
      // String.valueOf turns missing data into the text "null", which is then sorted as an
      // ordinary word rather than causing a failure.
      final String dataLeft = String.valueOf( left.getData( _facet.getName() ) );
      final String dataRight = String.valueOf( right.getData( _facet.getName() ) );

      // Sorts by the raw stored value (the user id string) using the default locale's collation,
      // not by the login name.
      return Collator.getInstance( Locale.getDefault() ).compare( dataLeft, dataRight );
    }

    @Override
    public String toString()
    {
      return "GuiFacetComparator{" +
          "_broker=" + _broker +
          ", _facet=" + _facet +
          '}';
    }
  }

  /**
   * A helper class which listens for item state changes in the JComboBox.
   */
  private class MyItemListener implements ItemListener
  {
    /**
     * The last selected FacetValue.
     */
    private FacetValue _oldSelection;

    @Override
    public void itemStateChanged( final ItemEvent e )
    {
      // it's only interested in the state SELECTED
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
        // Get the current value and create its GUI facet.
        final FacetValue item = ( FacetValue ) e.getItem();

        _clearButton.setEnabled( item != null );
        String name = getDisplayName( item );
        GuiFacets.GuiFacetValue newGuiFacetValue = GuiFacetValues.create(
            GuiUserFacet.this,
            getFacetValueTreeNodeFactory().create( _broker, getFacet(), item ),
            getFacet(),
            name, name,
            getDisplayIcon( item ),
            item );

        // Set the old value (if any).
        GuiFacets.GuiFacetValue oldGuiFacetValue = null;

        // There is no old value for the first selection, so callbacks get null as the old value.
        if( _oldSelection != null )
        {
          name = getDisplayName( _oldSelection );
          oldGuiFacetValue = GuiFacetValues.create(
              GuiUserFacet.this,
              getFacetValueTreeNodeFactory().create( _broker, getFacet(), _oldSelection ),
              getFacet(), name,
              name,
              getDisplayIcon( _oldSelection ),
              _oldSelection );
        }

        // Notify its callback handlers.
        notifySelectionCallbacks( oldGuiFacetValue, newGuiFacetValue );

        // Remember the last selected item.
        _oldSelection = item;
      }
    }
  }
}
