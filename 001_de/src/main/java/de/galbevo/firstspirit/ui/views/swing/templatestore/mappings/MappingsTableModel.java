/*
 * Serves as the Swing table model for editing a table template's mappings: five fixed columns
 * (visible, name, type, multilingual, width) are followed by one column per project language, each
 * holding a mapping's attribute reference array. setMappings fixes the baseline that isModified
 * compares against, and updateMappings merges a fresh array by mapping name while carrying over
 * the user's recorded edits. Cell edits, row moves and merges record per-property changes in a
 * ChangeSupport, and most of them rerun validateMappings, which rebuilds the per-mapping warning
 * and error states, notifies validation listeners and feeds both getValueState and the cell
 * colouring in mark. Table-changed events are posted through
 * EventDispatchThreadHelper.invokeLater.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.mappings;

import com.google.common.collect.HashMultimap;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.text.AnnotatedValue;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate.Mapping;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ColumnToolTipProvider;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.swing.templatestore.LocalizableValueState;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the mappings table.
 */
public class MappingsTableModel extends AbstractTableModel implements ColumnToolTipProvider {
  private static final long serialVersionUID = 1L;
  
  /**
   * Message keys for the validation states: DOUBLE_COLUMN when one attribute is referenced more
   * than once, NO_COLUMN when a language has no reference, INVALID_COLUMN when the referenced name
   * is not an attribute of the mapping's entity type.
   */
  private static final String DOUBLE_COLUMN = "fs-resource.gui.ui.views.MappingsView_warnDoubleColumn";
  private static final String NO_COLUMN = "fs-resource.gui.ui.views.MappingsView_warnNoColumn";
  private static final String INVALID_COLUMN = "fs-resource.gui.ui.views.MappingsView_errorInvalidColumn";

  /**
   * The fixed leading columns; a constant's ordinal is its table column index, and every column
   * index from count() upward is a language column at position col - count() in _languages.
   */
  public enum Column {
    VISIBLE    (Boolean.class, "fs-resource.gui.ui.views.MappingsView_display",       "fs-resource.gui.ui.views.MappingsView_displayTip"),
    NAME       (String.class,  "fs-resource.gui.ui.views.MappingsView_fieldname",     "fs-resource.gui.ui.views.MappingsView_fieldnameTip"),
    TYPE       (String.class,  "fs-resource.gui.ui.views.MappingsView_fieldtype",     "fs-resource.gui.ui.views.MappingsView_fieldtypeTip"),
    LANG_DEPENDENT(Boolean.class, "fs-resource.gui.ui.views.MappingsView_multilingual","fs-resource.gui.ui.views.MappingsView_multilingualTip"),
    WIDTH      (Integer.class, "fs-resource.gui.ui.views.MappingsView_columnWidth",   "fs-resource.gui.ui.views.MappingsView_columnWidthTip");

    private final Class<?> _type;
    private final String _labelKey;
    private final String _tooltipKey;

    Column(final Class<?> type, final String labelKey, final String tooltipKey) {
      _type = type;
      _labelKey = labelKey;
      _tooltipKey = tooltipKey;
    }

    static int count() {
      return values().length;
    }

    /**
     * Returns null for any index outside the constants, including negatives. Callers rely on this
     * to detect language columns: with five constants, index 5 yields null and maps to language
     * index 0.
     */
    public static Column get(final int ordinal) {
      if (0 <= ordinal && ordinal < count()) {
        return values()[ordinal];
      } else {
        return null;
      }
    }

    public Class<?> getType() {
      return _type;
    }

    public String getLabelKey() {
      return _labelKey;
    }

    public String getTooltipKey() {
      return _tooltipKey;
    }
  }

  /**
   * Change key under which row positions are recorded in _changes, next to Column.VISIBLE,
   * Column.WIDTH and the language abbreviation strings used as keys for attribute references.
   */
  private static final Object
      ROW = new Object();        // used for updating the row and propagating the same row to other properties

