/*
 * Collects the entities that a schema select points to through equality constraints on fs_id or
 * fs_gid attributes and turns them into reference entries. The two public entry points differ in
 * where they get the select and schema (a query, or a data collection's master-language select)
 * and in the session flag; both feed getEntityReferencesBasedOnSelect. That method filters the
 * constraint tree with getEntityReferencingConstraints, then getEntityReferences resolves each
 * kept constraint by running a one-constraint select in the session, and the resulting EntityRef
 * values, deduplicated in a HashSet, become ContentReferenceEntry objects.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.server.reference.ContentRefDTO;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.ComposedConstraint;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * A class with methods to find entity references in a store schema,
 * especially in query selects.
 */
public class QueryReferenceUtil
{
   /**
    * Passed as the category argument to every Logging call in this class.
    */
   private static final Class<?> LOGGER = QueryReferenceUtil.class;

   /**
    * Finds entity references in the query's select statement.
    * Entity references are fs_id or fs_gid attributes in constraints of the select statement,
    * which might resolve to a single entity.
    *
    * @param query   the query to be checked. Must not be null.
    * @return a set of entity references found in the select. Empty if no such references found.
    */
   public static Set<ReferenceEntry> createEntityReferences( final Query query )
   {
      final Select select = query.getSelectStatement();
      // A query without a select statement has no constraints to inspect, so an empty immutable
      // set is returned before the schema is touched.
      if( select == null )
      {
         return Collections.emptySet();
      }
      final Schema schema = query.getSchema();
      final Set<ReferenceEntry> refs = new HashSet<ReferenceEntry>();
      // The query path always uses a non-exclusive session and non-exclusive entries; results are
      // copied into a fresh mutable HashSet.
      refs.addAll( getEntityReferencesBasedOnSelect( select, schema, false ) );

      return refs;
   }

   /**
    * Finds entity references in the data collection's select statement.
    * Entity references are fs_id or fs_gid attributes in constraints of the select statement,
    * which might resolve to a single entity.
    *
    * @param content2Params the content2params to be checked. Must not be null.
    * @param release        passed on to the schema session and the created reference entries.
    * @return a set of entity references found in the select. Empty if no such references found
    * or if the lookup fails.
    */
   public static Set<ReferenceEntry> createEntityReferences( final Content2Params content2Params,
                                                             final boolean release )
   {
      try
      {
         // Only the select for the project's master language is inspected.
         final Select select = content2Params.getSelect( content2Params.getProject().getMasterLanguage() );
         final Schema schema = content2Params.getTableTemplate().getSchema();

         return getEntityReferencesBasedOnSelect( select, schema, release );
      }
      catch( RuntimeException e )
      {
         // Any runtime failure while fetching the select or schema or while querying is logged at
         // debug level only and reported as no references, so callers cannot tell a failure from
         // an empty result.
         Logging.logDebug( e.toString(), e, LOGGER );
         return Collections.emptySet();
      }
   }

   private static Set<ReferenceEntry> getEntityReferencesBasedOnSelect( final Select select,
                                                                        final Schema schema,
                                                                        final boolean exclusive )
   {
      // get all equal constraint based entity referencing constraints
      final List<Equal> result = getEntityReferencingConstraints( select );

      // get entity refs from referencing constraints.
      final UserService userService = schema.getProject().getUserService();
      // The flag chosen by the caller (false for queries, the release flag for data collections)
      // selects the session and is handed to every ContentReferenceEntry built below.
      final Session session = schema.getSession( exclusive );
      final Set<EntityRef> entityRefs = QueryReferenceUtil.getEntityReferences( select, result, session );

      // transform the entities refs into 'normal' content references
      // based on gid and fs_id.
      final Set<ReferenceEntry> entityReferences = new HashSet<ReferenceEntry>();
      for( EntityRef entityRef : entityRefs )
      {
         final Entity entity = entityRef.getEntity();
         // A resolved entity yields an entry built from the entity itself; an unresolved ref with
         // a gid yields a DTO of schema uid, entity type name and gid; otherwise the fs_id is
         // wrapped as a one-element key-value array.
         if( entity != null )
         {
            entityReferences.add( new ContentReferenceEntry( userService, schema, entity, exclusive ) );
         }
         else if( entityRef.getGid() != null )
         {
            entityReferences.add( new ContentReferenceEntry( userService,
                                                             new ContentRefDTO( schema.getUid(), entityRef.getEntityType().getName(), entityRef.getGid()),
                                                             userService.getConnection().isRemote(),
                                                             exclusive ) );
         }
         else
         {
            Object[] keyValues = { entityRef.getFsId() };
            entityReferences.add( new ContentReferenceEntry( userService,
                                                             new ContentRefDTO( schema.getUid(), entityRef.getEntityType().getName(), keyValues ),
                                                             userService.getConnection().isRemote(),
                                                             exclusive ) );
         }
      }

      return entityReferences;
   }

