package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParamImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * GomActionEntries
 * <p/>
 * GOM class for list of action entries.
 *
 * @since 4.2
 */
@GomDoc(
    description = "List of action definitions.",
    since = "4.2"
)
public class GomActionEntries extends AbstractGomList<GomActionEntries.GomActionEntry> {

  private static final long serialVersionUID = 0L;

  /**
   * The tag.
   */
  public static final String TAG = "ACTIONS";

  // GomList interface

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  @Override
  public GomActionEntry get(final int index) {
    return super.get(index);
  }

  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    // Registers the ACTION child tag so nested entries are mapped to GomActionEntry when the list
    // is read.
    mappings.put(GomActionEntry.TAG, GomActionEntry.class);
    return mappings;
  }

  /**
   * Creates a new set of action names.
   *
   * @return All action names.
   */
  public Set<String> asNameSet() {
    // A HashSet keeps each name once; the list already refuses duplicate names, so the set size
    // matches the entry count.
    final Set<String> set = new HashSet<>();
    for (final GomActionEntry entry : this) {
      set.add(entry.getName());
    }
    return set;
  }

  @Override
  public boolean add(final GomActionEntry gomActionEntry) {
    // Duplicates are dropped silently; equality is by action name only, so a second entry with an
    // existing name returns false and leaves the list unchanged.
    return !contains(gomActionEntry) && super.add(gomActionEntry);
  }

  @Override
  public void add(final int index, final GomActionEntry gomActionEntry) {
    // Same duplicate rule as the single-argument add: an entry whose name is already present is
    // ignored rather than inserted at the index.
    if (!contains(gomActionEntry)) {
      super.add(index, gomActionEntry);
    }
  }

  /**
   * GomActionEntry. {@code <ACTION name="abc">...</ACTION>}
   *
   */
  public static class GomActionEntry extends AbstractGomList<GomActionProperty> implements GomCheckable {

    private static final long serialVersionUID = 0L;

    /**
      * The tag.
      */
    public static final String TAG = "ACTION";

    @Override
    protected String getDefaultTag() {
      return TAG;
    }

    private String _name;

    /**
     * @return name of the action
     */
    @GomDoc(
        description = "The action name.",
        since = "4.2"
    )
    @Mandatory
    public String getName() {
      return _name;
    }

    /**
     * Set name of the action
     * @param name name of action
     */
    public void setName(final String name) {
      _name = name;
    }

    // Gom stuff

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
      final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
      mappings.put("PARAM", GomActionProperty.class);
      return mappings;
    }

    /**
     * Validate properties against providers property list.
     * @param context context to use
     * @param possibleActions descriptors of available actions
     * @param gomActionEntry action to verify properties for
     * @throws de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError data is not in correct state
     */
    public void validate(final Context context, final DefaultActions possibleActions, final GomActionEntry gomActionEntry) throws GomValidationError {
      for (final GomActionProperty property : this) {
        property.validate(context, possibleActions, gomActionEntry);
      }
    }

    /**
     * Get property with a given key.
     * @param key name of the property
     * @return GomActionEntry's property
     */
    public GomActionProperty getProperty(final String key) {
      for (final GomActionProperty gomActionProperty : this) {
        // The lookup ignores case, while validation against the descriptor's property map uses the
        // exact name.
        if (gomActionProperty.getName().equalsIgnoreCase(key)) {
          return gomActionProperty;
        }
      }
      return null;
    }

    @Override
    public void verify() throws IllegalStateException {
      super.verify();
      // Runs after the list's own verification, so child errors surface before a missing name is
      // reported.
      if (getName() == null) {
        throw new IllegalStateException("The action name must be set.");
      }
    }

    @Override
    public void validate(final Context context) throws GomValidationError {
      // Without the available actions only the structural check is possible here.
      verify();
    }

    /**
     * inner validation method, called by parent instance.
     * @param context context to use
     * @param possibleActions actions to verify properties for
     * @throws de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError data is not in correct state
     */
    public void validate(final Context context, final DefaultActions possibleActions) throws GomValidationError {
      verify();
      // Name is checked against the available actions first, so property validation below only
      // runs for a known action.
      if (!possibleActions.hasActionFor(this.getName())) {
        final GomValidationError error = new GomValidationError(
            "Action name '" + getName() + "' definition not found.",
            this,
            "\\bname *= *[\"\'](" + Pattern.quote(getName()) + ")[\"\']"
        );
        error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomActionEntry_ConstantNameNotFound");
        error.putContext("name", getName());

        // build allowed values error message
        final Collection<String> possibleActionNames = new ArrayList<>();
        for (final ActionDescriptor possibleAction : possibleActions ) {
          possibleActionNames.add(possibleAction.actionCommand());
        }
        error.putContext("allowed", Arrays.toString(possibleActionNames.toArray()));
        // With no actions available at all, the error code switches so the message reports that
        // none exist instead of listing an empty set.
        if (possibleActions.isEmpty()) {
          error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomActionEntry_ConstantNameNoneOf");
        }
        throw error;
      }

      // Each property is checked against the descriptor of this same entry's action.
      validate(context, possibleActions, this);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o instanceof GomActionEntry) {
        final GomActionEntry that = (GomActionEntry) o;
        // Equality uses only the name and assumes it is non-null on this instance; an entry
        // without a name throws here when compared.
        return _name.equals(that._name);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Must stay consistent with equals, so it is derived from the name alone and likewise needs
      // a non-null name.
      return _name.hashCode() * 31 + _name.length() ^ 0x8ffdfb2e;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + '{' + _name + '}';
    }
  }

  /**
   * <PARAM name="xxx" value="xxx" />
   */
  public static class GomActionProperty extends GomParamImpl {

    private static final long serialVersionUID = 0L;

    @Override
    protected String getDefaultTag() {
      return "PARAM";
    }

    /**
     * Value of the parameter.
     * @return the value
     */
    public String getValue() {
      return getText();
    }

    /**
     * Set value of the parameter.
     * @param value value
     */
    public void setValue(final String value) {
      setText(value);
    }

    @Override
    public void verify() throws IllegalStateException {
      if (getName() == null) {
        // Thrown as GomValidationError, which this method's IllegalStateException signature still
        // allows, so callers catching that type also see it.
        throw new GomValidationError("The parameter name must be set.", this, null);
      }
      if (getText() == null) {
        throw new GomValidationError("The parameter value must be set.", this, null);
      }
    }

    /**
     * Property validation method
     *
     * @param context context to use
     * @param possibleActions descriptors of available actions
     * @param gomActionEntry action this property belongs to
     */
    public void validate(final GomCheckable.Context context, final DefaultActions possibleActions, final GomActionEntry gomActionEntry) throws GomValidationError {
      verify();

      final ActionDescriptor actionDescriptor = possibleActions.get(gomActionEntry.getName());

      // An unknown action yields no descriptor; then the property is not checked here, since the
      // entry's own validation reports the missing action.
      if (actionDescriptor != null) {
        final Map<String, PropertyValue> availableProperties = actionDescriptor.availableProperties();

        final GomEditorProvider gomEditorProvider = context.getProvider();
        if (!availableProperties.containsKey(this.getName())) {
          final String detail = "\\b(" + Pattern.quote(getName()) + ") *=";
          final GomValidationError error = new GomValidationError("Unknown property '" + getName() +
              "' for action " + gomActionEntry.getName() + ". GomProvider='" + gomEditorProvider.getUid() + '\'', this, detail);
          error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomActionEntry_UnknownPropertyKey");
          error.putContext("name", getName());
          error.putContext("action", gomActionEntry.getName());

          // build allowed values error message
          final Collection<String> possiblePropertyNames = new ArrayList<>();
          for (final Map.Entry<String, PropertyValue> entry : availableProperties.entrySet()) {
            possiblePropertyNames.add(entry.getKey());
          }
          error.putContext("allowed", Arrays.toString(possiblePropertyNames.toArray()));
          // An action that defines no properties gets a distinct error code rather than an empty
          // allowed list.
          if (availableProperties.isEmpty()) {
            error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomActionEntry_NoPropertyDefinitionsAvailable");
          }
          throw error;
        }

        final PropertyValue value = availableProperties.get(this.getName());
        // The value is checked only after the key is known to exist, so the map lookup above
        // returns a descriptor.
        if (!value.isValid(this.getValue())) {
          final String message = "Invalid value '" + this.getValue() + "' for property '" + this.getName() + "' in action " + gomActionEntry.getName() +
              ". GomProvider='" + gomEditorProvider.getUid() + '\'';
          // Matches the value as element text between tags, so the editor can mark it in the
          // source.
          final String detail = ".*>(" + Pattern.quote(this.getValue()) + ")</";

          final GomValidationError error = new GomValidationError(message, this, detail);
          error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomActionEntry_InvalidPropertyValue");
          error.putContext("property", getName());
          error.putContext("value", getValue());
          error.putContext("action", gomActionEntry.getName());
          error.putContext("allowed", Arrays.toString(value.validValues().toArray()));
          throw error;
        }
      }
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof GomActionProperty)) return false;

      // Compares by name only, like hashCode, so two params with different values are equal.
      final GomParamImpl that = (GomParamImpl) o;

      if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return getName() != null ? getName().hashCode() : 0;
    }

    @Override
    public String toString() {
      return "GomActionProperty{" +
          "_name='" + getName() + '\'' +
          ", _value='" + getValue() + '\'' +
          '}';
    }
  }

  /**
   * Descriptor for action property values.
   */
  public interface PropertyValue {
    /**
     * key that has to be marked in GomElement param.
     * @return key of property value
     */
    String getKey();

    /**
     * Validation method.
     * @param value value to validate
     * @return true if value is valid false otherwise.
     */
    boolean isValid(Object value);

    /**
     * @return a collection of valid values for this property.
     */
    Collection<String> validValues();

    /**
     * Default value of action property.
     * @return default value
     */
    String defaultValue();
  }

}