  private final SpecialistsBroker _broker;
  private final LocalizationAgent _localizationAgent;
  private final UIAgent           _uiAgent;
  /**
   * Fetched once in the constructor, so the number and order of language columns stay fixed for
   * the model's lifetime.
   */
  private final List<Language> _languages;
  private final CopyOnWriteArrayList<SignalListener> _validationListeners;
  /**
   * Validation results per mapping; one mapping can carry several states, e.g. one warning for
   * each language without a reference.
   */
  private final HashMultimap<Mapping, MappingValueState> _valueStates;
  private final ChangeSupport<Mapping> _changes;                              // tracks changes
  /**
   * Names of the mappings passed to setMappings; isModified compares the current names against
   * this set to detect added or removed rows.
   */
  private final HashSet<String> _originals;                                   // stores orginal mapping names
  /**
   * Null until setMappings or updateMappings is called; getRowCount then reports 0 and getMappings
   * returns null.
   */
  private List<Mapping> _mappings;
  /**
   * Source of the candidate attributes offered by getValidAttributes, which returns an empty list
   * while this is null.
   */
  private EntityType _entityType; // necessary for mappings with dropdown lists

  /**
   * Creates a table model using the specified broker.
   *
   * @param broker the broker
   */
  public MappingsTableModel(SpecialistsBroker broker) {
    _broker = broker;
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    _uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    _languages = broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
    _valueStates = HashMultimap.create();
    _changes = new ChangeSupport<Mapping>();
    _originals = new HashSet<String>();
    _validationListeners = new CopyOnWriteArrayList<SignalListener>();
  }

  /**
   * Sets the specified {@code EntityType}. Can be {@code null}.
   * @param entityType the entity type
   */
  public void setEntityType(final EntityType entityType) {
    _entityType = entityType;
  }

  /**
   * @return the mappings as an array
   */
  public Mapping[] getMappings() {
    return _mappings == null ? null : _mappings.toArray(new Mapping[_mappings.size()]);
  }

