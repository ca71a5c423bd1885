/*
 * Translates local element and project ids into the ids they carry on the source server, and falls
 * back to the local id when the context has no mapping. mapIds rewrites an info-properties map in
 * place: it remaps the numeric suffix of keys that end in an underscore-delimited id, and it
 * remaps values typed as ids or id lists. convertNodeXml parses node XML and passes its root
 * element through every registered handler whose target class fits the element, then serialises
 * the result. initGlobalIdMapping registers source ids for the project, its template sets and
 * their presentation channels, and getMappedId and getMappedProjectId return these ids later.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.feature.InfoProperties;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.xml.ChildSorterHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.DuplicateLanguageNodeHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.FormatTemplateHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.MediaHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.SiteStoreFolderHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.StoreElementHandler;
import de.galbevo.firstspirit.store.access.nexport.xml.TemplateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Utility class for id mapping
 */
public class IdMappingUtil
{
  private static final Class<?> LOGGER = IdMappingUtil.class;

  @SuppressWarnings( "StaticCollection" )
  private static final List<ElementXmlHandler<?>> ELEMENT_XML_HANDLERS;

  /**
   * Order matters because convertNodeXml hands each applicable handler the element returned by the
   * previous one, so later handlers see the output of earlier ones. The list is unmodifiable, so
   * this shared static list cannot be changed at runtime.
   */
  static
  {
    final List<ElementXmlHandler<?>> handlers = new ArrayList<ElementXmlHandler<?>>();
    handlers.add( new DuplicateLanguageNodeHandler() );
    handlers.add( new SiteStoreFolderHandler() );
    handlers.add( new StoreElementHandler() );
    handlers.add( new MediaHandler() );
    handlers.add( new TemplateHandler() );
    handlers.add( new FormatTemplateHandler() );
    handlers.add( new ChildSorterHandler() );
    ELEMENT_XML_HANDLERS = Collections.unmodifiableList( handlers );
  }

  /**
   * Replaces every id in information properties with the corresponding mapped id.
   *
   * @param context    the context providing the id mapping
   * @param properties the info properties, replaced in place by the mapped ones
   */
  public static void mapIds( final AbstractContext context, final Map<String, String> properties )
  {
    // Results go into a separate map because keys may be renamed, and renamed keys cannot be
    // written into the map being iterated. The caller's map must therefore be mutable, since it is
    // cleared and refilled at the end.
    final Map<String, String> result = new HashMap<String, String>( properties.size() );
    // InfoProperties reads from the original, unmapped entries, so every value is parsed before
    // any key is renamed.
    final InfoProperties info = new InfoProperties( context, properties );
    for( final Map.Entry<String, String> entry : properties.entrySet() )
    {
      String mappedKeyName = entry.getKey();
      String mappedValue = entry.getValue();

      Object valueObj = null;
      InfoProperties.Key<?> key;

      // For a key such as "prefix_42", the part up to and including the underscore ("prefix_") is
      // looked up in ALL_KEYS, and "42" is the postfix id. If the postfix type is ID and 42 maps
      // to source id 7, the new key is key.getKey() followed by 7.
      final int i = entry.getKey().lastIndexOf( '_' );
      if( i != -1 )
      {
        key = InfoProperties.ALL_KEYS.get( entry.getKey().substring( 0, i + 1 ) );
        if( key != null )
        {
          final String keyPostfixId = entry.getKey().substring( i + 1 );
          valueObj = info.getValue( key, keyPostfixId );

          // A non-numeric postfix only logs at debug level and keeps the key name. The value was
          // already read above, so it can still be remapped below.
          try
          {
            if( InfoProperties.IdType.ID == key.getKeyPostfixType() )
            {
              final long mappedId = getMappedId( context, Long.parseLong( keyPostfixId ) );
              mappedKeyName = key.getKey() + mappedId;
            }
            else if( InfoProperties.IdType.PROJECT_ID == key.getKeyPostfixType() )
            {
              final long mappedProjectId = getMappedProjectId( context, Long.parseLong( keyPostfixId ) );
              mappedKeyName = key.getKey() + mappedProjectId;
            }
          }
          catch ( final NumberFormatException e )
          {
            if( Logging.isDebugEnabled( LOGGER ) )
            {
              Logging.logDebug( "Unable to parse id: " + keyPostfixId + " - " + e, e, LOGGER );
            }
          }
        }
      }
      else
      {
        // A key without an underscore carries no id in its name, so it is looked up whole and only
        // its value can change.
        key = InfoProperties.ALL_KEYS.get( entry.getKey() );
        if( key != null )
        {
          valueObj = info.getValue( key );
        }
      }

      // An unknown key, or a value that InfoProperties cannot resolve, is copied to the result
      // unchanged.
      if( key != null && valueObj != null )
      {
        if( InfoProperties.IdType.ID == key.getValueType() )
        {
          if(valueObj instanceof Long)
          {
            mappedValue = String.valueOf( getMappedId( context, ( Long ) valueObj ) );
          }
          else if(valueObj instanceof long[])
          {
            // Array values are rejoined with the key's delimiter, placed only between elements.
            // For example, [3, 5] with 3 mapped to 30 and delimiter ',' becomes "30,5". An empty
            // array yields an empty string.
            final StringBuilder sb = new StringBuilder();
            for( final long l : ( long[] ) valueObj )
            {
              if(sb.length() > 0)
              {
                sb.append( key.getDelimiter() );
              }
              sb.append (getMappedId( context, l ) );
            }
            mappedValue = sb.toString();
          }
        }
        else if( InfoProperties.IdType.PROJECT_ID == key.getValueType() )
        {
          if(valueObj instanceof Long)
          {
            mappedValue = String.valueOf( getMappedProjectId( context, ( Long ) valueObj ) );
          }
          else if(valueObj instanceof long[])
          {
            final StringBuilder sb = new StringBuilder();
            for( final long l : ( long[] ) valueObj )
            {
              if(sb.length() > 0)
              {
                sb.append( key.getDelimiter() );
              }
              sb.append (getMappedProjectId( context, l ));
            }
            mappedValue = sb.toString();
          }
        }
      }
      result.put( mappedKeyName, mappedValue );
    }
    // The contents are replaced in place, so existing references to the map see the mapped
    // entries. If two keys map to the same name, the one put last wins.
    properties.clear();
    properties.putAll( result );
  }

