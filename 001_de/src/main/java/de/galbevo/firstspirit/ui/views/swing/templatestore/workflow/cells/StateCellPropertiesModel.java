/*
 * Builds the property editors for the workflow state behind a StateCell. createRoots returns a
 * flat list of nodes: the unique name, one card section per visible language, then duration,
 * responsibles, read-only lock, type, color and comment. Each node reads its value directly from
 * the State reached through the subject cell. Only the type choices and the language children are
 * cached. Every write goes through setProperty, which stores the value under a string key on the
 * state's workflow and then notifies that workflow's observers. ReadOnlyToggle calls getState
 * while it is being constructed, so createRoots relies on the subject already being present.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Workflow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

/**
 * <p>EditModel for {@link de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell}s.</p>
 * <p>This class need a {@link de.galbevo.firstspirit.workflow.model.State State} as modelnode.</p>
 */
public class StateCellPropertiesModel extends AbstractSubjectBasedPropertiesModel<StateCell> {

  /**
   * Initializes an EditModel for a {@link de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell}.
   *
   * @param broker The agent broker.
   */
  public StateCellPropertiesModel(final SpecialistsBroker broker) {
    super(broker, true);
  }

  /**
   * The State is looked up again on every call, so each node follows whichever cell is the subject
   * at the moment it reads or writes.
   */
  private State getState() {
    return getSubject().getState();
  }

  /**
   * Sets a property of the state on its workflow and notifies the workflow's observers.
   */
  private void setProperty(final String key, final Object value) {
    // If the workflow is not a ModifiableWorkflow, the value is not stored, but observers of an
    // Observable workflow are still notified.
    final State state = getState();
    Workflow workflow = state.getWorkflow();
    if (workflow instanceof ModifiableWorkflow) {
      ((ModifiableWorkflow) workflow).setProperty(state, key, value);
    }
    // Notification comes after the write, so observers see the new value, and passing the state
    // tells them which state changed. java.util.Observable forwards this only if the workflow has
    // been marked changed since its last notification.
    if (workflow instanceof Observable) {
      ((Observable) workflow).notifyObservers(state);
    }
  }

  @Override
  protected List<? extends Node> createRoots() {
    // The order of the adds is the display order. With two visible languages the list holds nine
    // roots: the name, two language sections and six fixed editors.
    final List<Node> roots = new ArrayList<>();

    roots.add(new NameText());

    // Language sections appear in the order of the list returned by LanguageAgent.
    final List<Language> visibleLanguages = _broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
    for (final Language language : visibleLanguages) {
      roots.add(new LanguageSection(language));
    }

    roots.add(new DurationTime());
    roots.add(new ResponsiblesDialog());
    roots.add(new ReadOnlyToggle());
    roots.add(new TypeOption());
    roots.add(new ColorTint());
    roots.add(new CommentText());

    return roots;
  }


  /**
   * Text for editing the unique name of the State.
   */
  private class NameText extends EditableNode implements Text {

    @Override
    public int getPreferredHeight() {
      return 1;
    }

    @Override
    public String getText() {
      // Shows the uid of the state, while setText writes under the "name" property key.
      return getState().getUid();
    }

    @Override
    public void setText(final String text) {
      setProperty("name", text);
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.UniqueName");
    }
  }

  /**
   * Time for editing the duration of a State.
   */
  private class DurationTime extends EditableNode implements Time {

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.Duration");
    }

    @Override
    public long getTime() {
      return getState().getDuration();
    }