  /**
   * Sets an initial array of mappings. Use this method to define the initial state.
   *
   * @param mappings The initial array
   */
  public void setMappings(Mapping[] mappings) {
    // On a repeated call the previous baseline, recorded changes and validation states are
    // dropped, so the new array becomes the unmodified state.
    if (_mappings != null) {
      // discard any changes:
      _originals.clear();
      _changes.clear();
      _valueStates.clear();
    }

    // The mappings are copied into a list owned by the model, so moveUp and moveDown reorder this
    // list rather than the caller's array.
    _mappings = new ArrayList<Mapping>(mappings.length);
    for (Mapping mapping : mappings) {
      _mappings.add(mapping);
      _originals.add(mapping.getName());
      // register the mapping for change tracking:
      _changes.add(mapping);
    }
    // Validation runs before the table refresh, so the renderer's calls to mark already see the
    // new states.
    validateMappings();

    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Updates the mappings using replacements or new instances from an array.
   *
   * @param mappings The replacement/new mapping instances
   */
  public void updateMappings(Mapping[] mappings) {
    // Merges by name: each current mapping is kept in its current order if the incoming array has
    // one of the same name (that instance replaces it), otherwise its states are dropped; incoming
    // mappings not yet in the list are appended. Example: current [a, b, c], incoming [c', d, a']
    // gives [a', c', d].
    final ArrayList<Mapping> newMappings = new ArrayList<Mapping>(mappings.length);
    if (_mappings != null) {
      for (Mapping mapping : _mappings) {
        final Pair<Integer, Mapping> newMapping = findMapping(mapping, mappings);
        // fetch change states before mapping instance gets replaced:
        final HashMap<Object, ChangeSupport.Change<?>> changeStates = _changes.getChanges(mapping);
        if (newMapping == null) {
          // remove deleted mappings:
          _valueStates.removeAll(mapping);
        } else {
          // add updated mappings:
          newMappings.add(newMapping.getValue());
          // Position of the replacement in the merged list, passed as the new row; the index in
          // the incoming array is passed as the old row.
          final int row = newMappings.indexOf(newMapping.getValue());
          adoptMapping(mapping, newMapping.getValue(), row, newMapping.getKey(), changeStates);
        }
      }
    }

    // add new mappings
    for (Mapping mapping : mappings) {
      if (!newMappings.contains(mapping)) {
        newMappings.add(mapping);
      }
    }
    _mappings = newMappings;
    validateMappings();

    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Copies the user's edits from the old instance onto its replacement, but only for properties
   * that have a recorded change, so untouched properties keep the replacement's own values.
   */
  private void adoptMapping(final Mapping source,
                            final Mapping destination,
                            final int newRow,
                            final int oldRow,
                            final HashMap<Object, ChangeSupport.Change<?>> changeStates) {
    // When the incoming instance is the same object there is nothing to copy, and no ROW change is
    // recorded either.
    if (source == destination) return;   // no need to adopt a mapping to itself
    if (changeStates.containsKey(Column.VISIBLE)) {
      destination.setVisible(source.isVisible());
    }
    if (changeStates.containsKey(Column.WIDTH)) {
      destination.setColumnWidth(source.getColumnWidth());
    }
    changeStates.remove(ROW);
    _changes.update(destination, ROW, newRow, oldRow); // always adopt the new row number
    // Language references are carried over by language-dependence: dependent to dependent copies
    // each changed language, independent to dependent keeps only the master reference, and for an
    // independent replacement a changed master reference is spread to every language.
    if (destination.isLanguageDependent()) {
      if (source.isLanguageDependent()) {
        for (Language language : _languages) {
          final String lang = language.getAbbreviation();
          if (changeStates.containsKey(lang)) {
            destination.setAttributeReference(source.getAttributeReference(lang), lang);
          }
        }
      } else {
        // adopt the master configuration
        final String master = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage().getAbbreviation();
        // Every language is first reset to an empty array, so after the merge only the master
        // column holds the reference taken from the language-independent source.
        final String[] reference = source.getAttributeReference(master);
        for (Language language : _languages) {
          destination.setAttributeReference(new String[0], language.getAbbreviation());
        }
        destination.setAttributeReference(reference, master);
      }
    } else {
      // language independent: apply the master reference to all languages
      final String master = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage().getAbbreviation();
      // A language-independent mapping's edits are recorded under each language key by setValueAt,
      // so checking the master key is enough to see whether the reference was edited.
      if (changeStates.containsKey(master)) {
        final String[] reference = source.getAttributeReference(master);
        for (Language language : _languages) {
          destination.setAttributeReference(reference, language.getAbbreviation());
        }
      }
    }
  }

  /**
   * Linear search by name using NullSafe.equal, so two null names also match; returns the first
   * match with its index in the array, or null when no name matches.
   */
  private Pair<Integer, Mapping> findMapping(final Mapping needle, final Mapping[] haystack) {
    final int haystackLength = haystack.length;
    for (int index = 0; index < haystackLength; index++) {
      final Mapping sample = haystack[index];
      if (NullSafe.equal(sample.getName(), needle.getName())) {
        return Pair.create(index, sample);
      }
    }
    return null;
  }

  public void addModificationListener(SignalListener listener) {
    _changes.addListener(listener);
  }

  public void removeModificationListener(SignalListener listener) {
    _changes.removeListener(listener);
  }

  /**
   * Also reports changes that ChangeSupport does not track: with originals {a, b} and current
   * names [a, c], removing c fails and true is returned; a removed row leaves a name behind in the
   * copy; a duplicated name fails its second removal.
   */
  public boolean isModified() {
    if (_changes.hasChanges()) return true;
    final HashSet<String> originals = new HashSet<String>(_originals);
    for (Mapping mapping : _mappings) {
      if (!originals.remove(mapping.getName())) return true;
    }
    return !originals.isEmpty();
  }

  public void addValidationListener(SignalListener listener) {
    // addIfAbsent keeps a listener from being notified twice, and the copy-on-write list lets a
    // listener deregister while notifyValidation is iterating.
    _validationListeners.addIfAbsent(listener);
  }

  public void removeValidationListener(SignalListener listener) {
    _validationListeners.remove(listener);
  }

  private void notifyValidation() {
    for (SignalListener listener : _validationListeners) {
      listener.onEvent();
    }
  }

  /**
   * Aggregates the states of all mappings, giving OK when there are none.
   */
  public ValueState getValueState() {
    return getMostImportantState(_valueStates.values()).getState();
  }

  private MappingValueState getMostImportantState(final Collection<MappingValueState> values) {
    // Starts from an OK state with no key, so only states that compare higher replace it; on ties
    // the state found first is kept.
    MappingValueState maxState = new MappingValueState(ValueState.OK, null, null, null);
    for (MappingValueState valueState : values) {
      if (valueState.compareStateTo(maxState) > 0) {
        maxState = valueState;
      }
    }
    return maxState;
  }

  /**
   * Validates all mappings, marking all attribute references which have the same attribute mapped within another mapping
   * in the same language.
   */
  private void validateMappings() {
    // Two passes. First, each mapping's own states are rebuilt and the attributes it uses are
    // collected together with their languages. Second, any attribute collected from more than one
    // mapping marks each of them with DOUBLE_COLUMN. Example: mappings A and B both reference
    // "title" in the master language, so both get the warning.
    final Map<Attribute<?>, List<Pair<Mapping, Language>>> attributeUsages = new HashMap<Attribute<?>, List<Pair<Mapping, Language>>>();
    for (Mapping mapping : _mappings) {
      final Map<Attribute<?>, Language> attributes = validateMapping(mapping);
      for (Map.Entry<Attribute<?>, Language> entry : attributes.entrySet()) {
        final Attribute<?> attribute = entry.getKey();
        final Language language = entry.getValue();
        List<Pair<Mapping, Language>> usages = attributeUsages.get(attribute);
        if (usages == null) {
          usages = new ArrayList<Pair<Mapping, Language>>();
          attributeUsages.put(attribute, usages);
        }
        usages.add(Pair.create(mapping, language));
      }
    }
    for (Map.Entry<Attribute<?>, List<Pair<Mapping, Language>>> attributeUsage : attributeUsages.entrySet()) {
      final Attribute<?> attribute = attributeUsage.getKey();
      final List<Pair<Mapping, Language>> usages = attributeUsage.getValue();
      if (usages.size() > 1) {
        for (Pair<Mapping, Language> usage : usages) {
          final Mapping mapping = usage.getKey();
          final Language language = usage.getValue();
          // only one warning for one mapping:
          if (!_valueStates.containsKey(mapping)) {
            _valueStates.put(mapping, new MappingValueState(ValueState.WARN, DOUBLE_COLUMN, language, attribute.getName()));
          }
        }
      }
    }
    // Listeners are notified after every validation run, whether or not any state changed.
    notifyValidation();
  }

  private Map<Attribute<?>, Language> validateMapping(final Mapping mapping) {
    // Clears this mapping's previous states, so the states added below replace rather than
    // accumulate.
    _valueStates.removeAll(mapping);
    final HashMap<Attribute<?>, Language> usedAttributes = new HashMap<Attribute<?>, Language>();
    // Each language is checked on its own; an attribute repeated within the same mapping is warned
    // on the later language, while the returned map keeps the first language that used it.
    if (mapping.isLanguageDependent()) {
      for (Language language : _languages) {
        final Attribute<?> attribute = validateAndGetAttribute(mapping, language);
        if (attribute == null) continue;
        final Language usedInLanguage = usedAttributes.get(attribute);
        if (usedInLanguage != null) {
          _valueStates.put(mapping, new MappingValueState(ValueState.WARN, DOUBLE_COLUMN, language, attribute.getName()));
        } else {
          usedAttributes.put(attribute, language);
        }
      }
    } else {
      // A language-independent mapping is checked only against the master language's reference.
      final Language language = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
      final Attribute<?> attribute = validateAndGetAttribute(mapping, language);
      if (attribute != null) {
        usedAttributes.put(attribute, language);
      }
    }
    return usedAttributes;
  }

  private Attribute<?> validateAndGetAttribute(final Mapping mapping, final Language language) {
    // Only the first element of the reference array is taken as the attribute name.
    final String[] attributeReference = mapping.getAttributeReference(language.getAbbreviation());
    String name = null;
    if (attributeReference != null && attributeReference.length != 0) {
      name = attributeReference[0];
    }
    if (StringUtil.isEmpty(name)) {
      _valueStates.put(mapping, new MappingValueState(ValueState.WARN, NO_COLUMN, language, null));
      return null;
    } else {
      assert name != null;
      // Looks the name up in the mapping's own entity type rather than _entityType; an unknown
      // name gets an ERROR state and yields null, so it takes no part in the duplicate check.
      final Attribute<?> attribute = mapping.getEntityType().getAttribute(name);
      if (attribute == null) {
        _valueStates.put(mapping, new MappingValueState(ValueState.ERROR, INVALID_COLUMN, language, name));
      }
      return attribute;
    }
  }

  @Override
  public int getRowCount() {
    return _mappings == null ? 0 : _mappings.size();
  }

  @Override
  public int getColumnCount() {
    // Example: with three languages the table has 8 columns, the language columns being indices 5
    // to 7.
    return Column.count() + _languages.size();
  }

  @Override
  public String getColumnName(int col) {
    Column column = Column.get(col);
    if (column != null) {
      return _localizationAgent.getMessage(column.getLabelKey());
    }
    final int langIndex = col - Column.count();
    return _uiAgent.getDisplayName(_languages.get(langIndex));
  }

  @Override
  public Class<?> getColumnClass(int col) {
    Column column = Column.get(col);
    if (column != null) {
      return column.getType();
    }
    // Language cells hold the attribute reference arrays returned by getValueAt.
    return String[].class;
  }

  @Override
  public String getColumnToolTipText(final int col) {
    Column column = Column.get(col);
    if (column!=null) {
      return _localizationAgent.getMessage(column.getTooltipKey());
    }
    final int langIndex = col - Column.count();
    final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_languages.get(langIndex));
    return _localizationAgent.getMessage("fs-resource.gui.ui.views.MappingsView_languageTip", displayName);
  }

  /**
   * The visibility and width columns are editable, as is the first language column; the other language columns
   * only for language dependent mappings.
   */
  @Override
  public boolean isCellEditable(int row, int col) {
    Column column = Column.get(col);
    if (column != null) {
      switch (column) {
        case VISIBLE:
        case WIDTH:
          return true;
        default:
          return false;
      }
    }
    // Edits in the first language column of a language-independent mapping are applied to every
    // language by setValueAt.
    return col - Column.count() == 0 || _mappings.get(row).isLanguageDependent();
  }

  @Override
  public Object getValueAt(int row, int col) {
    final Mapping mapping = _mappings.get(row);
    Column column = Column.get(col);
    if (column != null) {
      switch (column) {
        case VISIBLE:
          return mapping.isVisible();
        case WIDTH:
          return mapping.getColumnWidth();
        case NAME:
          return mapping.getName();
        case TYPE:
          return mapping.getType();
        case LANG_DEPENDENT:
          return mapping.isLanguageDependent();
        default:
          // intentionally empty
      }
    }
    final int langIndex = col - Column.count();
    // Returns the stored reference array for that language, which may be null or empty.
    return mapping.getAttributeReference(_languages.get(langIndex).getAbbreviation());
  }

  @Override
  public void setValueAt(Object value, int row, int col) {
    final Mapping mapping = _mappings.get(row);
    Column column = Column.get(col);
    if (column != null) {
      switch (column) {
        case VISIBLE: {
          // Any value that is not Boolean.TRUE, including null, hides the column.
          final boolean visible = Boolean.TRUE.equals(value);
          final boolean oldVisible = mapping.isVisible();
          mapping.setVisible(visible);
          _changes.update(mapping, Column.VISIBLE, visible, oldVisible);
          break;
        }
        case WIDTH: {
          // A null width leaves the mapping and the change record untouched.
          if (value != null) {
            final Integer width = (Integer) value;
            final int oldWidth = mapping.getColumnWidth();
            mapping.setColumnWidth(width);
            _changes.update(mapping, Column.WIDTH, width, oldWidth);
          }
          break;
        }
        // intentionally empty
      }
    } else if (mapping.isLanguageDependent()) {
      final String lang = _languages.get(col - Column.count()).getAbbreviation();
      // Empty input is stored as null. If the first name ends in an underscore plus the language,
      // the other languages are autofilled: for "en" and {"title_en"} the base name is "title",
      // and "title_de" is tried for a "de" column.
      final String[] reference = getNotEmpty(value);
      final String[] oldReference = mapping.getAttributeReference(lang);
      mapping.setAttributeReference(reference, lang);
      if (reference != null) {
        final String suffix = "_"+lang;
        final String first = reference[0];
        if (first.endsWith(suffix)) {
          autofill(row, mapping, first.substring(0, first.length() - suffix.length()));
        }
      }
      _changes.update(mapping, lang, reference, oldReference);
      validateMappings();
    } else {
      // apply to all languages:
      final String[] reference = (value instanceof String[]) ? (String[]) value : null;
      for (int iLang = 0, languagesSize = _languages.size(); iLang < languagesSize; iLang++) {
        final String lang = _languages.get(iLang).getAbbreviation();
        final String[] oldReference = mapping.getAttributeReference(lang);
        mapping.setAttributeReference(reference, lang, false);
        final int langColumn = Column.count() + iLang;
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Each language column of the row is refreshed, since the edit changed cells other
            // than the one being edited.
            fireTableCellUpdated(row, langColumn);
          }
        });
        _changes.update(mapping, lang, reference, oldReference);
      }
      validateMappings();
    }
  }

  /**
   * Fills only languages whose reference is still null, and only with a name that
   * getValidAttributes offers for this row. The filled references are not passed to _changes; the
   * caller records only the edited language.
   */
  private void autofill(int row, Mapping mapping, String basename) {
    final HashSet<String> validAttributes = new HashSet<String>();
    for (AnnotatedValue<String> annotatedValue : getValidAttributes(row)) {
      validAttributes.add(annotatedValue.getValue());
    }
    for (int iLang = 0, languagesSize = _languages.size(); iLang < languagesSize; iLang++) {
      final String abbreviation = _languages.get(iLang).getAbbreviation();
      if (mapping.getAttributeReference(abbreviation) == null) {
        final String name = basename + "_"+abbreviation;
        if (validAttributes.contains(name)) {
          mapping.setAttributeReference(new String[]{name}, abbreviation);
          final int langColumn = Column.count() + iLang;
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              fireTableCellUpdated(row, langColumn);
            }
          });
        }
      }
    }
  }

  /**
   * Returns the array only if its first element is a non-empty string; null, non-arrays, {} and
   * {""} all give null.
   */
  private String[] getNotEmpty(Object value) {
    if (value instanceof String[]) {
      final String[] strings = (String[]) value;
      if (!(strings.length == 0 || strings[0] == null || strings[0].length() == 0)) {
        return strings;
      }
    }
    return null;
  }