  /**
   * Replaces all ids in node.xml with current local element ids
   *
   * @param context   context data for export
   * @param element   store element the node xml belongs to
   * @param xml   node xml string
   * @return mapped node xml string, or the given xml if it could not be parsed
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends StoreElement> String convertNodeXml( final ExportContext context, final IDProvider element, final String xml )
  {
    try
    {
      // If parsing fails, the catch below returns the original xml unchanged.
      Element eleNode = XmlUtilities.nparse( xml ).getDocumentElement();

      for( ElementXmlHandler<?> h: ELEMENT_XML_HANDLERS )
      {
        // isAssignableFrom lets handlers registered for a supertype apply too, so several handlers
        // can process the same element in turn.
        if( ( h.getTargetClass().isAssignableFrom( element.getClass() ) ) )
        {
          final ElementXmlHandler<T> handler = (ElementXmlHandler<T>) h;
          eleNode = ((ElementXmlHandler<T>)h).exportXml( context, handler.getTargetClass().cast( element ), eleNode );
        }
      }

      // The output is trimmed and ends with exactly one newline, whatever whitespace the
      // serialiser produces.
      return XmlUtilities.getXML( eleNode, false, true ).trim() + '\n';
    }
    catch( final XmlParsingError e )
    {
      if( Logging.isDebugEnabled( LOGGER ) )
      {
        Logging.logDebug( e.toString(), e, LOGGER );
      }
      return xml;
    }
  }

  /*
 * Returns the source id (= id on source server) for the referenced element id.
 * If there is no source id assigned, the current local id is returned.
 */
  public static long getMappedId( final AbstractContext context, final long id )
  {
    final long sourceId = context.getSourceId( id );
    // The value -1 means no source id is registered for this local id.
    if( sourceId != -1 )
    {
      return sourceId;
    }
    return id;
  }

  /*
   * Returns the source project id (= projectId on source server) for the referenced projectId.
   * If there is no source id assigned, the current local id is returned.
   */
  public static long getMappedProjectId( final AbstractContext context, final long projectId )
  {
    final long sourceProjectId = context.getSourceProjectId( projectId );
    if( sourceProjectId != -1 )
    {
      return sourceProjectId;
    }
    return projectId;
  }

  /**
   * Init global project properties to use the registered ids in import
   */
  public static void initGlobalIdMapping( final AbstractContext context )
  {
    final Project project = context.getProject();
    // Each global object is looked up by a type name and its name or uid, and the id of the
    // returned NameGid becomes the source id of the local object.
    NameGid nameGid = context.getNameGid( "Project", project.getName() );
    context.addSourceId( project.getId(), nameGid.getId() );
    for (final TemplateSet set : project.getTemplateSets() )
    {
      nameGid = context.getNameGid( "TemplateSet", set.getUid() );
      context.addSourceId( set.getId(), nameGid.getId() );
      final PresentationChannel channel = set.getPresentationChannel();
      // A template set without a presentation channel registers only its own id.
      if( channel != null )
      {
        nameGid = context.getNameGid( "PresentationChannel", channel.getName() );
        context.addSourceId( channel.getId(), nameGid.getId() );
      }
    }
  }
}
