/*
 * Builds the tree of property nodes that a properties view shows for one workflow transition edge:
 * general data, rights settings and e-mail notification settings. createRoots yields the three
 * top-level sections. Each section or toggle creates its child nodes lazily on the first
 * getChildren call and then caches them. Value nodes read straight from the Transition of the
 * current subject and write edits through setProperty, which stores a keyed property on the
 * workflow when it is modifiable and then notifies the workflow's observers. Editable state flows
 * downward: the containers that override setEditable pass it to their children, and lazily built
 * children copy the parent's state when they are created.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.Workflow;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.Icon;

/**
 * Properties model implementation for a transition edge.
 */
public class TransitionEdgePropertiesModel extends
		AbstractSubjectBasedPropertiesModel<TransitionEdge> {



	/**
	 * The broker goes to the base class; nodes below use it as _broker to look up the
	 * LanguageAgent and UIAgent specialists, and use _localizationAgent for their labels.
	 */
	public TransitionEdgePropertiesModel(SpecialistsBroker broker) {
		super(broker, true);
	}

	/**
	 * Get the transition to display and edit.
	 *
	 * @return the transition
	 */
	private Transition getTransition() {
		// Resolved on every call rather than cached, so nodes act on the transition of the current
		// subject; a subject must be set before any node is read or written.
		return getSubject().getTransition();
	}

	/**
	 * Single write path for every edit in this model. The value is written only when the owning
	 * workflow is a ModifiableWorkflow; otherwise it is dropped without error.
	 */
	private void setProperty(String key, Object value) {
		Transition transition = getTransition();
		Workflow workflow = transition.getWorkflow();
		if (workflow instanceof ModifiableWorkflow) {
			((ModifiableWorkflow) workflow).setProperty(transition, key, value);
		}
		// Checked separately from the modifiable test, so a notification is attempted even when
		// nothing was written; java.util.Observable delivers it only while hasChanged() is true.
		if (workflow instanceof Observable) {
			((Observable) workflow).notifyObservers(transition);
		}
	}

	@Override
	protected List<? extends Node> createRoots() {
		// New section objects on each call, returned in the order general, permissions, e-mail.
		return Arrays.asList(new GeneralSection(), new PermissionsSection(), new EmailSection());
	}

	private class GeneralSection extends EditableNode implements Section {
		private List<Node> _children;

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties");
		}

		/**
		 * _children is filled lazily in getChildren, so this iterates getChildren(), as
		 * EmailSection and ContributorsSection do.
		 */
		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			for (Node node : getChildren()) {
				node.setEditable(editable);
			}
		}

		@Override
		public Style getPreferredStyle() {
			return Style.CARD;
		}

		@Override
		public List<? extends Node> getChildren() {
			// Built once and cached; the visible languages are read only on this first call, so a
			// language made visible afterwards gets no section until new roots are created.
			if (_children == null) {
				_children = new ArrayList<Node>();
				// set UID property
				_children.add(new NameText());
				// add a section per visible language
				final List<Language> visibleLanguages = _broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
				for (Language language: visibleLanguages) {
					_children.add(new LanguageSection(language));
				}
				// add source
				_children.add(new SourceLabel());
				// add target
				_children.add(new TargetLabel());
				_children.add(new CommentText());
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Unique-name field: it shows getUid() while edits are stored under the "name" property key.
	 */
	private class NameText extends EditableNode implements Text {
		@Override
		public int getPreferredHeight() {
			// One line high, like the other single-value fields; the per-language description asks
			// for 3.
			return 1;
		}

		@Override
		public String getText() {
			return getTransition().getUid();
		}

		@Override
		public void setText(String newValue) {
			setProperty("name", newValue);
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.UniqueName");
		}
	}
	
	/**
	 * Card for one language; _language decides which language both children read and which key
	 * suffix they write.
	 */
	private class LanguageSection extends EditableNode implements Section {

		private final Language _language;
		private List<? extends Node> _children;

		LanguageSection(Language language) {
			this._language = language;
		}

		@Override
		public Style getPreferredStyle() {
			return Style.CARD;
		}

		@Override
		public List<? extends Node> getChildren() {
			if (_children == null) {
				// Arrays.asList returns a fixed-size list, so no child can be added to it later.
				_children =  Arrays.asList(
						new DisplayNameText(),
						new DescriptionText()
				);
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			// The card title is the language's display name as rendered by the UIAgent.
			return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_language);
		}

		/**
		 * Same rule as GeneralSection: _children is null until getChildren has run, so this
		 * iterates getChildren().
		 */
		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			for (Node node : getChildren()) {
				node.setEditable(editable);
			}
		}
		
		/**
		 * Per-language display name; edits go to "name_" plus the language abbreviation, so a
		 * language abbreviated EN writes the key "name_EN".
		 */
		private class DisplayNameText extends EditableNode implements Text {
			@Override
			public int getPreferredHeight() {
				return 1;
			}

			@Override
			public String getText() {
				return getTransition().getDisplayName(_language);
			}

			@Override
			public void setText(String newValue) {
				setProperty("name_" + _language.getAbbreviation(), newValue);
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}

			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("fs.client_DisplayName");
			}
			
		}
		
		/**
		 * Per-language description, three lines high; edits go to "description_" plus the
		 * abbreviation, e.g. "description_EN".
		 */
		private class DescriptionText extends EditableNode implements Text {
			@Override
			public int getPreferredHeight() {
				return 3;
			}

			@Override
			public String getText() {
				return getTransition().getDescription(_language);
			}

			@Override
			public void setText(String newValue) {
				setProperty("description_" + _language.getAbbreviation(), newValue);
			}

			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.Description");
			}
			
			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}
		}
	}
	
	/**
	 * Language-independent comment: it reads getDescription() without a language and writes the
	 * plain "description" key, which is separate from the per-language "description_" keys.
	 */
	private class CommentText extends EditableNode implements Text {
		@Override
		public int getPreferredHeight() {
			return 0;
		}

		@Override
		public String getText() {
			return getTransition().getDescription();
		}

		@Override
		public void setText(String newValue) {
			setProperty("description", newValue);
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.Comment");
		}
	}

	/**
	 * Read-only display of the source element; its setText is empty, so this field cannot change
	 * the edge's endpoints.
	 */
	private class SourceLabel extends ViewOnlyNode implements Text {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.TransitionPropertyDialog.Source");
		}

		@Override
		public int getPreferredHeight() {
			return 1;
		}

		@Override
		public String getText() {
			WorkflowElement sourceElement = getTransition().getSource();
			// A transition without a source shows the localized "None" text instead of failing on
			// the null.
			if (sourceElement == null) {
				return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.None");
			} else {
				return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(sourceElement);
			}
		}

		@Override
		public void setText(String newValue) {
			// This is intentionally left blank!
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Counterpart of SourceLabel for the target element, with the same null handling and the same
	 * empty setText.
	 */
	private class TargetLabel extends ViewOnlyNode implements Text {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.TransitionPropertyDialog.Target");
		}

		@Override
		public int getPreferredHeight() {
			return 1;
		}

		@Override
		public String getText() {
			WorkflowElement targetElement = getTransition().getTarget();
			if (targetElement == null) {
				return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.PropertyDialog.None");
			} else {
				return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(targetElement);
			}
		}

		@Override
		public void setText(String newValue) {
			// This is intentionally left blank!
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}
	
	/**
	 * Store permissions offered as the right required on the store element. Each entry pairs a
	 * label resource key with a code; the codes are distinct powers of two from 1 to 1024, and the
	 * transition stores that code, not the ordinal.
	 */
	private enum Permission {
		CAN_SEE("fs-resource.fs.access.store.Permission_CanSee", 1),
		CAN_READ("fs-resource.fs.access.store.Permission_CanRead", 2),
		CAN_CHANGE("fs-resource.fs.access.store.Permission_CanChange", 4),
		CAN_APPEND_FOLDER("fs-resource.fs.access.store.Permission_CanAppendFolder", 8),
		CAN_APPEND_LEAF("fs-resource.fs.access.store.Permission_CanAppendLeaf", 16),
		CAN_DELETE_FOLDER("fs-resource.fs.access.store.Permission_CanDeleteFolder", 32),
		CAN_DELETE_LEAF("fs-resource.fs.access.store.Permission_CanDeleteLeaf", 64),
		CAN_CHANGE_PERMISSION("fs-resource.fs.access.store.Permission_CanChangePermission", 128),
		CAN_RELEASE("fs-resource.fs.access.store.Permission_CanRelease", 256),
		CAN_META_SEE("fs-resource.fs.access.store.Permission_CanMetaSee", 512),
		CAN_META_CHANGE("fs-resource.fs.access.store.Permission_CanMetaChange", 1024)
		;
		
		private final String labelKey;
		private final int permissionCode;
		
		private Permission(String labelKey, int permissionCode) {
			this.labelKey = labelKey;
			this.permissionCode = permissionCode;
		}
		
		/**
		 * The choice id is the ordinal, so it indexes values(); PermissionChoice.getCode maps it
		 * back to the code.
		 */
		private PermissionChoice getChoice(LocalizationAgent localizationAgent) {
			return new PermissionChoice(ordinal(), localizationAgent.getMessage(labelKey));
		}
		
		/**
		 * Finds a stored code by a linear search over all eleven entries. Example: code 4 matches
		 * CAN_CHANGE, ordinal 2, giving a choice with id 2 and the CAN_CHANGE label.
		 */
		public static PermissionChoice getChoiceByPermission(LocalizationAgent localizationAgent, int permissionCode) {
			for (Permission permission : Permission.values()) {
				if (permission.permissionCode == permissionCode) {
					return permission.getChoice(localizationAgent);
				}
			}
			
			// A code that matches no entry still yields a choice, so a value set elsewhere can be
			// displayed: the id is the negated code and the label is the bare number, e.g. code 12
			// gives id -12 and label "12".
			return new PermissionChoice(-permissionCode, String.valueOf(permissionCode));
		}
		
		/**
		 * Combo entry whose id is either an ordinal (id >= 0) or a negated unmatched code (id <
		 * 0); getCode undoes either encoding.
		 */
		private static class PermissionChoice implements Choice {
			private final int id;
			private final String label;
			
			private PermissionChoice(int id, String label) {
				this.id = id;
				this.label = label;
			}

			@Override
			public Integer getId() {
				return this.id;
			}

			@Override
			public String getLabel() {
				return this.label;
			}
			
			/**
			 * Equality rests on the id alone, so the new choice that getSelected builds on each
			 * call matches the equal entry cached by getChoices although they are different
			 * objects; hashCode uses the same id to stay consistent.
			 */
			@Override
			public boolean equals(Object o) {
				if (o instanceof PermissionChoice) {
					return this.id == ((PermissionChoice) o).id;
				}
				return false;
			}
			
			@Override
			public int hashCode() {
				return 31 * id + 17;
			}
			
			/**
			 * Reverses the id encoding: id -12 gives back 12, while id 2 indexes values() and
			 * returns CAN_CHANGE's code 4.
			 */
			public int getCode() {
				if (id < 0) {
					return -id;
				}
				
				return Permission.values()[id].permissionCode;
			}
		}
	}
	
	/**
	 * Card for the transition's rights: three toggles for fixed users and groups, rights on the
	 * store object and task rights, plus one exclusion row.
	 */
	private class PermissionsSection extends EditableNode implements Section {

		private ArrayList<Node> _children;

		@Override
		public Style getPreferredStyle() {
			return Style.CARD;
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.TransitionPropertyDialog.Rights");
		}

		@Override
		public List<? extends Node> getChildren() {
			if (_children == null) {
				_children = new ArrayList<Node>();

				_children.add(new FixedToggle());
				_children.add(new ObjectToggle());
				_children.add(new TaskToggle());

				// The fourth row depends on the target: an Activity target gets the editable
				// exclusion dialog, any other target gets an info text. The check runs only when
				// the list is first built, so the cached list does not follow a later change of
				// target.
				if (getTransition().getTarget() instanceof Activity) {
					_children.add(new ExclusionDialog());
				} else {
					_children.add(new NoExclusionInfoText());
				}
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		/**
		 * Toggle for the transition.useFixedRights flag; its one child picks the permitted users
		 * and groups.
		 */
		private class FixedToggle extends EditableNode implements Toggle {
			private PermittedUsersDialog _dialog;

			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("fs-resource.gui.ui.views.TransitionProperty_permissionsFixed");
			}

			@Override
			public List<? extends Node> getChildren() {
				// Created on first access and given the toggle's editable state at that moment;
				// setEditable below covers later changes, so the child stays in step whichever
				// call comes first.
				if (_dialog == null) {
					_dialog = new PermittedUsersDialog();
					_dialog.setEditable(isEditable());
				}
				return Collections.singletonList(_dialog);
			}

			@Override
			public boolean isSelected() {
				return getTransition().useFixedRights();
			}

			@Override
			public void setSelected(boolean newValue) {
				setProperty("transition.useFixedRights", newValue);
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}

			@Override
			public void setEditable(boolean editable) {
				super.setEditable(editable);

				// Null until getChildren has run; in that case the dialog picks up the state when
				// it is created.
				if (_dialog != null) {
					_dialog.setEditable(editable);
				}
			}

			private class PermittedUsersDialog extends EditableNode implements Dialog {
				@Override
				public String getLabel() {
					return _localizationAgent.getMessage("global_Users");
				}

				@Override
				public <D extends DialogView<?, ?>> D getView(Class<D> viewType) {
					// Only view types assignable to SwingDialogView are supported; each call
					// creates a new MembersView offering groups and users, and any other type
					// raises IllegalArgumentException.
					if (SwingDialogView.class.isAssignableFrom(viewType)) {
						return viewType.cast(new MembersView(
								_broker, EnumSet.of(MembersView.Mode.GROUPS, MembersView.Mode.USERS)));
					} else {
						throw new IllegalArgumentException("Unsupported view type '"
								+ viewType + "'.");
					}
				}

				@Override
				public Object getValue() {
					// Turns the stored user and group names into a members value through
					// MembersView.
					return MembersView.createMembersFromNames(_broker,
							getTransition().getAllowedUsers(),
							getTransition().getAllowedGroups());
				}

				@Override
				public void setValue(Object newValue) {
					// Users and groups are written as two separate properties, each followed by
					// its own notification; newValue must be a MembersView.Members or the cast
					// fails.
					setProperty("transition.user", ((MembersView.Members) newValue).getUserNames());
					setProperty("transition.groups", ((MembersView.Members) newValue).getGroupNames());
				}

				@Override
				public String getDisplayText(Object value) {
					// Joins user names and then group names with ", " between entries, so users u1
					// and u2 and group g1 give "u1, u2, g1"; an empty members value gives an empty
					// string.
					StringBuilder sb = new StringBuilder();
					for (User user : ((MembersView.Members) value).users) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(user.getName());
					}
					for (Group group : ((MembersView.Members) value).groups) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(group.getName());
					}
					return sb.toString();
				}

				@Override
				public void visit(PropertiesNodeVisitor visitor) {
					visitor.visit(this);
				}
			}

		}

		/**
		 * Toggle for the transition.useStoreElementRights flag; its child chooses which permission
		 * on the store object is required.
		 */
		private class ObjectToggle extends EditableNode implements Toggle {
			private RequiredPermissionOption _option;

			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("fs-resource.gui.ui.views.TransitionProperty_permissionsViaObject");
			}

			@Override
			public List<? extends Node> getChildren() {
				if (_option == null) {
					_option = new RequiredPermissionOption();
					_option.setEditable(isEditable());
				}
				return Collections.singletonList(_option);
			}

			@Override
			public boolean isSelected() {
				return getTransition().useStoreElementRights();
			}

			@Override
			public void setSelected(boolean newValue) {
				setProperty("transition.useStoreElementRights", newValue);
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}

			@Override
			public void setEditable(boolean editable) {
				super.setEditable(editable);

				if (_option != null) {
					_option.setEditable(editable);
				}
			}

			/**
			 * Combo over the Permission entries; it shows and stores permission codes, translating
			 * them through PermissionChoice.
			 */
			private class RequiredPermissionOption extends EditableNode implements Option {

				private Collection<Choice> _choices;

				@Override
				public String getLabel() {
					return _localizationAgent.getMessage("fs-resource.gui.ui.views.TransitionProperty_permissionRequired");
				}

				@Override
				public Style getPreferredStyle() {
					return Style.COMBO;
				}
				
				@Override
				public boolean isStrict() {
					return false;
				}

				@Override
				public Choice getSelected() {
					// Built fresh on each call from the stored code; equality by id lets it match
					// a cached choice, and an unmatched code comes back as the numeric fallback
					// choice.
					return Permission.getChoiceByPermission(_localizationAgent,getTransition().getUsedStoreElementRights());
				}

				@Override
				public void setSelected(Choice newValue) {
					// Stores the permission code, not the id: choosing CAN_CHANGE (id 2) writes 4.
					// Any other Choice type fails the cast.
					setProperty("transition.storeElementRights", ((Permission.PermissionChoice) newValue).getCode());
				}

				@Override
				public Collection<? extends Choice> getChoices() {
					// Built once, in enum declaration order, with labels localized at that time;
					// the ids run from 0 to 10, so the list never holds a negative-id fallback
					// entry.
					if (_choices == null) {
						_choices = new ArrayList<Choice>();

						for (Permission permission : Permission.values()) {
							_choices.add(permission.getChoice(_localizationAgent));
						}
					}
					return _choices;
				}

				@Override
				public void visit(PropertiesNodeVisitor visitor) {
					visitor.visit(this);
				}
			}

		}

		/**
		 * Toggle for the transition.useTaskRights flag; its child picks which task right applies.
		 */
		private class TaskToggle extends EditableNode implements Toggle {
			private PermissionsGiverOption _permissionsGiverOption;

			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("fs-resource.gui.ui.views.TransitionProperty_permissionsViaTask");
			}

			/**
			 * Created once on first access, with the current editable state, as in the other
			 * toggles.
			 */
			@Override
			public List<? extends Node> getChildren() {
				if (_permissionsGiverOption == null) {
					_permissionsGiverOption = new PermissionsGiverOption();
					_permissionsGiverOption.setEditable(isEditable());
				}
				return Collections.singletonList(_permissionsGiverOption);
			}

			@Override
			public boolean isSelected() {
				return getTransition().useTaskRights();
			}

			@Override
			public void setSelected(boolean newValue) {
				setProperty("transition.useTaskRights", newValue);
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}

			/**
			 * _permissionsGiverOption is only set in getChildren, so it is updated here only once
			 * it exists.
			 */
			@Override
			public void setEditable(boolean editable) {
				super.setEditable(editable);

				if (_permissionsGiverOption != null) {
					_permissionsGiverOption.setEditable(editable);
				}
			}


			/**
			 * Combo over the constants in Transition.TASK_RIGHTS, labelled through
			 * PermissionsGiverChoice.
			 */
			private class PermissionsGiverOption extends EditableNode implements Option {
				private ArrayList<PermissionsGiverChoice> _choices;

				@Override
				public String getLabel() {
					return _localizationAgent.getMessage("fs-resource.gui.ui.views.TransitionProperty_permissionsGiver");
				}

				@Override
				public Style getPreferredStyle() {
					return Style.COMBO;
				}
				
				@Override
				public boolean isStrict() {
					return false;
				}

				@Override
				public Collection<? extends Choice> getChoices() {
					// Cached after first use, so the Activity test reflects the target at that
					// moment only.
					if (_choices == null) {
						_choices = new ArrayList<PermissionsGiverChoice>();
						final boolean isActivity = getTransition().getTarget() instanceof Activity;
						
						for (int permission : Transition.TASK_RIGHTS) {
							// the last-action right (2) is only offered for transitions leading to an activity
							if (isActivity || permission != Transition.TASK_RIGHT_LAST_ACTION_USER) {
								_choices.add(new PermissionsGiverChoice(permission));
							}
						}
					}
					
					return _choices;
				}


				@Override
				public Choice getSelected() {
					// A new object per call, matched to the cached choices by id; a stored value
					// outside the offered list still displays, labelled with its number.
					return new PermissionsGiverChoice(getTransition().getUsedTaskRights());
				}

				@Override
				public void setSelected(Choice newChoice) {
					// Writes the choice id, which here is the task-right constant itself.
					setProperty("transition.taskRights", newChoice.getId());
				}

				@Override
				public void visit(PropertiesNodeVisitor visitor) {
					visitor.visit(this);
				}

				/**
				 * Unlike PermissionChoice, the id is the task-right constant with no encoding, so
				 * nothing has to be undone when storing it.
				 */
				private class PermissionsGiverChoice implements Choice {
					private final int id;
					PermissionsGiverChoice(int permissions) {
						id = permissions;
					}

					@Override
					public Integer getId() {
						return id;
					}

					@Override
					public String getLabel() {
						// The three known constants get localized labels; any other id is shown as
						// its decimal number.
						switch (id) {
						case Transition.TASK_RIGHT_LAST_ACTION_USER:
							return _localizationAgent.getMessage(
								"de.galbevo.firstspirit.workflow.gui.dialogs."
								+ "TransitionPropertyDialog.TaskLastActionUserRight");
						case Transition.TASK_RIGHT_LAST_USER:
							return _localizationAgent.getMessage(
								"de.galbevo.firstspirit.workflow.gui.dialogs."
								+ "TransitionPropertyDialog.TaskLastUserRight");
						case Transition.TASK_RIGHT_CREATOR:
							return _localizationAgent.getMessage(
								"de.galbevo.firstspirit.workflow.gui.dialogs."
								+ "TransitionPropertyDialog.TaskCreatorRight");
						default:
							return String.valueOf(id);
						}
					}

					/**
					 * Equality and hash both use only id, so choices built separately in
					 * getSelected and getChoices compare equal.
					 */
					@Override
					public boolean equals(Object o) {
						if (o instanceof PermissionsGiverChoice) {
							return id == ((PermissionsGiverChoice) o).id;
						}
						return false;
					}

					@Override
					public int hashCode() {
						return 17 * id + 31;
					}
				}
			}

		}

		/**
		 * Group-only picker for the no-editor groups, present only when the target is an Activity.
		 */
		private class ExclusionDialog extends EditableNode implements Dialog {
			@Override
			public String getLabel() {
				return _localizationAgent.getMessage("de.galbevo.firstspirit.client.NoEditorGroups");
			}

			@Override
			public <D extends DialogView<?, ?>> D getView(final Class<D> viewType) {
				if (SwingDialogView.class.isAssignableFrom(viewType)) {
					return viewType.cast(new MembersView(
							_broker, EnumSet.of(MembersView.Mode.GROUPS)));
				} else {
					throw new IllegalArgumentException("Unsupported view type '"
							+ viewType + "'.");
				}
			}

			@Override
			public Object getValue() {
				// No users are passed (null), only the stored no-editor group names.
				return MembersView.createMembersFromNames(_broker,
						null,
						getTransition().getNoEditorGroups());
			}

			@Override
			public void setValue(Object newValue) {
				// Only group names are stored; any users in newValue are ignored.
				setProperty("transition.no_editor_groups", ((MembersView.Members) newValue).getGroupNames());
			}

			@Override
			public String getDisplayText(Object value) {
				// Group names in their iteration order, joined by StringUtil.implode with ", ".
				final List<String> groups = new LinkedList<String>();
				for (final Group group : ((MembersView.Members) value).groups) {
					groups.add(group.getName());
				}
				return StringUtil.implode(groups, ", ");
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}
		}

		/**
		 * Row used in place of ExclusionDialog; it implements InfoText directly rather than
		 * extending EditableNode, so it always reports non-editable and ignores setEditable.
		 */
		private class NoExclusionInfoText implements InfoText {
			@Override
			public String getLabel() {
				// Same label as ExclusionDialog, so the row keeps its title and only its content
				// differs.
				return _localizationAgent.getMessage("de.galbevo.firstspirit.client.NoEditorGroups");
			}

			@Override
			public boolean isEditable() {
				return false;
			}

			@Override
			public void setEditable(boolean editable) {
				// Intentionally left blank
			}

			@Override
			public String getText() {
				return _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_unavailable");
			}

			@Override
			public Icon getIcon() {
				return IconLibrary.getIcon("wf-property-unavailable");
			}

			@Override
			public void visit(PropertiesNodeVisitor visitor) {
				visitor.visit(this);
			}
		}
	}

	/**
	 * Card for e-mail notification; its only child is the send toggle, under which all other
	 * e-mail nodes hang.
	 */
	private class EmailSection extends EditableNode implements Section {
		private List<Node> _children;

		@Override
		public Style getPreferredStyle() {
			return Style.CARD;
		}

		@Override
		public List<? extends Node> getChildren() {
			if (_children == null) {
				_children = new ArrayList<Node>();
				_children.add(new SendmailToggle());
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs."
					+ "ActivityPropertyDialog.TabLabel.email");
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			// Iterating getChildren() rather than _children builds the children if needed, so the
			// state reaches them even before the view has asked for them.
			for (Node emailChild : getChildren()) {
				emailChild.setEditable(editable);
			}
		}
	}

	/**
	 * Master e-mail toggle: it reads numeric email flag 1 and writes the "transition.send" key;
	 * any change must keep this read/write pair in step.
	 */
	private class SendmailToggle extends EditableNode implements Toggle {
		private List<? extends Node> _children;

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs."
					+ "ActivityPropertyDialog.email.send");
		}

		@Override
		public boolean isSelected() {
			return getTransition().getEmailProperty(1);
		}

		@Override
		public void setSelected(boolean newValue) {
			setProperty("transition.send", newValue);
		}

		@Override
		public List<? extends Node> getChildren() {
			// Recipient settings first, then subject and body.
			if (_children == null) {
				_children = Arrays.asList(
						new ContributorsSection(),
						new EmailContentSection()
				);
			}
			return _children;
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			for (Node node : getChildren()) {
				node.setEditable(editable);
			}
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Sheet for the recipients: four flag toggles plus a dialog for named users and groups.
	 */
	private class ContributorsSection extends EditableNode implements Section {

		private ArrayList<Node> _children;

		@Override
		public Style getPreferredStyle() {
			return Style.SHEET;
		}

		@Override
		public List<? extends Node> getChildren() {
			if (_children == null) {
				_children = new ArrayList<Node>();

				_children.add(new EligibleToggle());
				_children.add(new CreatorToggle());
				_children.add(new LastEditorToggle());
				_children.add(new CurrentEditorToggle());
				_children.add(new OthersDialog());
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage(
				"de.galbevo.firstspirit.workflow.gui.dialogs."
				+ "ActivityPropertyDialog.email.contributors");
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			for (Node menuChild : getChildren()) {
				menuChild.setEditable(editable);
			}
		}
	}

	/**
	 * Reads email flag 2 and writes "transition.beneficiary"; like the other recipient toggles,
	 * the numeric flag and the key form one pair.
	 */
	private class EligibleToggle extends EditableNode implements Toggle {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage(
				"de.galbevo.firstspirit.workflow.gui.dialogs."
				+ "ActivityPropertyDialog.email.beneficiary");
		}

		@Override
		public boolean isSelected() {
			return getTransition().getEmailProperty(2);
		}

		@Override
		public void setSelected(boolean newValue) {
			setProperty("transition.beneficiary", newValue);
		}

		@Override
		public List<? extends Node> getChildren() {
			// Returns null rather than an empty list for no nested nodes; the setEditable calls
			// here never walk children, so the parent's propagation is unaffected.
			return null;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
		}
	}

	/**
	 * Reads email flag 4 and writes "transition.task_creator".
	 */
	private class CreatorToggle extends EditableNode implements Toggle {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage(
				"de.galbevo.firstspirit.workflow.gui.dialogs."
				+ "ActivityPropertyDialog.email.creator");
		}

		@Override
		public boolean isSelected() {
			return getTransition().getEmailProperty(4);
		}

		@Override
		public void setSelected(boolean newValue) {
			setProperty("transition.task_creator", newValue);
		}

		@Override
		public List<? extends Node> getChildren() {
			return null;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Reads email flag 8 and writes "transition.last_agent".
	 */
	private class LastEditorToggle extends EditableNode implements Toggle {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage(
				"de.galbevo.firstspirit.workflow.gui.dialogs."
				+ "ActivityPropertyDialog.email.last");
		}

		@Override
		public boolean isSelected() {
			return getTransition().getEmailProperty(8);
		}

		@Override
		public void setSelected(boolean newValue) {
			setProperty("transition.last_agent", newValue);
		}

		@Override
		public List<? extends Node> getChildren() {
			return null;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Reads email flag 32 and writes "transition.editors".
	 */
	private class CurrentEditorToggle extends EditableNode implements Toggle {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage(
				"de.galbevo.firstspirit.workflow.gui.dialogs."
				+ "ActivityPropertyDialog.email.editors");
		}

		@Override
		public boolean isSelected() {
			return getTransition().getEmailProperty(32);
		}

		@Override
		public void setSelected(boolean newValue) {
			setProperty("transition.editors", newValue);
		}

		@Override
		public List<? extends Node> getChildren() {
			return null;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Extra recipients chosen freely from users and groups, with the same view-type restriction as
	 * the other member dialogs.
	 */
	private class OthersDialog extends EditableNode implements Dialog {
		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs."
					+ "ActivityPropertyDialog.email.list");
		}

		@Override
		public <D extends DialogView<?, ?>> D getView(Class<D> viewType) {
			if (SwingDialogView.class.isAssignableFrom(viewType)) {
				return viewType.cast(new MembersView(
						_broker, EnumSet.of(MembersView.Mode.USERS,
						MembersView.Mode.GROUPS)));
			} else {
				throw new IllegalArgumentException("Unsupported view type '"
						+ viewType + "'.");
			}
		}

		@Override
		public Object getValue() {
			return MembersView.createMembersFromNames(
					_broker,
					getTransition().getEmailUser(),
					getTransition().getEmailGroups());
		}

		@Override
		public void setValue(Object newValue) {
			// Three writes in order, each with its own notification: user names, group names, then
			// the derived list flag.
			List<String> emailUsers = ((MembersView.Members) newValue).getUserNames();
			setProperty("transition.email_user", emailUsers);
			List<String> emailGroups = ((MembersView.Members) newValue).getGroupNames();
			setProperty("transition.email_groups", emailGroups);
			// The flag is true when at least one name is set: no users and one group give true, an
			// empty selection gives false.
			setProperty("transition.list", !emailUsers.isEmpty() || !emailGroups.isEmpty());
		}

		@Override
		public String getDisplayText(Object value) {
			// Users first, then groups, joined with ", ".
			List<String> names = new LinkedList<String>();
			MembersView.Members members = (MembersView.Members) value;

			for (User user : members.users) {
				names.add(user.getName());
			}

			for (Group group : members.groups) {
				names.add(group.getName());
			}

			return StringUtil.implode(names, ", ");
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Sheet with the e-mail subject and body fields.
	 */
	private class EmailContentSection extends EditableNode implements Section {
		private List<? extends Node> _children;

		@Override
		public Style getPreferredStyle() {
			return Style.SHEET;
		}

		@Override
		public List<? extends Node> getChildren() {
			if (_children == null) {
				_children = Arrays.asList(
						new SubjectText(),
						new BodyText()
				);
			}
			return _children;
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("fs-resource.global_EmailContent");
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
			for (Node node : getChildren()) {
				node.setEditable(editable);
			}
		}
	}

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
			return getTransition().getEmailSubject();
		}

		@Override
		public void setText(String newValue) {
			// The subject is stored under transition.email_title and read back through
			// getEmailSubject.
			setProperty("transition.email_title", newValue);
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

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
			return getTransition().getEmailBody();
		}

		@Override
		public void setText(String newValue) {
			// The body is stored under transition.email_text and read back through getEmailBody.
			setProperty("transition.email_text", newValue);
		}

		@Override
		public void visit(PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}
}