    @Override
    public void setTime(final long time) {
      // The long duration is boxed to a Long and stored under state.duration.
      setProperty("state.duration", time);
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  /**
   * A DialogNode for selecting the responsible Users and Groups for a State.
   */
  private class ResponsiblesDialog extends EditableNode implements Dialog {

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.TabLabel.Resp");
    }

    @Override
    public <D extends DialogView<?, ?>> D getView(final Class<D> viewType) {
      // Only view types assignable to SwingDialogView are accepted, and a new MembersView offering
      // both groups and users is built on each call. Any other type raises
      // IllegalArgumentException.
      if (SwingDialogView.class.isAssignableFrom(viewType)) {
        return viewType.cast(new MembersView(_broker, EnumSet.of(MembersView.Mode.GROUPS, MembersView.Mode.USERS)));
      } else {
        throw new IllegalArgumentException("Unsupported view type '" + viewType + "'.");
      }
    }

    @Override
    public MembersView.Members getValue() {
      // Turns the stored responsible user and group names into a Members value via
      // MembersView.createMembersFromNames.
      return MembersView.createMembersFromNames(_broker, getState().getResponsibleUser(), getState().getResponsibleGroups());
    }

    @Override
    public void setValue(final Object value) {
      // value must be a MembersView.Members, or the cast throws ClassCastException. User names and
      // group names are written as two separate properties, and each write triggers its own
      // notification.
      setProperty("state.user", ((MembersView.Members) value).getUserNames());
      setProperty("state.groups", ((MembersView.Members) value).getGroupNames());
    }

    @Override
    public String getDisplayText(final Object value) {
      // Joins non-null user names first, then non-null group names, separated by ", ". The
      // separator is skipped before the first entry, so users A and B with group G give "A, B, G",
      // and an input holding only nulls gives an empty string.
      StringBuilder sb = new StringBuilder();
      for (final User user : ((MembersView.Members) value).users) {
        if (user == null) {
          continue;
        }
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(user.getName());
      }
      for (final Group group : ((MembersView.Members) value).groups) {
        if (group == null) {
          continue;
        }
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(group.getName());
      }
      return sb.toString();
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  /**
   * Toggle for editing if a State locks the templateStoreElement.
   */
  private class ReadOnlyToggle extends EditableNode implements Toggle {

    {
      // Runs during construction, so the toggle of an end state starts out non-editable.
      setEditable(!getState().isEndState());
    }

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.Type.ReadOnly");
    }

    @Override
    public boolean isSelected() {
      return getState().getStoreElementLock();
    }

    @Override
    public void setSelected(final boolean mode) {
      // The flag is boxed to a Boolean and stored under state.lockStoreElement.
      setProperty("state.lockStoreElement", mode);
    }

    @Override
    public List<? extends Node> getChildren() {
      // The toggle has no child nodes and returns null rather than an empty list.
      return null;
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public final void setEditable(final boolean editable) {
      // This final override combines the request with "not an end state". setEditable(true) on an
      // end state's toggle still leaves it non-editable, while other states take the value as
      // given.
      super.setEditable(editable && !getState().isEndState());
    }
  }

  /**
   * List of possible State types, displayed when adjusting a State's properties.
   */
  enum Type {
    /**
     * Declaration order is the order of the combo entries, because getChoicesMap fills its
     * LinkedHashMap by iterating Type.values().
     */
    NORMAL("fs-resource.gui.ui.views.StateProperty_typeNormal"),
    START_AUTOMATIC("fs-resource.gui.ui.views.StateProperty_typeStartAutomatic"),
    START_MANUAL("fs-resource.gui.ui.views.StateProperty_typeStartManual"),
    END("fs-resource.gui.ui.views.StateProperty_typeEnd"),
    END_RELEASE("fs-resource.gui.ui.views.StateProperty_typeEndRelease"),
    ERROR("fs-resource.gui.ui.views.StateProperty_typeError");

    Type(final String labelKey) {
      _labelKey = labelKey;
    }

    public String getLabelKey() {
      return _labelKey;
    }

    /**
     * A localization key, resolved to a label once in each TypeChoice constructor.
     */
    private String _labelKey;
  }

  /**
   * Option to select a State's type.
   */
  private class TypeOption extends EditableNode implements Option {

    /**
     * Built lazily and then reused. TypeChoice does not override equals, so getSelected must
     * return the same instances that getChoices listed for a selection to match an entry.
     */
    private LinkedHashMap<Type, TypeChoice> _choices;

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.Type");
    }

    @Override
    public Collection<? extends Choice> getChoices() {
      return getChoicesMap().values();
    }

    private LinkedHashMap<Type, TypeChoice> getChoicesMap() {
      if (_choices == null) {
        _choices = new LinkedHashMap<>();
        for (final Type type : Type.values()) {
          _choices.put(type, new TypeChoice(type));
        }
      }
      return _choices;
    }

    @Override
    public Style getPreferredStyle() {
      return Style.COMBO;
    }

    @Override
    public boolean isStrict() {
      return true;
    }

    @Override
    public Choice getSelected() {
      // The type is derived from the state's flags: start wins over end, and end wins over error.
      // A start state whose editor mode is anything other than automatic counts as START_MANUAL. A
      // state flagged as end that also releases the store element yields END_RELEASE.
      final State state = getState();
      final int editorMode = state.getEditorMode();
      final Type type;
      if (state.isStartState()) {
        // editor mode 0: the start state is left automatically
        if (editorMode == State.PROPERTY_VALUE_AUTOMATIC_EDITOR) {
          type = Type.START_AUTOMATIC;
        } else {
          type = Type.START_MANUAL;
        }
      } else if (state.isEndState()) {
        if (state.releaseStoreElement()) {
          type = Type.END_RELEASE;
        } else {
          type = Type.END;
        }
      } else if (state.isErrorState()) {
        type = Type.ERROR;
      } else {
        type = Type.NORMAL;
      }
      return getChoicesMap().get(type);
    }

    @Override
    public void setSelected(final Choice choice) {
      // Nothing at all happens when the workflow is not a ModifiableWorkflow. Unlike setProperty,
      // no observers are notified in that case.
      final State state = getState();
      final Workflow workflow = state.getWorkflow();
      if (workflow instanceof ModifiableWorkflow) {
        final ModifiableWorkflow modifiableWorkflow = (ModifiableWorkflow) workflow;
        // choice.getId() must be a Type. This holds for the TypeChoice instances this option
        // supplies, while other Choice objects fail the cast.
        final Type type = (Type) choice.getId();

        // Start types make this state the workflow's start state, end types add it to the end
        // states, and ERROR makes it the error state. NORMAL clears the start state or removes the
        // state from the end states, depending on its current role. This method does not clear an
        // error flag.
        switch (type) {
          case START_AUTOMATIC:
            modifiableWorkflow.setStartState(state);
            break;
          case START_MANUAL:
            modifiableWorkflow.setStartState(state);
            setProperty("state.editorMode", State.PROPERTY_VALUE_MANUAL_EDITOR);
            break;
          case END:
          case END_RELEASE:
            modifiableWorkflow.addEndState(state);
            break;
          case ERROR:
            modifiableWorkflow.setErrorState(state);
            break;
          case NORMAL:
            if (state.isStartState()) {
              modifiableWorkflow.setStartState(null);
            } else if (state.isEndState()) {
              modifiableWorkflow.removeEndState(state);
            }
            break;
          default:
            break;
        }
        // These writes run after the switch for every type. Release is true only for END_RELEASE,
        // and choosing NORMAL, END or ERROR also turns a previously automatic editor mode into
        // manual.
        setProperty("state.release", type == Type.END_RELEASE);
        // editor mode 0 is automatic, 1 is manual
        setProperty("state.editorMode", type == Type.START_AUTOMATIC ? State.PROPERTY_VALUE_AUTOMATIC_EDITOR : State.PROPERTY_VALUE_MANUAL_EDITOR);
      }
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    private class TypeChoice implements Choice {
      public TypeChoice(final Type type) {
        _type = type;
        // The label is resolved once, so it reflects the localization in effect when the choices
        // map was first built.
        _label = _localizationAgent.getMessage(type.getLabelKey());
      }

      @Override
      public Type getId() {
        return _type;
      }

      @Override
      public String getLabel() {
        return _label;
      }

      private final Type _type;
      private final String _label;
    }
  }

  /**
   * Text for editing a State's comment.
   */
  private class CommentText extends EditableNode implements Text {
    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.Comment");
    }

    @Override
    public int getPreferredHeight() {
      return 0;
    }

    @Override
    public String getText() {
      // Reads the language-independent description; the per-language descriptions are edited in
      // LanguageSection under description_ keys.
      return getState().getDescription();
    }

    @Override
    public void setText(final String text) {
      setProperty("description", text);
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  /**
   * Tint for editing a State's color.
   */
  private class ColorTint extends EditableNode implements Tint {

    @Override
    public String getLabel() {
      return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.TabLabel.Color");
    }

    @Override
    public Color getColor() {
      return getState().getColor();
    }

    @Override
    public void setColor(final Color color) {
      // The Color object is passed on as the value of state.color.
      setProperty("state.color", color);
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  /**
   * Section for editing a State's name and description for a specific Language.
   */
  private class LanguageSection extends EditableNode implements Section {

    /**
     * Initializes an LanguageSectionNode, which displays a State's name and description for a specific
     * Language
     *
     * @param language The Language for which the settings should be shown.
     */
    public LanguageSection(final Language language) {
      _language = language;
    }

    @Override
    public Style getPreferredStyle() {
      return Style.CARD;
    }

    @Override
    public List<? extends Node> getChildren() {
      // Children are created on first request; setEditable obtains them through this method.
      if (_children == null) {
        // Arrays.asList gives a fixed-size list. The same two nodes are returned on every later
        // call, so an editable flag set on them stays in place.
        _children = Arrays.asList(
            new DisplayNameText(),
            new DescriptionText()
        );
      }
      return _children;
    }

    @Override
    public void visit(final PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String getLabel() {
      // The section's title is the language's display name from UIAgent.
      return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_language);
    }

    @Override
    public void setEditable(final boolean editable) {
      // Passes the flag to both children. Because getChildren creates them on demand, this also
      // works before the section was ever expanded.
      super.setEditable(editable);
      for (final Node node : getChildren()) {
        node.setEditable(editable);
      }
    }

    /**
     * Read by both inner text nodes, to fetch their values and to build their property keys.
     */
    private final Language _language;
    private List<? extends Node> _children;

    /**
     * Text for editing a State's display name.
     */
    private class DisplayNameText extends EditableNode implements Text {

      @Override
      public int getPreferredHeight() {
        return 1;
      }

      @Override
      public String getText() {
        return getState().getDisplayName(_language);
      }

      @Override
      public void setText(final String text) {
        // The key is "name_" plus the language abbreviation, so a language abbreviated EN writes
        // name_EN.
        setProperty("name_" + _language.getAbbreviation(), text);
      }

      @Override
      public void visit(final PropertiesNodeVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String getLabel() {
        return _localizationAgent.getMessage("fs.client_DisplayName");
      }
    }

    /**
     * Text for editing a State's description.
     */
    private class DescriptionText extends EditableNode implements Text {

      @Override
      public int getPreferredHeight() {
        // Three lines, compared with one for the display name, since descriptions are longer text.
        return 3;
      }

      @Override
      public String getText() {
        return getState().getDescription(_language);
      }

      @Override
      public void setText(final String text) {
        // The key is "description_" plus the language abbreviation, matching the scheme
        // DisplayNameText uses for names.
        setProperty("description_" + _language.getAbbreviation(), text);
      }

      @Override
      public void visit(final PropertiesNodeVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String getLabel() {
        return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.Description");
      }
    }
  }
}