   static Set<EntityRef> getEntityReferences( final Select select,
                                              final List<Equal> equalConstraints,
                                              final Session session )
   {
      // A HashSet relying on EntityRef.equals, so an entity reached through several constraints is
      // kept once.
      final Set<EntityRef> entityReferences = new HashSet<EntityRef>();

      // each constraint is processed on its own
      final String sourceEntityTypeName = select.getEntityTypeName();
      final de.galbevo.or.schema.Schema orSchema = session.getSchema();
      final EntityType sourceEntityType = orSchema.getEntityType( sourceEntityTypeName );

      for( Equal equalConstraint : equalConstraints )
      {
         final String attributeName = equalConstraint.getAttributeName();
         // access all referenced entities from the constraints attribute
         final List<String> refs = new ArrayList<String>();
         // A dotted name such as author.fs_id is split into the segments author and fs_id; a plain
         // name like fs_id stays one segment.
         if( attributeName.indexOf( '.' ) > -1 )
         {
            // navigate through references. first, split the reference string
            final StringTokenizer path = new StringTokenizer( attributeName, "." );
            while( path.hasMoreTokens() )
            {
               final String name = path.nextToken();
               if( name.isEmpty() )
               {
                  continue;
               }
               refs.add( name );
            }
         }
         else
         {
            // direct referenced below the source
            refs.add( attributeName );
         }

         // now walk through the reference names, following composed attributes
         EntityType currentType = sourceEntityType;
         // Walking author.fs_id from the select's entity type: if author is a composed attribute,
         // currentType becomes its target type; then fs_id, an identifier segment, triggers a
         // lookup on that type. Segments that are missing or not composed leave currentType
         // unchanged.
         for( String ref : refs )
         {
            if( isIdentifierAttributeName( ref ) )
            {
               final Object value = equalConstraint.getValue();

               // fetch entity based on found constraint value
               final Select currentSelect = session.createSelect( currentType.getName() );
               final Equal currentConstraint;
               // The lookup repeats the original comparison with only the current segment as
               // attribute name, because it runs directly on currentType rather than on the source
               // type.
               if( value instanceof Parameter )
               {
                  currentConstraint = new Equal( ref, (Parameter) value );
               }
               else
               {
                  currentConstraint = new Equal( ref, value );
               }

               currentSelect.setConstraint( currentConstraint );
               // A parameter-bound lookup gets its value copied from the outer select under the
               // same identifier before the query runs.
               if( value instanceof Parameter )
               {
                  //resolve value of current select
                  final String identifier = ( ( Parameter ) value ).getIdentifier();
                  currentSelect.setParameter( identifier, select.getParameterValue( identifier ) );
               }

               final EntityList results = session.executeQuery( currentSelect );

               // Only the first row is used; an empty result leaves the reference unresolved and
               // falls through to recording the raw identifier value.
               final Entity entity = !results.isEmpty() ? results.get( 0 ) : null;

               if( entity != null )
               {
                  // reference is resolved to a valid entity
                  entityReferences.add( new EntityRef( entity ) );
               }
               else
               {
                  // add entity gid or fs_ids as potentially reference target
                  final Object paramValue;
                  final Class<?> valueClass;
                  // For parameters the value class comes from the parameter and the value from the
                  // outer select; for literals both come from the literal itself.
                  if( value instanceof Parameter )
                  {
                     final Parameter param = ( Parameter ) value;
                     valueClass = param.getValueClass();
                     paramValue = select.getParameterValue( param.getIdentifier() );
                  }
                  else
                  {
                     valueClass = value.getClass();
                     paramValue = value;
                  }

                  // A UUID value is kept as a gid, giving EntityRef(gid, currentType); any Number,
                  // such as Integer 42, is widened to the fs_id 42L; other types are only logged
                  // and add no reference.
                  if( valueClass == UUID.class )
                  {
                     entityReferences.add( new EntityRef( ( UUID ) paramValue, currentType ) );
                  }
                  else if( Number.class.isAssignableFrom( valueClass ) )
                  {
                     entityReferences.add( new EntityRef( ( ( Number ) paramValue ).longValue(), currentType ) );
                  }
                  else
                  {
                     Logging.logWarning( "unexpected value type '" + valueClass + '\'', LOGGER );
                  }
               }
            }
            else
            {
               if( currentType.containsAttribute( ref ) )
               {
                  final Attribute<?> attribute = currentType.getAttribute( ref );
                  if( attribute instanceof ComposedAttribute )
                  {
                     currentType = ( ( ComposedAttribute ) attribute ).getTargetType();
                  }
               }
            }
         }
      }

      return entityReferences;
   }

