/*
 * Builds each query constraint declared by WithFactory by handing the arguments to a constraint
 * class. Most cases go through a constructor, and the creation, edit, data and meta-data cases go
 * through static factory methods. The class holds no fields, so calls don't affect one another and
 * may come in any order. Only the Content2 variants do real work: they read the node's stored
 * select for the project's master language and may merge a caller's select into it.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.search.query.Direction;
import de.galbevo.firstspirit.search.query.constraint.AggregationConstraint;
import de.galbevo.firstspirit.search.query.constraint.AggregationConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraint;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.DataConstraint;
import de.galbevo.firstspirit.search.query.constraint.DataConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.DistinctConstraint;
import de.galbevo.firstspirit.search.query.constraint.DistinctConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.ElementTypeConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementTypeConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.IdConstraint;
import de.galbevo.firstspirit.search.query.constraint.IdConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.IdTaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.MetaDataConstraint;
import de.galbevo.firstspirit.search.query.constraint.ModificationConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.ModificationConstraintProviderImpl;
import de.galbevo.firstspirit.search.query.constraint.ReferenceConstraint;
import de.galbevo.firstspirit.search.query.constraint.StateConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.StateConstraintProviderImpl;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypeConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.TypeConstraintProviderImpl;
import de.galbevo.firstspirit.search.query.constraint.TypedFilterConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypedFilterConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.UserConstraintImpl;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.UserProperty;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.SelectUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class WithFactoryImpl implements WithFactory {

  @Override
  public IdConstraintProvider id(final Long id) {
    return new IdConstraint(id);
  }

  @Override
  public IdConstraintProvider ids(final Long... ids) {
    // Arrays.asList yields a fixed-size list backed by the varargs array, so a caller passing an
    // existing Long[] shares that array with the list handed over.
    return new IdConstraint(Arrays.asList(ids));
  }

  @Override
  public IdConstraintProvider ids(final Collection<Long> ids) {
    // The collection is handed on as given; no copy is made here.
    return new IdConstraint(ids);
  }

  @Override
  public TypeConstraintProvider type() {
    return new TypeConstraintProviderImpl();
  }

  @Override
  public ReferenceConstraint reference(final Direction direction) {
    // Covariant return: the interface promises a StoreElementConstraint, and this gives callers of
    // the implementation the ReferenceConstraint type.
    return new ReferenceConstraint(direction);
  }

  @Override
  public AggregationConstraint aggregating() {
    return new AggregationConstraintImpl();
  }

  @Override
  public DistinctConstraint distinct() {
    return new DistinctConstraintImpl();
  }

  @Override
  public TypedFilterConstraint typedFilter(final Filter.TypedFilter<IDProvider> filter) {
    return new TypedFilterConstraintImpl(filter);
  }

  @Override
  public ElementTypeConstraint elementType(final List<Class<? extends StoreElement>> types) {
    // requireNonNull throws NullPointerException at once for a null list; the list's entries are
    // not checked here.
    return new ElementTypeConstraintImpl(Objects.requireNonNull(types));
  }

  @Override
  public UserConstraintImpl user(final long userId, final UserProperty... properties) {
    // user() and group() build the same class. Only the Kind value says whether the id names a
    // user or a group.
    return new UserConstraintImpl(userId, UserConstraintImpl.Kind.USER, properties);
  }

  @Override
  public UserConstraintImpl group(final long groupId, final UserProperty... properties) {
    return new UserConstraintImpl(groupId, UserConstraintImpl.Kind.GROUP, properties);
  }

  @Override
  public ContentConstraint content(final TableTemplate tableTemplate) {
    // Schema and entity type come from the template, and no select is passed, unlike the Content2
    // variants.
    return new ContentConstraintImpl(tableTemplate.getSchema(), tableTemplate.getEntityType());
  }

  @Override
  public ContentConstraint content(final Content2 contentNode) {
    // Delegates with a null additional select, so only the node's own select applies.
    return content(contentNode, null);
  }

  @Override
  public ContentConstraint content(final Content2 contentNode, final Select additionalSelect) {
    // The select is read for the project's master language only; no other language is consulted
    // here.
    final Select contentSelect = contentNode.getContent2Params()
            .getSelect(contentNode.getProject().getMasterLanguage());
    // With an additional select, both go to SelectUtil.merge as a two-element list with the
    // additional one first, so a caller's filter and the node's select become one merged select.
    // Without one, the node's select is used unchanged.
    final Select select = additionalSelect != null ? SelectUtil.merge(Arrays.asList(additionalSelect, contentSelect), null) : contentSelect;
    return new ContentConstraintImpl(contentNode.getSchema(), contentNode.getEntityType(), select);
  }

  @Override
  public TaskConstraint taskId(long taskId) {
    // taskId() and workflowId() share IdTaskConstraint; the Kind value decides whether the number
    // is a task id or a workflow id.
    return new IdTaskConstraint(taskId, IdTaskConstraint.Kind.TASK);
  }

  @Override
  public TaskConstraint workflowId(long workflowId) {
    return new IdTaskConstraint(workflowId, IdTaskConstraint.Kind.WORKFLOW);
  }

  @Override
  public StateConstraintProvider state() {
    return new StateConstraintProviderImpl();
  }

  @Override
  public ModificationConstraintProvider beingCreated() {
    // Creation and edit states come from separate static factories of the same class.
    return ModificationConstraintProviderImpl.onCreation();
  }

  @Override
  public ModificationConstraintProvider beingEdited() {
    return ModificationConstraintProviderImpl.onEdit();
  }

  @Override
  public DataConstraint data(DataProperty... properties) {
    return DataConstraintImpl.onData(properties);
  }

  @Override
  public MetaDataConstraint metaData(DataProperty... properties) {
    // Compared with data(), only the factory differs. Its result must be assignable to
    // MetaDataConstraint for this to compile.
    return DataConstraintImpl.onMetaData(properties);
  }
}