/*
 * Callbacks for user actions:
 */

  /**
   * Used for auto completion in the cell editor. The valid attributes depend on the type ot the mapping (selected
   * row). For val- and list mappings that are not referencing another entity, only attributes with the same value
   * type are valid. For master-, relation and group- mappings, only entity attributes are valid. Additionally, for
   * val- and list-mappings excluding hyperlink and picture mappings, references to entities are valid too.
   *
   * @param row the selected mapping-row
   * @return a Vector with all attributes that can be assigned to the specified mapping.
   */
  public Vector<AnnotatedValue<String>> getValidAttributes(final int row) {
    // The mapping's type information is read before the _entityType check, so row must be a valid
    // index even when no entity type is set.
    final Mapping mapping = _mappings.get(row); // this is the mapping the user selected in the table
    final Class<?> valueType = mapping.getValueType();
    final boolean isCollection = Collection.class.isAssignableFrom(valueType);
    final Class<?> contentType = mapping.getContentType();

    // create vector
    final Vector<AnnotatedValue<String>> attributes = new Vector<AnnotatedValue<String>>();

    if (_entityType == null) return attributes;

    final Collection<? extends Attribute<?>> attrs = _entityType.getAttributes();
    for (Attribute<?> attr : attrs) {
      if (attr instanceof SimpleAttribute) {
        // its a val- or list-mapping:
        boolean assignable = false;
        final Class<?> nonPrimitiveJavaClass = attr.getType();
        // Relation-taking mappings accept only simple attributes of an EditorWrapper type; other
        // mappings also accept matching content types and, for non-collection value types, any
        // alternative type.
        if (mapping.takesRelations()) {
          assignable = EditorWrapper.class.isAssignableFrom(nonPrimitiveJavaClass);
        } else {
          if (!mapping.ignoreContentType()) {
            assignable = contentType.isAssignableFrom(nonPrimitiveJavaClass);
          }
          assignable = assignable || EditorWrapper.class.isAssignableFrom(nonPrimitiveJavaClass);
          if (!assignable && !isCollection) {
            for (Class<?> clazz : mapping.getAlternativeTypes()) {
              assignable = assignable || clazz.isAssignableFrom(nonPrimitiveJavaClass);
            }
          }
        }
        // Only visible attributes backed by a column are offered, annotated with the column's type
        // name.
        if (attr.isVisible()) {
          if (assignable && ((SimpleAttribute<?>)attr).getColumn()!=null) {
            final String value = attr.getName();
            attributes.add(new AnnotatedValue<String>(value, ((SimpleAttribute<?>) attr).getColumn().getTypeCode().displayName()));
          }
        }
      } else if (attr instanceof ComposedAttribute &&
          mapping.takesRelations()) {
        final ComposedAttribute<?> reference = (ComposedAttribute<?>) attr;
        final ComposedAttribute<?> opposed = reference.getOpposedAttribute();
        final String name = attr.getName();
        // Label built from both ends: an opposed to-one end with a to-many reference gives "1:n",
        // and a missing opposed attribute gives "?:1" or "?:n".
        final String relation = (opposed == null ? "?" : opposed.isToOne() ? "1" : "m") + (reference.isToOne() ? ":1" : ":n");
        // EntityAttribute references are offered only to single-valued mappings, all other
        // composed attributes only to mappings that take many.
        if (reference instanceof EntityAttribute) {
          if (!mapping.takesMany()) {
            attributes.add(new AnnotatedValue<String>(name, relation));
          }
        } else {
          if (mapping.takesMany()) {
            attributes.add(new AnnotatedValue<String>(name, relation));
          }
        }
      }
    }
    // Ordered by AnnotatedValue's natural ordering.
    Collections.sort(attributes);
    return attributes;
  }

  /**
   * Moves the selected rows down by one.
   *
   * @param rows An int-Array containing all row indexes to move.
   */
  public void moveDown(int[] rows) {
    // Sorts the caller's array in place and walks it from the bottom, so a block of adjacent rows
    // moves together. A row that cannot move lowers the limit so the rows directly above it stay
    // put too. With four rows, {1, 2} becomes {2, 3}, while {2, 3} does not move at all.
    Arrays.sort(rows);
    int limit = _mappings.size() - 1;
    for (int iRow = rows.length - 1; iRow >= 0; iRow--) {
      final int currentRow = rows[iRow];
      if (currentRow < limit) {
        final int nextRow = currentRow + 1; // nextRow is > currentRow
        final Mapping current = _mappings.get(currentRow);
        final Mapping next = _mappings.get(nextRow);
        _mappings.set(currentRow, next);
        _mappings.set(nextRow, current);
        // Both swapped mappings record their new and old row under ROW.
        _changes.update(current, ROW, nextRow, currentRow);
        _changes.update(next, ROW, currentRow, nextRow);
        // Writing the new indices back lets the caller restore the selection after the move.
        rows[iRow] = nextRow;     // to keep the selection for multi selections
      } else {
        limit = currentRow - 1;
      }
    }
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      public void run() {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Moves the selected rows up by one.
   *
   * @param rows An int-Array containing all row indexes to move.
   */
  public void moveUp(int[] rows) {
    // Mirror of moveDown, walking upward from the top: with rows {0, 1}, row 0 cannot move, the
    // limit rises to 1, and row 1 stays too.
    Arrays.sort(rows);
    int limit = 0;
    for (int iRow = 0; iRow < rows.length; iRow++) {
      final int currentRow = rows[iRow];
      if (currentRow > limit) {
        final int prevRow = currentRow - 1; // prevRow is < currentRow
        final Mapping prev = _mappings.get(prevRow);
        final Mapping current = _mappings.get(currentRow);
        _mappings.set(currentRow, prev);
        _mappings.set(prevRow, current);
        _changes.update(prev, ROW, currentRow, prevRow);
        _changes.update(current, ROW, prevRow, currentRow);
        rows[iRow] = prevRow;       // to keep the selection for multi selections
      } else {
        limit = currentRow + 1;
      }
    }
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      public void run() {
        fireTableDataChanged();
      }
    });
  }

  /**
   * Adjusts the specified renderer according to the validation states.
   * @param row the row
   * @param col the column
   * @param rendererComponent the renderer
   */
  @RunsInEDT
  public void mark(int row, int col, final Component rendererComponent) {
    // Only language columns are marked; for fixed columns langIndex is negative and the renderer
    // is left untouched.
    final Mapping mapping = _mappings.get(row);
    final int langIndex = col - Column.count();
    if (langIndex < 0) return;
    final Language language = _languages.get(langIndex);
    MappingValueState maxState = null;
    final Set<MappingValueState> states = _valueStates.get(mapping);
    // Picks the highest-ranked state recorded for this mapping in this column's language; among
    // equal ranks the one iterated first wins.
    for (MappingValueState state : states) {
      if (language.equals(state.getLanguage())) { // find values for this column
        if (maxState == null || state.compareStateTo(maxState) > 0) maxState = state; // find max state
      }
    }
    // Colours and tool tip are set only for a non-OK state; otherwise the renderer keeps whatever
    // it already has.
    if (maxState!=null && maxState.getState() != ValueState.OK) {
      // apply color
      rendererComponent.setForeground(maxState.getForeground());
      rendererComponent.setBackground(maxState.getBackground());

      // add tool tip
      if (rendererComponent instanceof JComponent) {
        final String message = _localizationAgent.getMessage(maxState.getKey(), maxState.getArguments());
        ((JComponent)rendererComponent).setToolTipText(message);
      }
    }
  }

  /**
   * Keeps the Language object so that mark can match states to language columns, while the
   * superclass receives the state, the message key, the language abbreviation and the attribute
   * name; mark passes the stored arguments to the message lookup.
   */
  private class MappingValueState extends LocalizableValueState {
    private final Language _lang;

    public MappingValueState(final ValueState state, final String key, final Language language, final String name) {
      super(state, key, language==null? null:language.getAbbreviation(), name);
      _lang = language;
    }

    public Language getLanguage() {
      return _lang;
    }
  }
}