   /**
    * Returns an empty immutable list when the select has no constraint; otherwise a new list
    * filled by a depth-first walk of the constraint tree.
    */
   static List<Equal> getEntityReferencingConstraints( final Select select )
   {
      final Constraint constraint = select.getConstraint();
      if( constraint != null )
      {
         final List<Equal> result = new ArrayList<Equal>();
         fillEntityReferencingConstraints( constraint, select, result );
         return result;
      }


      return Collections.emptyList();
   }

   private static void fillEntityReferencingConstraints( final Constraint constraint,
                                                         final Select select,
                                                         final List<Equal> result )
   {
      // Only EQUAL constraints on identifier attributes are kept, composed constraints are
      // descended child by child, and other types are ignored; for example (fs_id = 5 AND title =
      // x) keeps only fs_id = 5.
      if( constraint.getType() == Constraint.Type.EQUAL )
      {
         final Equal equal = ( Equal ) constraint;
         final String attributeName = equal.getAttributeName();
         if( isIdentifierAttributeName( attributeName ) )
         {
            final Object value = equal.getValue();
            // A parameter-bound comparison is kept only if the select defines that parameter with
            // a non-null value; literal comparisons are kept as they are.
            if( value instanceof Parameter )
            {
               // only use the constraint if the parameter is set and has a value
               final Parameter param = ( Parameter ) value;
               if( select.containsParameter( param.getIdentifier() ) )
               {
                  final Object parameterValue = select.getParameterValue( param.getIdentifier() );
                  if( parameterValue != null )
                  {
                     result.add( equal );
                  }
               }
            }
            else
            {
               result.add( equal );
            }
         }
      }
      else if( constraint instanceof ComposedConstraint )
      {
         final List<Constraint> constraints = ( ( ComposedConstraint ) constraint ).getConstraints();
         for( Constraint childConstraint : constraints )
         {
            fillEntityReferencingConstraints( childConstraint, select, result );
         }
      }
   }

   private static boolean isIdentifierAttributeName( final String attributeName )
   {
      // Matches by suffix, so dotted paths such as author.fs_id and author.fs_gid also count as
      // identifier names.
      return attributeName.endsWith( "fs_id" ) || attributeName.endsWith( "fs_gid" );
   }

   /**
    * Holds one referenced entity, either resolved (entity, gid, technical id and type set) or
    * unresolved with only a gid or only an fs_id plus the type the lookup ran against.
    */
   static class EntityRef
   {
      Entity _entity;
      UUID _gid;
      Long _fsId;
      private final EntityType _entityType;

      EntityRef( final Entity entity )
      {
         _entity = entity;
         _gid = _entity.getGid();
         _fsId = ContentUtil.getTechnicalId( _entity );
         _entityType = _entity.getEntityType();
      }

      EntityRef( final UUID gid, final EntityType entityType )
      {
         _gid = gid;
         _entityType = entityType;
      }

      EntityRef( final Long fsId, final EntityType entityType )
      {
         _fsId = fsId;
         _entityType = entityType;
      }

      public Entity getEntity()
      {
         return _entity;
      }

      public Long getFsId()
      {
         return _fsId;
      }

      public UUID getGid()
      {
         return _gid;
      }

      @Override
      public boolean equals( final Object obj )
      {
         if( obj == null )
         {
            return false;
         }

         if( obj.getClass() != EntityRef.class )
         {
            return false;
         }

         final EntityRef ref = ( EntityRef ) obj;
         // Equality uses the gid when this ref has one and falls back to the fs_id otherwise;
         // entity and entity type are not compared.
         if( _gid != null )
         {
            return Objects.equal( _gid, ref._gid );
         }
         return Objects.equal( _fsId, ref._fsId );
      }

      @Override
      public int hashCode()
      {
         if( _gid != null )
         {
            // Mirrors equals: hashes the gid if present, else the fs_id, each XORed with 0x17; a
            // ref with neither hashes to -1.
            return _gid.hashCode() ^ 0x17;
         }
         return _fsId != null ? _fsId.hashCode() ^ 0x17 : -1;
      }

      public EntityType getEntityType()
      {
         return _entityType;
      }
   }
}
