/*
 * Holds the dataset data access settings: a table template reference, which is required, and a
 * query, which is optional. verify only checks that a template is set. validate also looks the
 * template UID up in the template store and throws a GomValidationError if nothing is found or if
 * the element is not a table template; each error carries a regex detail and context entries. Only
 * after that does it validate the query against the confirmed template. Because getQuery creates
 * an empty query on demand, hasQuery is the way to test for a query without creating one.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableTemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.TableTemplateReference;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Configuration of the dataset data access.
 *
 * @since 5.2
 */
@GomDoc(
    description = "Configuration of the dataset data access.",
    since = "5.2")
public class DatasetDataAccessConfiguration extends AbstractGomElement implements GomCheckable {

  private static final long serialVersionUID = 1L;

  /**
   * Required template reference; null until setTemplate is called, which verify rejects.
   */
  private GomTemplateUid _template;
  /**
   * Optional query; null until getQuery first creates it, and validate checks it only when it is
   * non-null.
   */
  private GomQuery _query;

  @Override
  protected String getDefaultTag() {
    return "DATASET_DATAACCESS_CONFIGURATION";
  }

  /**
   * Returns the universal identifier of the editing template.
   *
   * @return universal identifier of the editing template
   */
  @GomDoc(
      description = "Universal identifier of the editing template.",
      since = "5.2")
  @Mandatory
  public GomTemplateUid getTemplate() {
    return _template;
  }

  /**
   * Sets the universal identifier of the editing template.
   *
   * @param template universal identifier of the editing template
   */
  public void setTemplate(final GomTemplateUid template) {
    _template = template;
  }

  /**
   * Returns whether a query to be used for entry selection is set.
   *
   * @return {@code true} if a query is set
   */
  public boolean hasQuery() {
    // Reads the field directly, because calling getQuery would create an empty query and turn this
    // result into true.
    return _query != null;
  }
  
  /**
   * Returns the query to be used for entry selection.
   *
   * @return the query to be used for entry selection
   */
  @GomDoc(
      description = "Query to be used for entry selection.",
      since = "5.2")
  public GomQuery getQuery() {
    // Creates the query on first access, so callers can fill it in directly; after this call
    // hasQuery returns true.
    if (_query == null) {
      _query = new GomQuery();
    }
    return _query;
  }
  
  @Override
  public void verify() throws IllegalStateException {
    if (_template == null) {
      throw new IllegalStateException("Template must be defined.");
    }
  }

  @Override
  public void validate(final Context context) throws GomValidationError {
    // Runs first so that _template is non-null before getUid is called on it.
    verify();
    
    final String templateUid = _template.getUid();
    
    final Store store = context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
    final IDProvider element = store.getStoreElement(templateUid, TableTemplate.UID_TYPE);
    if (element == null) {
      final String tag = _template.getGomElementTag();
      // Regex that matches the UID wrapped in the template's tag, allowing spaces inside the angle
      // brackets and capturing the UID; Pattern.quote makes the tag and UID match literally. For
      // example, tag TEMPLATE and UID products match "<TEMPLATE>products</TEMPLATE>".
      final String detail = "< *" + Pattern.quote(tag) + " *>(" + Pattern.quote(templateUid) + ")</ *" + Pattern.quote(tag) + " *>";
      GomValidationError error = new GomValidationError("The referenced table template '" + templateUid + "' is invalid. Please set a valid table template uid", this, detail);
      error.setErrorCode("de.galbevo.firstspirit.access.store.templatestore.gom_TemplateReferenceNotFoundError");
      error.putContext("uid", templateUid);
      error.putContext("sourceType", "Table");
      // Lists the UIDs of the store's table templates so the error can offer valid choices.
      error.putContext("allowed", Arrays.toString(getAllowedTemplateUids(store).toArray()));
      throw error;
    } else if (!(element instanceof TableTemplate)) {
      final String tag = _template.getGomElementTag();
      final String detail = "< *" + Pattern.quote(tag) + " *>(" + Pattern.quote(templateUid) + ")</ *" + Pattern.quote(tag) + " *>";
      GomValidationError error = new GomValidationError("The referenced element '" + templateUid + "' must refer to a table template, but is a '" + element.getClass() + "'. Please set a valid table template uid", this, detail);
      error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_TemplateReferenceTypeInvalid");
      error.putContext("uid", templateUid);
      error.putContext("sourceType", "Table");
      error.putContext("tagetType", element.getClass().getSimpleName());
      throw error;
    }

    if (_query != null) {
      // read-only provider of the referenced table template for the query validation
      final GomTableTemplateProvider templateProvider = new GomTableTemplateProvider() {
        @Override
        public TableTemplateReference getTable() {
          // Always reports the configured template, and setTable discards any change, so query
          // validation cannot redirect the reference.
          return TableTemplateReference.valueOf(templateUid);
        }

        @Override
        public void setTable(final TableTemplateReference table) {
        }
      };
      _query.validate(context, templateProvider, _template);
    }
  }

  /**
   * Collects the UID of each TableTemplate child of the store, in the order the store lists them;
   * the list is used only for the not-found error.
   */
  private ArrayList<String> getAllowedTemplateUids(final Store store) {
    final ArrayList<String> uids = new ArrayList<String>();
    final Listable<TableTemplate> children = store.getChildren(TableTemplate.class, true);
    for (final TableTemplate template : children) {
      uids.add(template.getUid());
    }
    return uids;
  }

}
