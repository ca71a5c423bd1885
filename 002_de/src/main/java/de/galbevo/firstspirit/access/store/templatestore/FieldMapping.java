/*
 * Describes how one table-template column maps a form element onto database attributes, with
 * per-language attribute paths, display labels, width and visibility. The serialized state is the
 * name, the path map keyed by language abbreviation, the labels, the width and the visible flag.
 * The transient type facts come only from init, which reads the form element and its gadget
 * component's value type. The other methods read those paths: getDBAttribute resolves them against
 * an entity type, getValueFromEntity walks them through an entity, and getDisplayName falls back
 * to the last path part when no label exists.
 */
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEntryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.RelationEnabling;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the <code>TableTemplateMapping</code> interface.
 *
 * @see TableTemplate
 */
public final class FieldMapping implements TableTemplateMapping {
  private static final long serialVersionUID = 0L;

  private String _name;
  private Map<String,String[]> _dbAttributeNames;
  private Map<String,String> _displayNames;
  /**
   * -1 means no width was ever set; getColumnWidth turns it into 120 on first read, and 0 means
   * hidden.
   */
  private int _width = -1;
  private boolean _visible = true;

  @Deprecated private String _dbReferenceName;
  @Deprecated private String[] _valueListAttribute;

  /**
   * Transient fields are not serialized, so they hold values only after init has run on this
   * instance.
   */
  private transient EntityType _entityType;
  private transient boolean _takesRelations;
  private transient boolean _takesMany;
  private transient List<Class<?>> _alternativeTypes;
  private transient boolean _languageDependent;
  private transient String _type;
  private transient Class<?> _contentType;
  private transient Class<?> _valueType;
  private transient boolean _ignoreContentType;
  private transient String _masterLanguage;

  public FieldMapping() {
    initializeFields();
  }

  private void initializeFields() {
    _dbAttributeNames = new HashMap<String,String[]>();
    _displayNames = new HashMap<String,String>();
    _alternativeTypes = new ArrayList<Class<?>>();
  }

  @Override
  public void init(final UserService userService, final EntityType table, final GomFormElement formElement, final List<Language> langs) {
    _entityType = table;
    _languageDependent = formElement.usesLanguages();
    _name = formElement.name();
    _type = formElement.getGomElementTag();

    // Reset before the try block so a failed lookup leaves both flags false instead of keeping
    // earlier values.
    _takesRelations = false;
    _takesMany = false;
    _masterLanguage = userService.getProject().getMasterLanguage().getAbbreviation();

    // Any exception in this block is only logged, so the value types, alternative types and
    // display names may stay unset or be only partly filled.
    try {
      final GadgetComponentService gadgetComponentService = UserServiceDelegatingSpecialistsBroker.from(userService)
          .requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);
      final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(_type);
      final GadgetComponent.ValueType valueType = gadgetComponent.getValueType();
      _valueType = valueType.getType();
      // For a container the content type is its element type: a list of entities gives an Entity
      // content type, so the mapping takes relations and, below, also takes many.
      _contentType = valueType.isContainer() ? valueType.getElementType() : _valueType;

      _takesRelations = Entity.class.isAssignableFrom(_contentType);

      if (!_takesRelations && formElement instanceof RelationEnabling) {
        _takesRelations = ((RelationEnabling)formElement).allowsRelations();
      }

      if (valueType.isContainer()) {
        _takesMany = _takesRelations;
      } else if (formElement instanceof GomDate) {
        // A date element in timezone-independent mode ignores the content type, and a date mapping
        // also accepts Long values.
        _ignoreContentType = ((GomDate)formElement).mode().isTimezoneIndependent();
        _alternativeTypes.add(Long.class);
      } else if (formElement instanceof GomEntryProvider) {
        final GomEntryProvider provider = (GomEntryProvider)formElement;
        final Set<String> values = new HashSet<String>();
        boolean intable = true;
        boolean longable = true;
        boolean doubleable = true;
        for (final GomLabeledValueEntry entry : provider.getEntries()) {
          // Values are lowercased with the English locale so the true/false test below is not
          // thrown off by locale-specific case rules; "TRUE" and "false" still count as the two
          // values true and false.
          values.add(entry.getValue().toLowerCase(Locale.ENGLISH));
          // Once a parse has failed, the flag stays false and that type is no longer tried for
          // later entries. Example: "1" and "3000000000" leave intable false but longable and
          // doubleable true.
          if (intable) try {
            Integer.parseInt(entry.getValue());
          } catch (final NumberFormatException e) {
            intable = false;
          }
          if (longable) try {
            Long.parseLong(entry.getValue());
          } catch (final NumberFormatException e) {
            longable = false;
          }
          if (doubleable) try {
            Double.parseDouble(entry.getValue());
          } catch (final NumberFormatException e) {
            doubleable = false;
          }
        }
        // String is always accepted. With no entries at all, every parse flag stays true, so
        // Integer, Long and Double are added as well.
        _alternativeTypes.add(String.class);
        if (values.size() == 2) {
          if (values.contains("true") && values.contains("false")) {
            _alternativeTypes.add(Boolean.class);
          }
        }
        if (intable) _alternativeTypes.add(Integer.class);
        if (longable) _alternativeTypes.add(Long.class);
        if (doubleable) _alternativeTypes.add(Double.class);
      }
      for (final Language lang : langs) {
        final GomLangInfo gomLangInfo = formElement.getLangInfos().resolve(lang.getAbbreviation());
        _displayNames.put(lang.getAbbreviation(), gomLangInfo == null ? null : gomLangInfo.getLabel());
      }
    } catch (final Exception e) {
      Logging.logError("TableTemplate$Mapping.init() - " + e, e, FieldMapping.class);
    }

