/*
 * Declares the builders for the constraints that fill a query's with() part. They come in four
 * groups: general ones on ids, types, data and references; user and group ones; content ones; and
 * task ones. Each method only states the constraint type it returns, and WithFactoryImpl supplies
 * the objects.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.search.query.Direction;
import de.galbevo.firstspirit.search.query.constraint.AggregationConstraint;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraint;
import de.galbevo.firstspirit.search.query.constraint.DataConstraint;
import de.galbevo.firstspirit.search.query.constraint.DistinctConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementTypeConstraint;
import de.galbevo.firstspirit.search.query.constraint.GroupConstraint;
import de.galbevo.firstspirit.search.query.constraint.IdConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.MetaDataConstraint;
import de.galbevo.firstspirit.search.query.constraint.ModificationConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.StateConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.StoreElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypeConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.TypedFilterConstraint;
import de.galbevo.firstspirit.search.query.constraint.UserConstraint;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.UserProperty;
import de.galbevo.or.query.Select;

import java.util.Collection;
import java.util.List;

/**
 * Factory interface for generating the <c>with()</c> statements in Queries.
 *
 * @see SelectFactory
 */
public interface WithFactory {

  //
  // general
  //

  IdConstraintProvider id(Long id);

  /**
   * Varargs form of the id lookup. WithFactoryImpl turns the array into a list for the same
   * IdConstraint that the collection form builds.
   */
  IdConstraintProvider ids(Long... ids);

  IdConstraintProvider ids(Collection<Long> ids);

  TypeConstraintProvider type();

  DataConstraint data(final DataProperty... properties);

  MetaDataConstraint metaData(final DataProperty... properties);

  /**
   * WithFactoryImpl narrows this return type to ReferenceConstraint, so code holding the
   * implementation gets the concrete class.
   */
  StoreElementConstraint reference(Direction direction);

  AggregationConstraint aggregating();

  DistinctConstraint distinct();

  TypedFilterConstraint typedFilter(Filter.TypedFilter<IDProvider> filter);

  ElementTypeConstraint elementType(final List<Class<? extends StoreElement>> types);

  //
  // user
  //

  UserConstraint user(long userId, UserProperty... properties);

  /**
   * Shares UserConstraint as its return type with user(). The implementation tells the two apart
   * by a kind value, not by type.
   */
  GroupConstraint group(long groupId, UserProperty... properties);

  //
  // displaytemplate
  //

  ContentConstraint content(final TableTemplate tableTemplate);

  ContentConstraint content(final Content2 contentNode);

  /**
   * WithFactoryImpl merges a non-null additional select with the node's own select. The
   * one-argument form passes null.
   */
  ContentConstraint content(final Content2 contentNode, final Select additionalSelect);

  //
  // task
  //

  TaskConstraint taskId(long taskId);

  /**
   * Like taskId(), this returns a plain TaskConstraint. The number counts as a workflow id only
   * through the kind the implementation stores.
   */
  TaskConstraint workflowId(long workflowId);

  StateConstraintProvider state();

  ModificationConstraintProvider beingEdited();

  ModificationConstraintProvider beingCreated();
}
