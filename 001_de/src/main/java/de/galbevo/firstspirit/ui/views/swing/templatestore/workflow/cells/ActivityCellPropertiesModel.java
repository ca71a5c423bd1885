/*
 * Builds the tree of editable properties shown for one workflow activity cell and writes edits
 * back into the workflow that owns the activity. createRoots returns a general section and an
 * e-mail section. Each section creates its child nodes on the first getChildren call and caches
 * them, and setEditable walks down the same tree. Every editor node reads its current value from
 * the activity of the current subject at call time and writes through the shared setProperty
 * helper under a string key. The transition-order dialog and the recipients dialog hand a separate
 * view to the UI and turn its result back into properties.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionDisplaySequence.TransitionDisplaySequenceView;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Properties model whose subject is an ActivityCell. All inner node classes are non-static, so
 * they share the model's broker, localization agent and current subject.
 */
public class ActivityCellPropertiesModel extends AbstractSubjectBasedPropertiesModel<ActivityCell> {

    /**
     * No activity is bound here. getActivity asks getSubject on every call, so each node works on
     * whatever cell the base class holds at that moment.
     */
    public ActivityCellPropertiesModel(SpecialistsBroker broker) {
        super(broker, true);
    }

    /**
     * Resolves the activity through the current subject each time rather than caching it. Every
     * read and write in the nodes depends on a subject being set before they are used.
     */
    private Activity getActivity() {
        return getSubject().getActivity();
    }

    /**
     * Single write path for all simple editors: the key string selects which activity property the
     * workflow changes. If the workflow is not a ModifiableWorkflow, the value is not stored
     * anywhere and the call still goes on to the notification step.
     */
    private void setProperty(String propertyName, Object value) {
        Activity activity = getActivity();
        Workflow workflow = activity.getWorkflow();

        if (workflow instanceof ModifiableWorkflow) {
            ((ModifiableWorkflow) workflow).setProperty(activity, propertyName, value);
        }
        // java.util.Observable delivers notifications only after setChanged has been called on it,
        // so observers receive the activity only if the workflow marked itself changed, for
        // example inside its own setProperty.
        if (workflow instanceof Observable) {
            ((Observable) workflow).notifyObservers(activity);
        }
    }

    @Override
    protected List<? extends Node> createRoots() {
        // The list order decides the section order: general properties first, e-mail settings
        // second.
        return Arrays.asList(new GeneralSection(),
                new EmailSection());
    }

    /**
     * Card section with the activity's identity, per-language texts, script, execution mode,
     * comment and transition order.
     */
    private class GeneralSection extends EditableNode implements Section {
        private List<Node> _children;

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties");
        }

        @Override
        public void setEditable(final boolean mode) {
            // The section updates its own mode first and then pushes it to each child. Because
            // getChildren builds the list on demand, this call also creates the children if they
            // do not exist yet.
            super.setEditable(mode);

            for (Node child : getChildren()) {
                child.setEditable(mode);
            }
        }

        @Override
        public Style getPreferredStyle() {
            return Section.Style.CARD;
        }