    // Not language dependent: every existing entry is set to the array of whichever entry the
    // HashMap iterates first, so all languages share one path.
    if (!_languageDependent && !_dbAttributeNames.isEmpty()) {
      String[] dbAttributeName = null;
      for (final Map.Entry<String,String[]> entry : _dbAttributeNames.entrySet()) {
        if (dbAttributeName == null) {
          dbAttributeName = entry.getValue();
        } else {
          entry.setValue(dbAttributeName);
        }
      }
    }
  }

  @Override
  public FieldMapping clone() {
    try {
      // super.clone copies the field references, so the three collections are replaced with fresh
      // ones before their contents are copied; the String[] values in the path map stay shared by
      // both objects.
      final FieldMapping result = (FieldMapping)super.clone();
      result.initializeFields();
      result._alternativeTypes.addAll(_alternativeTypes);
      result._dbAttributeNames.putAll(_dbAttributeNames);
      result._displayNames.putAll(_displayNames);
      return result;
    } catch (final CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the display name of this field mapping.
   *
   * @param languageAbbreviation the abbreviation associated with the language to get the display name for
   * @return the display name of this mapping
   */
  @Override
  public String getDisplayName(final String languageAbbreviation) {
    // An abbreviation with no label entry falls back to the master language. If that label is
    // null, the last path part is used: path {"author","name"} gives "name", and no path gives "".
    final String lang = _displayNames.containsKey(languageAbbreviation) ? languageAbbreviation : _masterLanguage;
    final String result = _displayNames.get(lang);
    if (result != null) return result;
    final String[] refs = getAttributeReference(lang);
    return refs == null || refs.length == 0 ? "" : refs[refs.length - 1];
  }

  /**
   * Set the name of the attribute in the database.
   *
   * @param ref the parts of the reference to the attribute with the content to display
   * @param lang the associated language
   */
  @Override
  public void setAttributeReference(final String[] ref, final String lang) {
    setAttributeReference(ref, lang, true);
  }

  /**
   * Set the name of the attribute in the database.
   *
   * @param ref the parts of the reference to the attribute with the content to display
   * @param lang the associated language
   * @param langDependant if the field is language dependant or not
   */
  @Override
  public void setAttributeReference(final String[] ref, final String lang, final boolean langDependant) {
    // Not language dependent: all existing languages get the same array before it is stored for
    // lang, so each language has the same path.
    if (!langDependant) {
      for (final Map.Entry<String,String[]> entry : _dbAttributeNames.entrySet()) {
        entry.setValue(ref);
      }
    }
    _dbAttributeNames.put(lang, ref);
  }

  /**
   * Get the reference parts.
   *
   * @param lang the language
   * @return the parts of the reference to the attribute with the content to display
   */
  @Override
  public String[] getAttributeReference(final String lang) {
    final Object obj = _dbAttributeNames.get(lang);
    // The map's generic type is not checked at runtime, so a plain String value is wrapped into a
    // one-element array and written back; later calls then find an array.
    if (obj instanceof String) {
      final String[] result = new String[]{(String)obj};
      _dbAttributeNames.put(lang, result);
      return result;
    }
    return (String[])obj;
  }

  @Override
  public boolean isLanguageDependent() {
    return _languageDependent;
  }

  @Override
  public boolean isVisible() {
    // A width of 0 hides the column even when the visible flag is true.
    return _visible && _width != 0;
  }

  @Override
  public void setVisible(final boolean value) {
    _visible = value;
    // Making a zero-width column visible gives it the default width 120; otherwise isVisible would
    // still return false.
    if (_visible && _width == 0) {
      _width = 120;
    }
  }

  @Override
  public int getColumnWidth() {
    if (_width == -1) _width = 120;
    return _width;
  }

  @Override
  public void setColumnWidth(final int value) {
        _width = value;
  }

  // -----------------------------------------------------------------------------
  // -  implementing the Mapping
  // -----------------------------------------------------------------------------
  @Override
  public String getName() {
    return _name;
  }

  /**
   * Sets the name under which this field will be mapped to the Template.
   */
  @Override
  public void setName(final String name) {
    _name = name;
  }

  @Override
  public String getType() {
    return _type;
  }

  @Override
  public Class<?> getContentType() {
    return _contentType;
  }

  @Override
  public Class<?> getValueType() {
    return _valueType;
  }

  @Override
  public EntityType getEntityType() {
    return _entityType;
  }

  @Override
  public Attribute<?> getDBAttribute(final String lang) {
    return getDBAttribute(lang, getEntityType());
  }

  @Override
  public Attribute<?> getDBAttribute(final String lang, EntityType rootType) {
    final String[] refs = getAttributeReference(lang);
    // A null part anywhere in the path makes the attribute unresolvable, so null is returned
    // without looking anything up.
    if (refs == null || refs.length == 0 || containsNullElement(refs)) {
      return null;
    }

    // follow the composed attributes down to the type holding the last reference part
    for (int i = 0; i < refs.length - 1; i++) {
      final String name = refs[i];
      final Attribute<?> attr = rootType.getAttribute(name);
      if (!(attr instanceof ComposedAttribute)) {
        return null;
      }
      rootType = ((ComposedAttribute<?>)attr).getTargetType();
    }
    return rootType.getAttribute(refs[refs.length - 1]);
  }

  private boolean containsNullElement(final String[] array) {
    for (final String element : array) {
      if (element == null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDBReferenceName() {
    return null;
  }

  @Override
  public boolean takesRelations() {
    return _takesRelations;
  }

  @Override
  public boolean takesMany() {
    return _takesMany;
  }

  @Override
  public boolean ignoreContentType() {
    return _ignoreContentType;
  }

  @Override
  public Object getValueFromEntity(final Object persistentObject, final String language) {
    // Walks the path one part at a time, reading each part from the current Entity. Example: path
    // {"author","name"} reads author, then name from that entity.
    Object result = persistentObject;
    final String[] attributeReference = getAttributeReference(language);
    if (attributeReference == null)
      return null;
    for (final String ref : attributeReference) {
      if (result == null || ref == null) {
        return null;
      } else if (result instanceof Entity) {
        result = ((Entity)result).getValue(ref);
      } else {
        // Reaching a value that is not an Entity before the path ends returns that value as it is,
        // without reading the remaining parts.
        return result;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // Before init has set the entity type, only the default Object text is returned.
    if (_entityType == null) return super.toString();
    final StringBuilder builder = new StringBuilder(1024);
    builder.append(super.toString());
    builder.append('[').append(_name).append(",attribute=");
    builder.append(_entityType.getName()).append('[');
    for (final Iterator<String> i = _dbAttributeNames.keySet().iterator(); i.hasNext();) {
      final String lang = i.next();
      final String[] attrRef = getAttributeReference(lang);
      builder.append(lang).append(':').append(attrRef != null ? Arrays.asList(attrRef) : null).append(i.hasNext() ? ';' : ']');
    }
    builder.append(",reference=").append(_takesRelations).append(']');
    return builder.toString();
  }

  @Override
  public List<Class<?>> getAlternativeTypes() {
    return _alternativeTypes;
  }
}
