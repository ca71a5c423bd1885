/*
 * Re-links entity references read from a SAX stream: for each SOURCE entity, the attribute named
 * by ATTR is emptied and then filled with the TARGET entities listed under it. ENTITY_REFS must
 * enclose everything, since its start opens the session used by every lookup and commit and its
 * end commits the remainder. REFS selects the source entity type. Entities are located through the
 * EntityIdMap first and by GID second, and the session is committed after every 100 found sources.
 * The source and target of each newly added link are collected for getChangedEntities.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.store.access.feature.EntityIdMap;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FeatureForeignKeyHandler extends DefaultHandler {

  private static final int BLOCK_SIZE = 100;

  private static final Class<?> LOGGER = FeatureForeignKeyHandler.class;

  private final SchemaImpl _schema;

  private final EntityIdMap _idMap;

  /**
   * Gets the source and target of each link whose target was not already referenced before the
   * attribute was cleared.
   */
  private final Set<EntityIdentifier> _changedEntities;

  /**
   * GIDs the current attribute referenced before clearTargetEntity emptied it; refilled for every
   * ATTR element.
   */
  private final Set<UUID> _oldTargets;

  private Session _session;

  private EntityType _sourceEntityType;

  private EntityType _targetEntityType;

  private Entity _sourceEntity;

  private Entity _targetEntity;

  private Attribute<?> _attribute;

  /**
   * Counts found SOURCE elements across the whole document, for the block commit in endElement.
   */
  private int _counter;

  FeatureForeignKeyHandler( final SchemaImpl schema, final EntityIdMap idMap )
  {
    _schema = schema;
    _idMap = idMap;
    _session = null;
    _changedEntities = new HashSet<EntityIdentifier>();
    _oldTargets = new HashSet<UUID>();
  }

  Set<EntityIdentifier> getChangedEntities()
  {
    return _changedEntities;
  }

  @Override
  public void startElement( final String uri, final String localName, final String qName, final Attributes attributes )
  {
    if ( "ENTITY_REFS".equals( qName ) ) {
      _session = _schema.getSession( false );
    }
    else if ( "REFS".equals( qName ) ) {
      final String sourceType = attributes.getValue( "sourceType" );
      _sourceEntityType = getOrSchema().getEntityType( sourceType );
      if ( _sourceEntityType == null ) {
        Logging.logWarning( "Entity type '" + sourceType + "' not found in schema '" + _schema.getUid() + '\'', 
         LOGGER );
      }
    }
    else if ( "SOURCE".equals( qName ) ) {
      if ( _sourceEntityType != null ) {
        // A source that cannot be found leaves _sourceEntity null, so its ATTR and TARGET children
        // are ignored and it is not counted.
        _sourceEntity = findEntity( _sourceEntityType, attributes.getValue( "uuid" ) );
        if ( _sourceEntity != null ) {
          _counter++;
        }
      }
    }
    else if ( "ATTR".equals( qName ) ) {
      if ( _sourceEntity != null && _sourceEntityType != null ) {
        final String attributeName = attributes.getValue( "name" );
        // Both lookups must precede clearTargetEntity, which reads _attribute; with an unknown
        // attribute the current references stay untouched and addTargetEntity adds nothing.
        _attribute = _sourceEntityType.getAttribute( attributeName );
        if ( _attribute == null ) {
          Logging.logWarning( "Attribute '" + attributeName + "' not found in entity type '" + _sourceEntityType.getName() + '\'', 
           LOGGER );
        }
        final String targetType = attributes.getValue( "targetType" );
        _targetEntityType = getOrSchema().getEntityType( targetType );
        if ( _targetEntityType == null ) {
          Logging.logWarning( "Entity type '" + targetType + "' not found in schema '" + _schema.getUid() + '\'', 
           LOGGER );
        }
        // Clearing at the start of ATTR makes the TARGET list replace the stored references
        // instead of adding to them.
        clearTargetEntity();
      }
    }
    else if ( "TARGET".equals( qName ) ) {
      if ( _targetEntityType != null ) {
        _targetEntity = findEntity( _targetEntityType, attributes.getValue( "uuid" ) );
        if ( _targetEntity != null ) {
          addTargetEntity();
        }
      }
    }
  }

  @Override
  public void endElement( final String uri, final String localName, final String qName )
  {
    if ( "ENTITY_REFS".equals( qName ) ) {
      commit();
    }
    else if ( "REFS".equals( qName ) ) {
      _sourceEntityType = null;
    }
    else if ( "SOURCE".equals( qName ) ) {
      _sourceEntity = null;
      // Runs after every SOURCE, found or not. Example: the ends of the 100th and 200th found
      // sources commit. A repeated check at the same count commits only if the session has
      // changes.
      if ( _counter % BLOCK_SIZE == 0 ) {
        commit();
      }
    }
    else if ( "ATTR".equals( qName ) ) {
      _attribute = null;
      _targetEntityType = null;
    }
    else if ( "TARGET".equals( qName ) ) {
      _targetEntity = null;
    }
  }

  /**
   * The EntityIdMap turns the GID into an FS id for a lookup by type name; when that yields
   * nothing, the GID is looked up directly. Each miss is logged, and a null GID returns null
   * without any lookup.
   */
  private Entity findEntity( final EntityType type, final String uuid )
  {
    Entity entity = null;
    if ( uuid != null ) {
      final Long fsId = _idMap.getFsId( uuid );
      if ( fsId != null ) {
        entity = _session.find( type.getName(), fsId.longValue() );
      }
      else {
        Logging.logWarning( "Entity '" + uuid + "' not found in GID registry '" + _schema.getUid() 
         + "(entity type=" + type.getName() + ")'", LOGGER );
      }
      if ( entity == null ) {
        entity = _session.find( type, uuid );
        if ( entity == null ) {
          Logging.logWarning( "Entity " + uuid + "' not found in schema '" + _schema.getUid() 
           + "(entity type=" + type.getName() + ")'", LOGGER );
        }
      }
    }
    return entity;
  }

  Schema getOrSchema()
  {
    return _schema.getOrSchema();
  }

  private void commit() throws IllegalAccessError {
    // Commits only pending changes; the session is rolled back only when the commit fails, before
    // the error is rethrown as IllegalStateException.
    if ( _session.hasChanges() ) {
    	try {
	      _session.commit( "Feature data import" );
    	} catch ( ORException e ) {
              Logging.logError( "Unable to commit: " + e.getMessage(), e, LOGGER );
              _session.rollback();
              throw new IllegalStateException( "Unable to commit: " + e.getMessage(), e );
    	}
    }
  }

  private void clearTargetEntity()
  {
    // Aggregate and list attributes are emptied in place and a single entity attribute is set to
    // null; in each case the old target GIDs are recorded first.
    if ( _sourceEntity != null && _attribute != null ) {
      _oldTargets.clear();
      if ( _attribute instanceof AggregateAttribute ) {
        final PersistentList list = _sourceEntity.getValue( (AggregateAttribute) _attribute );
        if ( list != null ) {
          addOldTargets( list );
          list.clear();
        }
      }
      else if ( _attribute instanceof EntityAttribute ) {
        addOldTarget();
        _sourceEntity.setValue( _attribute, null );
      }
      else if ( _attribute instanceof ListAttribute ) {
        final PersistentList list = _sourceEntity.getValue( (ListAttribute) _attribute );
        if ( list != null ) {
          addOldTargets( list );
          list.clear();
        }
      }
    }
  }

  private void addTargetEntity()
  {
    if ( _sourceEntity != null && _attribute != null && _targetEntity != null ) {
      if ( _attribute instanceof AggregateAttribute ) {
        final PersistentList list = _sourceEntity.getValue( (AggregateAttribute) _attribute );
        if ( list != null ) {
          list.add( _targetEntity );
        }
      }
      else if ( _attribute instanceof EntityAttribute ) {
        _sourceEntity.setValue( (EntityAttribute) _attribute, _targetEntity );
      }
      else if ( _attribute instanceof ListAttribute ) {
        final PersistentList list = (PersistentList) _sourceEntity.getValue( _attribute );
        if ( list != null ) {
          list.add( _targetEntity );
        }
      }
      // Example: if the source pointed at target T before clearing, re-adding T records nothing,
      // while adding a new target U records both the source and U.
      if ( !_oldTargets.contains( _targetEntity.getGid() ) ) {
        _changedEntities.add( new EntityIdentifier( _sourceEntity ) );
        _changedEntities.add( new EntityIdentifier( _targetEntity ) );
      }
    }
  }

  private void addOldTarget()
  {
    assert _sourceEntity != null;
    assert _attribute != null;
    final Entity oldTarget = (Entity) _sourceEntity.getValue( _attribute );
    if ( oldTarget != null ) {
      _oldTargets.add( oldTarget.getGid() );
    }
  }

  private void addOldTargets( final PersistentList list )
  {
    if ( list != null ) {
      for ( final Entity oldTarget : list ) {
        _oldTargets.add( oldTarget.getGid() );
      }
    }
  }
}
