/*
 * Models a provider element that names a module component and holds a list of PARAM children.
 * verify only requires a non-empty name. validate also resolves the name when it is given a
 * context: it uses the context's module agent and rejects any name that resolves to no
 * FormDataProvider implementation. getGomElementMappings registers PARAM, so parsed child tags
 * become GomParamImpl entries.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParamImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.Map;

/**
 * Default implementation for provider definition inside a gom document.
 * The provider is named by a module component implementing {@link FormDataProvider}.
 */
public class GomFormDataProviderImpl extends AbstractGomList<GomParamImpl> implements GomCheckable {

  private static final long serialVersionUID = 0;

  /**
   * Null until setName is called; verify and validate treat null and empty the same way through
   * StringUtil.isEmpty.
   */
  private String _name;

  @Override
  protected String getDefaultTag() {
    return "PROVIDER";
  }

  @Mandatory
  @GomDoc(
      description = "The provider name.",
      since = "4.2.404"
  )
  public String getName() {
    return this._name;
  }

  @GomDoc(
      description = "The provider name.",
      since = "4.2.404"
  )
  public void setName(final String value) {
    this._name = value;
  }

  @Override
  public void verify() throws IllegalStateException {
    if (StringUtil.isEmpty(_name)) {
      throw new IllegalStateException("The name must be set.");
    }
  }

  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    // Adds to the inherited mappings rather than replacing them, so tags mapped by the superclass
    // still parse.
    mappings.put("PARAM", GomParamImpl.class);
    return mappings;
  }

  @Override
  public void validate(final Context context) throws GomValidationError {
    final String componentName = getName();
    if (StringUtil.isEmpty(componentName)) {
      throw new GomValidationError("missing component name", this, null);
    } else if (context != null && getProviderType(context) == null) {
      // Unlike the empty-name case, which passes null, this error carries the component name as
      // its detail.
      throw new GomValidationError("component '" + componentName +
        "' implementing " + FormDataProvider.class.getName() + " not found", this, componentName);
    }
  }

  /**
   * Returns null when the module agent has no type for this name that implements FormDataProvider;
   * validate reports that as not found.
   */
  Class<? extends FormDataProvider> getProviderType(final SpecialistsBroker broker) {
    final ModuleAgent moduleAgent = broker.requireSpecialist(ModuleAgent.TYPE);
    return moduleAgent.getTypeForName(getName(), FormDataProvider.class);
  }
}
