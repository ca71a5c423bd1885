/*
 * Refers to a stored query by its uid, given in the name attribute, and holds PARAM children as
 * the query's parameters. verify only checks that the uid is set. validate(context) looks the uid
 * up in the template store and, if it resolves to a Query, throws GomValidationError for the first
 * PARAM whose name the query's select statement does not contain. The three-argument validate
 * first requires the uid to resolve to a Query whose result table name equals the table template's
 * entity type name, and only then runs validate(context).
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.or.query.Select;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reference to a query by its uid, with parameters given as <code>PARAM</code> tags.
 *
 */
public class GomQuery
  extends AbstractGomList<GomParamImpl>
  implements GomCheckable, GomUidProviding, GomUidTypeProviding {

  private static final long serialVersionUID = 0;
  public static final String TAG = "QUERY";

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * The query uid, returned by both getName and getUid.
   */
  private String _queryUid;

  @GomDoc(description = "Uid of the query.", since = "4.2.410")
  @Mandatory
  public String getName() {
    return _queryUid;
  }

  public void setName(final String queryUid) {
    _queryUid = queryUid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    mappings.put("PARAM", GomParamImpl.class);
    return mappings;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void verify() throws IllegalStateException {
    // Runs the inherited list checks before the uid check.
    super.verify();
    if(getName() == null) {
      throw new IllegalStateException("Must provide query uid in attribute 'name'");
    }
  }

  public void validate(final Context context, final GomTableTemplateProvider table, final GomElement gomTableElement) {
    // The table template obtained here supplies the entity type compared with the query's result
    // table below.
    TableTemplate tableTemplate = AbstractGomTableTemplateElement.validateTableTemplate(context, table.getTable(), gomTableElement);

    final IDProvider elementProvider = context.getUserService().getTemplateStore().getStoreElement(getName(), Query.UID_TYPE);
    // A uid that does not resolve, or resolves to something other than a Query, goes to the else
    // branch and raises the NoSuchQuery error.
    if(elementProvider != null && elementProvider instanceof Query) {
      final String queryEntityTypeName = ((Query)elementProvider).getResultTableName();

      // For example, a table whose entity type is named Product and a query whose result table is
      // Product pass on to parameter validation; any other pair throws the mismatch error.
      if(!Objects.equal(tableTemplate.getEntityType().getName(), queryEntityTypeName)) {
          // Matches name="uid" or name='uid' with optional spaces before and after the equals
          // sign; Pattern.quote makes the uid literal, so uid a.b matches name = "a.b" but not
          // name="axb".
          String detail = "\\bname *= *[\"\'](" + Pattern.quote(getName()) + ")[\"\']";
          GomValidationError error = new GomValidationError("The entity type \'" + queryEntityTypeName + " of query \'" + getName() +
              " does not match the entity type \'" + tableTemplate.getEntityType() + "\' specified by table \'" + table.getTable().getName() + "\'", this, detail);
          error.setErrorCode("fs-resource.fs.access.exception_QueryEntityTypeMismatch");
          error.putContext("queryEntityType", queryEntityTypeName);
          error.putContext("queryUid", getName());
          error.putContext("tableEntityType", tableTemplate.getEntityType().getName());
          error.putContext("tableUid", table.getTable().getName());
          throw error;
        }
      // Reached only when the entity types match.
      validate(context);
    }else{
      final String detail = "\\bname *= *[\"\'](" + Pattern.quote(getName()) + ")[\"\']";
      GomValidationError error = new GomValidationError("The referenced query \'" + getName() + "\' does not exist.", this, detail);
      error.setErrorCode("fs-resource.fs.access.exception_NoSuchQuery");
      error.putContext("uid", getName());
      throw error;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(final Context context) throws GomValidationError {
    // Repeats the checks of verify, so a missing uid throws IllegalStateException here rather than
    // GomValidationError.
    super.verify();
    if(getName() == null) {
      throw new IllegalStateException("Must provide query uid in attribute 'name'");
    }
    final IDProvider elementProvider = context.getUserService().getTemplateStore().getStoreElement(getName(), Query.UID_TYPE);
    Iterator<GomParamImpl> paramIter = iterator();
    // If the uid resolves to no Query, the params are not checked and the method returns without
    // error.
    if(elementProvider instanceof Query) {
      Query query = (Query) elementProvider;
      final Select select = query.getSelectStatement();

      // Stops at the first unknown param, so later unknown params are not reported in the same
      // run.
      while(paramIter.hasNext()) {
        GomParamImpl gomParam = paramIter.next();
        if(!select.containsParameter(gomParam.getName())) {
          String detail = "\\bname *= *[\"\'](" + Pattern.quote(gomParam.getName()) + ")[\"\']";
          // The error is attached to the offending param element, and its detail pattern is built
          // from that param's name rather than the query uid.
          GomValidationError error = new GomValidationError("The param \'" + gomParam.getName() +
              "\' is no valid param identifier of query \'" + getName() + '\'', gomParam, detail);
          error.setErrorCode("fs-resource.fs.access.exception_QueryParamIdentifierMismatch");
          error.putContext("param", gomParam.getName());
          error.putContext("queryUid", getName());
          throw error;
        }
      }
    }
  }

  @Override
  public String getUid() {
    return _queryUid;
  }

  @Override
  public IDProvider.UidType getUidType() {
    // Paired with getUid so the uid is looked up among queries.
    return Query.UID_TYPE;
  }
}