        @Override
        public List<? extends Node> getChildren() {
            // Built once per section instance and reused afterwards, so the node objects stay
            // stable between calls.
            if (_children == null) {
                _children = new ArrayList<>();

                _children.add(new NameText());

                // The visible languages are read only when the list is first built. With two
                // visible languages the list has seven entries: name, two language sections,
                // script, execution, comment and transition order. Languages that become visible
                // later do not appear in an existing section.
                final List<Language> visibleLanguages = _broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
                for (final Language language : visibleLanguages) {
                    _children.add(new LanguageSection(language));
                }
                _children.add(new SkriptOption());
                _children.add(new ExecutionRadio());
                _children.add(new CommentText());
                _children.add(new TransitionDisplaySequenceDialog());
            }

            return _children;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Free text bound to the activity's language-independent description, stored under the
     * "description" key.
     */
    private class CommentText extends EditableNode implements Text {
        @Override
        public int getPreferredHeight() {
            return 0;
        }

        @Override
        public String getText() {
            return getActivity().getDescription();
        }

        @Override
        public void setText(final String value) {
            setProperty("description", value);
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.Comment");

        }
    }

    /**
     * Dialog for reordering the transitions that leave the activity. Its value is not passed
     * through getValue; setValue reads the new order from the view that getView created.
     */
    private class TransitionDisplaySequenceDialog extends EditableNode implements Dialog {
        /**
         * Holds the view from the most recent getView call. setValue reads from it, so getView
         * must run before setValue.
         */
        TransitionDisplaySequenceView _view;

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("fs-resource.gui.ui.views.WorkflowDesigner.TransitionDisplaySequence");
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <D extends DialogView<?, ?>> D getView(final Class<D> viewType) {
            // Only Swing dialog views are supported. Any other requested type ends in
            // IllegalArgumentException.
            if (SwingDialogView.class.isAssignableFrom(viewType)) {
                // Collects the uids of the target transitions in the order the activity returns
                // them. Each call builds a fresh view from this list and replaces the previous one
                // in _view.
                List<String> transitionUids = new ArrayList<>();
                getActivity().getTargetTransitions().forEach(t -> transitionUids.add(t.getUid()));
                _view = new TransitionDisplaySequenceView(transitionUids, _broker);
                return viewType.cast(_view);
            }
            throw new IllegalArgumentException("Unsupported view type '" + viewType + "'.");
        }

        @Override
        public Object getValue() {
            return null;
        }

        /**
         * The argument is not used. Positions come from the uid order held by _view and are
         * assigned starting at 1.
         */
        @Override
        public void setValue(final Object value) {
            int pos = 1;
            // Maps uid to its new 1-based position. For a view order of b then a, b maps to 1 and
            // a maps to 2.
            HashMap<String, Integer> trans_map = new HashMap<>();
            for (String uid : _view.getTransitionUids()) {
                trans_map.put(uid, pos++);
            }
            // Each target transition gets its position written on its own workflow under
            // "transition.position", looked up by uid in the map.
            for (Transition trans : getActivity().getTargetTransitions()) {
                Workflow workflow = trans.getWorkflow();
                if (workflow instanceof ModifiableWorkflow) {
                    ((ModifiableWorkflow) workflow).setProperty(trans, "transition.position", trans_map.get(trans.getUid()));
                }
                // Observers receive the activity rather than the transition, once for each
                // transition processed.
                if (workflow instanceof Observable) {
                    ((Observable) workflow).notifyObservers(getActivity());
                }
            }
        }

        /**
         * Shows the current target transitions as the list's toString, independent of the value
         * passed in.
         */
        @Override
        public String getDisplayText(final Object value) {
            return getActivity().getTargetTransitions().toString();
        }
    }

    /**
     * The two execution modes offered by the radio group, each carrying the resource key of its
     * label.
     */
    enum ExecutionType {
        MANUAL("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Manual"),
        AUTOMATIC("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Automatic");

        private String _labelKey;

        ExecutionType(String labelKey) {
            this._labelKey = labelKey;
        }

        public String getLabelKey() {
            return _labelKey;
        }
    }

    /**
     * Radio group that maps the activity's automatic flag onto two choices.
     */
    private class ExecutionRadio extends EditableNode implements Option {
        private LinkedHashMap<ExecutionType, ExecutionChoice> _choices;

        @Override
        public Collection<? extends Choice> getChoices() {
            return getChoicesMap().values();
        }

        /**
         * Created once, and LinkedHashMap keeps MANUAL ahead of AUTOMATIC, which fixes the display
         * order of the buttons. getSelected returns the same cached instances, so the selected
         * choice is identical to one in getChoices.
         */
        private LinkedHashMap<ExecutionType, ExecutionChoice> getChoicesMap() {
            if (_choices == null) {
                _choices = new LinkedHashMap<>();
                _choices.put(ExecutionType.MANUAL, new ExecutionChoice(ExecutionType.MANUAL));
                _choices.put(ExecutionType.AUTOMATIC, new ExecutionChoice(ExecutionType.AUTOMATIC));
            }

            return _choices;
        }

        @Override
        public Style getPreferredStyle() {
            return Option.Style.RADIO;
        }

        @Override
        public boolean isStrict() {
            return true;
        }

        @Override
        public Choice getSelected() {
            // Any activity that is not automatic is shown as manual.
            return getActivity().isAutomatic() ? getChoicesMap().get(ExecutionType.AUTOMATIC) : getChoicesMap().get(ExecutionType.MANUAL);
        }

        @Override
        public void setSelected(final Choice choice) {
            // Stores a boolean under "activity.automatic": true only for the AUTOMATIC choice. A
            // null choice stores false, which reads back as manual.
            setProperty("activity.automatic", (choice != null) && (choice.getId() == ExecutionType.AUTOMATIC));
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec");
        }

        private class ExecutionChoice implements Choice {
            private final ExecutionType _type;

            public ExecutionChoice(final ExecutionType type) {
                this._type = type;
            }

            @Override
            public ExecutionType getId() {
                return _type;
            }

            @Override
            public String getLabel() {
                return _localizationAgent.getMessage(_type.getLabelKey()
                );
            }
        }
    }

    /**
     * Combo box for choosing the script attached to the activity, with a leading "none" entry
     * whose id is null.
     */
    private class SkriptOption extends EditableNode implements Option {
        @Override
        public Collection<? extends Choice> getChoices() {
            // Scripts are fetched from the template store each time the choices are requested, so
            // the list reflects the store at that moment.
            final Listable<Script> scripts = getTemplateStore().getChildren(Script.class, true);
            // LinkedHashMap accepts the null key and keeps insertion order, so "none" is always
            // the first entry and scripts follow in store order.
            final LinkedHashMap<String, ScriptChoice> choices = new LinkedHashMap<>();

            // use null as id for "none"
            choices.put(null, new ScriptChoice(null, _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.None")));
            // When the store returns no listing, only the "none" entry is offered.
            if (scripts != null) {
                for (final Script script : scripts) {
                    // Keyed by uid: a second script with the same uid replaces the earlier entry's
                    // choice but keeps its original position.
                    choices.put(script.getUid(), new ScriptChoice(script));
                }
            }

            return choices.values();
        }

        @Override
        public Style getPreferredStyle() {
            return Option.Style.COMBO;
        }

        @Override
        public boolean isStrict() {
            return false;
        }

        /**
         * Wraps the stored script uid in a choice without a label. The label is resolved on
         * demand, and equality by uid lets the UI match it against the entries from getChoices.
         */
        @Override
        public Choice getSelected() {
            final String script = getActivity().getScript();
            return new ScriptChoice(script, null);
        }

        @Override
        public void setSelected(final Choice choice) {
            // the ids of the scripts (and "none") are the uids or null respectively
            setProperty("activity.script", choice.getId());
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Script");
        }

        /**
         * Choice for one script, or for "none" when the uid is null. The label can be supplied at
         * construction or resolved later.
         */
        private class ScriptChoice implements Choice {
            private final String _uid;
            private String _label;

            /**
             * Resolves the display name right away from the script object.
             */
            ScriptChoice(final Script script) {
                this(script.getUid(), _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(script));
            }

            ScriptChoice(final String uid, final String label) {
                this._uid = uid;
                this._label = label;
            }

            public String getId() {
                return _uid;
            }

            /**
             * Lazy lookup for choices built without a label. When the store finds the uid, its
             * display name is cached. When it does not, the uid itself becomes the label: an
             * unknown "mail_script" shows as "mail_script". A null uid with a null label stays
             * null.
             */
            public String getLabel() {
                if (_label == null && _uid != null) {
                    final IDProvider element = getTemplateStore().getStoreElement(_uid, Script.UID_TYPE);
                    if (element != null) {
                        _label = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
                    } else {
                        _label = _uid;
                    }
                }

                return _label;
            }

            @Override
            public int hashCode() {
                // Depends only on the uid, like equals, so equal choices produce equal hashes
                // whether or not their labels were resolved.
                return 23 * NullSafe.hashCode(_uid) + 17;
            }

            @Override
            public boolean equals(final Object obj) {
                // Two choices are equal when their uids match, including the case where both are
                // null. Labels are ignored.
                return (obj instanceof ScriptChoice) && NullSafe.equal(getId(), ((ScriptChoice) obj).getId());
            }

        }
    }

    /**
     * Looked up through the broker on every call instead of being cached in a field.
     */
    private Store getTemplateStore() {
        return _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    }

    /**
     * Single-line field that shows the activity's uid and writes edits under the "name" key.
     */
    private class NameText extends EditableNode implements Text {
        @Override
        public int getPreferredHeight() {
            return 1;
        }

        @Override
        public String getText() {
            return getActivity().getUid();
        }

        @Override
        public void setText(final String uid) {
            setProperty("name", uid);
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
     * Card section holding the display name and description of the activity for one language.
     */
    private class LanguageSection extends EditableNode implements Section {
        private final Language _language;
        /**
         * Created on the first getChildren call and reused afterwards. Arrays.asList gives a
         * fixed-size list.
         */
        private List<? extends Node> _children;

        public LanguageSection(final Language language) {
            this._language = language;
        }

        @Override
        public Style getPreferredStyle() {
            return Section.Style.CARD;
        }

        @Override
        public List<? extends Node> getChildren() {
            if (_children == null) {
                _children = Arrays.asList(new DisplayNameText(),
                        new DescriptionText());
            }

            return _children;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            // The section is labelled with the language's display name from the UI agent, not with
            // a resource message.
            return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_language);
        }

        @Override
        public void setEditable(final boolean mode) {
            // Passes the mode on to the two language text fields. This also creates them if
            // needed.
            super.setEditable(mode);

            for (Node node : getChildren()) {
                node.setEditable(mode);
            }
        }

        /**
         * Per-language display name. The key is built from the language abbreviation: for "EN" it
         * is "name_EN".
         */
        private class DisplayNameText extends EditableNode implements Text {
            @Override
            public int getPreferredHeight() {
                return 1;
            }

            @Override
            public String getText() {
                return getActivity().getDisplayName(_language);
            }

            @Override
            public void setText(final String displayName) {
                setProperty("name_" + _language.getAbbreviation(), displayName);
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
         * Per-language description, written under "description_" plus the abbreviation, for
         * example "description_EN". The language-independent description is handled by
         * CommentText.
         */
        private class DescriptionText extends EditableNode implements Text {
            @Override
            public int getPreferredHeight() {
                return 3;
            }

            @Override
            public String getText() {
                return getActivity().getDescription(_language);
            }

            @Override
            public void setText(final String description) {
                setProperty("description_" + _language.getAbbreviation(), description);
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

    /**
     * Card section for e-mail notification settings. Its single child is the send toggle, which
     * nests the rest of the e-mail nodes.
     */
    private class EmailSection extends EditableNode implements Section {
        private List<Node> _children;

        @Override
        public Style getPreferredStyle() {
            return Section.Style.CARD;
        }

        @Override
        public List<? extends Node> getChildren() {
            if (_children == null) {
                _children = new ArrayList<>();
                _children.add(new SendmailToggle());
            }

            return _children;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.TabLabel.email");
        }

        @Override
        public void setEditable(final boolean mode) {
            super.setEditable(mode);

            // Reaches the send toggle, which forwards the mode to its own child sections.
            for (Node child : getChildren()) {
                child.setEditable(mode);
            }
        }
    }

    /**
     * Toggle for sending e-mail, with the recipient and content sections nested beneath it as its
     * children.
     */
    private class SendmailToggle extends EditableNode implements Toggle {
        private List<? extends Node> _children;

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.send");
        }

        @Override
        public boolean isSelected() {
            // Reads one flag of the activity's e-mail settings via getEmailProperty with a fixed
            // argument. The write side uses the named key "activity.email.send" instead.
            return getActivity().getEmailProperty(1);
        }

        @Override
        public void setSelected(final boolean mode) {
            setProperty("activity.email.send", mode);
        }

        @Override
        public List<? extends Node> getChildren() {
            // Both nested sections are built once and cached. Order: recipients first, then
            // content.
            if (_children == null) {
                _children = Arrays.asList(new ContributorsSection(),
                        new EmailContentSection());
            }

            return _children;
        }

        @Override
        public void setEditable(final boolean mode) {
            // Forwards the mode to both nested sections, and each of them forwards it to its own
            // fields.
            super.setEditable(mode);

            for (Node child : getChildren()) {
                child.setEditable(mode);
            }
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Sheet section listing the recipient groups for notifications: four toggles and a dialog for
     * extra users.
     */
    private class ContributorsSection extends EditableNode implements Section {
        private ArrayList<Node> _children;

        public ContributorsSection() { }

        @Override
        public Style getPreferredStyle() {
            return Section.Style.SHEET;
        }

        @Override
        public List<? extends Node> getChildren() {
            // Order of the entries as displayed. Built on the first call and cached in the field.
            if (_children == null) {
                _children = new ArrayList<>();
                _children.add(new EligibleToggle());
                _children.add(new CreatorToggle());
                _children.add(new LastEditorToggle());
                _children.add(new CurrentEditorToggle());
                _children.add(new OthersDialog());
            }

            return _children;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.contributors");
        }

        @Override
        public void setEditable(final boolean mode) {
            super.setEditable(mode);

            for (Node child : getChildren()) {
                child.setEditable(mode);
            }
        }

    }

    /**
     * Recipient toggle read via getEmailProperty and written under "activity.email.responsible".
     */
    private class EligibleToggle extends EditableNode implements Toggle {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.beneficiary");
        }

        @Override
        public boolean isSelected() {
            return getActivity().getEmailProperty(2);
        }

        @Override
        public void setSelected(final boolean mode) {
            setProperty("activity.email.responsible", mode);
        }

        /**
         * Returns null instead of an empty list. This toggle has no nested nodes, and callers that
         * walk the tree must cope with null here.
         */
        @Override
        public List<? extends Node> getChildren() {
            return null;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Recipient toggle read via getEmailProperty and written under "activity.email.task_creator".
     * It has no nested nodes.
     */
    private class CreatorToggle extends EditableNode implements Toggle {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.creator");
        }

        @Override
        public boolean isSelected() {
            return getActivity().getEmailProperty(4);
        }

        @Override
        public void setSelected(final boolean s) {
            setProperty("activity.email.task_creator", s);
        }

        @Override
        public List<? extends Node> getChildren() {
            return null;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Recipient toggle read via getEmailProperty and written under "activity.email.last_agent". It
     * has no nested nodes.
     */
    private class LastEditorToggle extends EditableNode implements Toggle {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.last");
        }

        @Override
        public boolean isSelected() {
            return getActivity().getEmailProperty(8);
        }

        @Override
        public void setSelected(final boolean s) {
            setProperty("activity.email.last_agent", s);
        }

        @Override
        public List<? extends Node> getChildren() {
            return null;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Recipient toggle read via getEmailProperty and written under "activity.email.editors". It
     * has no nested nodes.
     */
    private class CurrentEditorToggle extends EditableNode implements Toggle {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.editors");
        }

        @Override
        public boolean isSelected() {
            return getActivity().getEmailProperty(32);
        }

        @Override
        public void setSelected(final boolean mode) {
            setProperty("activity.email.editors", mode);
        }

        @Override
        public List<? extends Node> getChildren() {
            return null;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Dialog for naming further individual users who receive notifications. Its value is a
     * MembersView.Members object.
     */
    private class OthersDialog extends EditableNode implements Dialog {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.email.list");
        }

        @SuppressWarnings("unchecked")
        @Override
        public <D extends DialogView<?, ?>> D getView(final Class<D> viewType) {
            // Builds a new members view for each request, limited to the USERS mode. Other view
            // types raise IllegalArgumentException.
            if (SwingDialogView.class.isAssignableFrom(viewType)) {
                return viewType.cast(
                        new MembersView(_broker, EnumSet.of(MembersView.Mode.USERS)));
            }
            throw new IllegalArgumentException("Unsupported view type '" + viewType + "'.");
        }

        @Override
        public Object getValue() {
            // Converts the user names stored on the activity into a Members value that the dialog
            // can display.
            return MembersView.createMembersFromNames(_broker, getActivity().getEmailUser(), null);
        }

        /**
         * Expects a MembersView.Members value; anything else fails the cast.
         */
        @Override
        public void setValue(final Object value) {
            final List<String> userNames = ((MembersView.Members) value).getUserNames();

            // Writes two properties. The user names go under "activity.email.user", and the
            // "activity.email.list" flag is true exactly when at least one name is present: two
            // names give true, an empty list gives false.
            setProperty("activity.email.user", userNames);
            setProperty("activity.email.list", !userNames.isEmpty());
        }

        @Override
        public String getDisplayText(final Object value) {
            // Joins the user names in the value's order, separated by a comma and a space, so two
            // users appear as "a, b". An empty value gives the result of imploding an empty list.
            final List<String> users = new LinkedList<>();
            for (final User user : ((MembersView.Members) value).users) {
                users.add(user.getName());
            }

            return StringUtil.implode(users, ", ");
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Sheet section with the subject and body of the notification e-mail.
     */
    private class EmailContentSection extends EditableNode implements Section {
        private List<? extends Node> _children;

        public EmailContentSection() { }

        @Override
        public Style getPreferredStyle() {
            return Section.Style.SHEET;
        }

        @Override
        public List<? extends Node> getChildren() {
            if (_children == null) {
                _children = Arrays.asList(new SubjectText(),
                        new BodyText());
            }

            return _children;
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("fs-resource.global_EmailContent");
        }

        @Override
        public void setEditable(final boolean mode) {
            // Forwards the mode to the subject and body fields, creating them on first use.
            super.setEditable(mode);

            for (Node child : getChildren()) {
                child.setEditable(mode);
            }
        }
    }

    /**
     * Single-line field for the e-mail subject, stored under "activity.email.subject".
     */
    private class SubjectText extends EditableNode implements Text {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("fs-resource.global_EmailSubject");
        }

        @Override
        public int getPreferredHeight() {
            return 1;
        }

        @Override
        public String getText() {
            return getActivity().getEmailSubject();
        }

        @Override
        public void setText(final String subject) {
            setProperty("activity.email.subject", subject);
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Field for the e-mail body, stored under "activity.email.body".
     */
    private class BodyText extends EditableNode implements Text {
        @Override
        public String getLabel() {
            return _localizationAgent.getMessage("fs-resource.global_EmailBody");
        }

        @Override
        public int getPreferredHeight() {
            return 0;
        }

        @Override
        public String getText() {
            return getActivity().getEmailBody();
        }

        @Override
        public void setText(final String subject) {
            setProperty("activity.email.body", subject);
        }

        @Override
        public void visit(final PropertiesNodeVisitor visitor) {
            visitor.visit(this);
        }

    }
}
