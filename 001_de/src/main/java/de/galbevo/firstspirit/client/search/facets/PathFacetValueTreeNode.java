package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.DelegatingBiSpecialistsBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;
import de.galbevo.firstspirit.store.access.StoreElements;

import javax.swing.Icon;

/**
 * Facet node for a facet value holding the path of a store element.
 */
@findbugs.SuppressWarnings( "SE_TRANSIENT_FIELD_NOT_RESTORED" )
public class PathFacetValueTreeNode extends FacetValueTreeNode
{
  /** The id of the element. */
  private long _elementId = -1;
  /** The store type of the element, may be null. */
  private Store.Type _storeType;
  /** The element to be displayed. */
  private transient IDProvider _element;
  /** The element's icon. */
  private transient Icon _icon;

  /** Description for the tooltip. */
  private String _pathDisplayString;
  /** The text to be displayed. */
  private String _displayText;
  /** The char index of the store type character. */
  private int _storeCharIndex = -1;

  /**
   * Creates a new filter node for the given facet and facet value.
   * @param broker The broker, used for the remote project if the facet value belongs to one
   * @param facet The facet
   * @param facetValue The facet value (actual path and short text definition)
   */
  public PathFacetValueTreeNode( final SpecialistsBroker broker, final Facet facet, final FacetValue facetValue )
  {
    super( createSpecialistsBroker( broker, facetValue ), facet.getName(), facetValue );
  }


  private static SpecialistsBroker createSpecialistsBroker( final SpecialistsBroker broker, final FacetValue facetValue )
  {
    final String projectSymName = facetValue.getProjectSymName();
    // A null symbolic name or "." means the local project; anything else is loaded as a remote
    // project, and lookups go to its services first before falling back to the given broker.
    if ( projectSymName != null && !".".equals( projectSymName ) ) {
      final ProjectAgent projectAgent = broker.requireSpecialist( ProjectAgent.TYPE );
      final Project remoteProject = ( ( ProjectAgentImpl )projectAgent ).loadRemoteProject( projectSymName );
      // Fails at construction time instead of later, when a lookup would run against a missing
      // project.
      if( remoteProject == null )
        throw new NullPointerException( "Could not load remote project by symbolicname=" + projectSymName );
      return DelegatingBiSpecialistsBroker.from( remoteProject.getUserService(), broker );
    }
    else {
      return broker;
    }
  }


  private IDProvider getElement()
  {
    if ( _element == null )
    {
      final String path = getFacetValue().getValue();
      final StoreAgent storeAgent = getBroker().requireSpecialist( StoreAgent.TYPE );
      final Store store = storeAgent.getStore( getStoreType() );
      // A path without '/' refers to the store root, so the store itself becomes the element.
      final int index = path.lastIndexOf( '/' );
      if ( index != -1 )
      {
        _element = store.getStoreElement( getElementId() );
      }
      else
      {
        _element = store;
      }
    }
    return _element;
  }

  /**
   * Returns the store type found in this facet value's path (like T, F, M, ...)
   * @return The store type
   */
  public Store.Type getStoreType()
  {
    if ( _storeType == null )
    {
      final String path = getFacetValue().getValue();
      final int fromIndex = _getStoreCharIndex();
      // Uses the first letter in the path as the store type character; a path with no letter gives
      // an index equal to its length, and charAt then throws.
      _storeType = Store.Type.forTypeChar( path.charAt( fromIndex ) );
    }
    return _storeType;
  }

  private int _getStoreCharIndex()
  {
    if ( _storeCharIndex < 0 )
    {
      final String path = getFacetValue().getValue();
      int fromIndex;
      // Leading non-letter characters such as separators are skipped; the index is cached once it
      // is found.
      for ( fromIndex = 0; fromIndex < path.length(); fromIndex++ )
      {
        final boolean isLetter = Character.isLetter( path.charAt( fromIndex ) );
        if ( isLetter )
        {
          break;
        }
      }
      _storeCharIndex = fromIndex;
    }
    return _storeCharIndex;
  }

  /**
   * Returns the id of the element found in this facet value's path (without project symname).
   * @return The id
   */
  public long getElementId()
  {
    // -1 marks the id as not yet parsed.
    if ( _elementId == -1 )
    {
      final String path = getFacetValue().getValue();
      final int index = path.lastIndexOf( '/' );
      // The '#' prefix makes Long.decode read the part after the last '/' as hexadecimal, for
      // example "/T/1a" gives 26.
      _elementId = Long.decode( '#' + path.substring( index + 1 ) );
    }
    return _elementId;
  }

  /**
   * Returns the icon corresponding with the element found in this facet
   * value. If the element is unresolvable null is returned as icon.
   *
   * @return Icon The icon for the element behind this facet value
   */
  @Override
  public Icon getIcon()
  {
    if ( _icon == null )
    {
      final IDProvider element = getElement();
      if ( element != null )
      {
        // An element that cannot be resolved leaves the icon null, so a later call tries again.
        _icon = StoreElementIcons.getSimpleIcon( element.getClass() );
      }
    }
    return _icon;
  }


  @Override
  public String getText()
  {
    if( _displayText == null )
    {
      final UIAgent uiAgent = getBroker().requireSpecialist( UIAgent.TYPE );
      final IDProvider element = getElement();
      if ( element != null ) {
        // The store root gets its headline; other elements get their normalized display name plus
        // an HTML suffix naming the remote project, which is empty for local elements.
        _displayText =
            element instanceof Store
                ? uiAgent.getHeadline( (Store) element )
                : XmlUtilities.normalizeText( uiAgent.getDisplayName( element ) ) + ' ' + getRemoteSuffix( ( StoreElement ) element );
      }
      // When no text could be built, "remote" is cached so the lookup is not repeated.
      if( _displayText == null ) _displayText = "remote";
    }
    return _displayText;
  }


  private String getRemoteSuffix( final StoreElement element )
  {
    final StringBuilder buffer = new StringBuilder();
    if( StoreElements.isRemote( element ) )
    {
      buffer.append( "</u>&nbsp;&nbsp;<font color='#C4C4C4'>" ).append( element.getProject().getName() ).append( "</font>" );
    }
    return buffer.toString();
  }


  @Override
  public String getAlternateText()
  {
    if ( _pathDisplayString == null )
    {
      _pathDisplayString = FacetUtil.getPathString( getFacetValue(), getBroker() );
    }
    return _pathDisplayString;
  }

  @Override
  public boolean accept( final ResultEntryWrapper entryWrapper )
  {
    final String data = ( String ) entryWrapper.getData( getFacetName() );
    // Matching on the path prefix means that selecting a folder also accepts every entry below it.
    final String value = getFacetValue().getValue();
    return data != null && ( data.equals( value ) || data.startsWith( value + '/' ) );
  }
}
