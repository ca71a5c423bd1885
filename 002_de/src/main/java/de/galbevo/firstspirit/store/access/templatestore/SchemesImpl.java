/*
 * Represents the SCHEMES subroot of the template store, a schema container whose name is derived
 * and which cannot be renamed or deleted. It looks up schemas by UID through the store, lists the
 * project's layers, and finds table templates by ID through the template store root. Against other
 * subroots it sorts by the fixed position 6, and against any other element it uses the inherited
 * ordering.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.List;
import java.util.Map;

/**
 * Representaion of a SCHEMES subroot in the template store.
 *
 */
public class SchemesImpl extends SchemaContainerImpl implements Schemes, SubRoot {
  SchemesImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    super(store, DefaultStoreElement.class.cast(parent), attributes);
  }

  public String getTagName() {
    return "SCHEMES";
  }

  /**
   * Renaming is ignored because getName builds the name from element type and ID.
   */
  public void setName(String name) { /* no - OP */}

  public String getName() {
    // The result is the element type followed by the ID in parentheses, such as "SCHEMES (ID=42)"
    // when the type is SCHEMES and the ID is 42.
    return getElementType()+" (ID="+getId()+')';
  }


  public Schema getSchemaByName(String uid) {
    // The lookup runs across the whole store with the schema UID type and does not check that the
    // schema lies under this node.
    return (Schema)getStore().getStoreElement(uid, Schema.UID_TYPE);
  }

  public String[] getLayerNames() {
    List<String> layers = getProject().getLayers();
    return layers.toArray(new String[layers.size()]);
  }

  public TableTemplate getTableTemplateByTemplateID(long id) {
    Template template = TemplateStoreRootImpl.class.cast(getStore()).getTemplateById(id);
    // Gives null both for an unknown ID and for an ID that belongs to a template of another kind.
    if (template instanceof TableTemplate) {
      return (TableTemplate)template;
    } else {
      return null;
    }
  }


  @Override
  public final int getPosition() {
    return 6;
  }

  @Override
  protected void checkDeletePermission() throws SecurityException {
    // This always throws, so this subroot can never be deleted.
    throw new SecurityException("not allowed to delete template store subroot Schemes");
  }

  @Override
  public int compareTo(StoreElement e) {
    if (e instanceof SubRoot) {
      return this.compareTo((SubRoot)e);
    } else {
      return super.compareTo(e);
    }
  }

  public int compareTo(SubRoot e) {
    // For example, comparing this node (position 6) with a subroot at position 2 gives +1, so
    // Schemes sorts after it, and equal positions give 0.
    return (getPosition() < e.getPosition()) ? -1 : ((getPosition() > e.getPosition()) ? +1 : 0);
  }
}
