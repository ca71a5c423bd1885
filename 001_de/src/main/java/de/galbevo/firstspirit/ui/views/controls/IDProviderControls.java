/*
 * Builds the editing pieces for a store element: per-language form views, a metadata form view, a
 * breadcrumb aspect, status bar labels and a visible-language update flag. addDataView wraps the
 * element in a FormViewsSource and builds one FormViews processor. That processor shares a single
 * SwingMultiFormView among one FormView per visible language, and each FormView is registered on
 * the control together with it. FormViews then drives the data cycle: onBeforeLoad rebuilds the
 * shared multi-form view only when the element or template revision changed, load fills it, and
 * store writes modified data back through the source or vetoes language views when validation
 * fails. Status adds clickable status bar labels, each followed by a spacer.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.ControlUpdating;
import de.galbevo.firstspirit.agency.ElementValidationReport;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UserSettingsAgent;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiSection;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.aspects.LazyLoading;
import de.galbevo.firstspirit.ui.actions.swing.Popups;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.gadgets.GadgetFocusListener;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormValidationFailedException;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowElementHistoryOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Label;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;
import de.galbevo.firstspirit.ui.views.swing.FormView;
import org.apache.commons.lang.time.FastDateFormat;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

import lombok.val;

public class IDProviderControls {
	/**
	 * GUI test identifiers derived from the nested Status class name, giving for example
	 * "de.galbevo.firstspirit.ui.views.controls.IDProviderControls$Status$TaskLabel"; set on the
	 * task label and the revision label.
	 */
	public static final String GUI_ID_STATUS_TASK_LABEL = Status.class.getName() + "$TaskLabel";
	public static final String GUI_ID_STATUS_HISTORY_LABEL = Status.class.getName() + "$HistoryLabel";

	/**
	 * Adds data view with forms and selectors.
	 *
	 * @param control  apply view into
	 * @param element  data provider element
	 * @param release  release mode
	 * @param context  context
	 * @param <E>      element type
	 */
	public static <E extends DataProvider> void addDataView(
			final IDProviderControl<E> control,
			final E element,
			final boolean release,
			final ViewContext context) {
		// Passes no selector control, and takes the read-only flag from the control itself rather
		// than from the caller.
		addDataView(control, element, release, context, null, control.isReadOnly());
	}

	/**
	 * Adds data view with forms and selectors and optional link to selector control.
	 *
	 * @param control         apply view into
	 * @param element         data provider element
	 * @param release         release mode
	 * @param context         context
	 * @param <E>             element type
	 * @param selectorControl selector control
	 * @param readOnly        read only flag
	 */
	public static <E extends DataProvider> void addDataView(
			final IDProviderControl<E> control,
			final E element,
			final boolean release,
			final ViewContext context,
			final SelectorControl selectorControl,
			final boolean readOnly) {
		// Turns validation on by default.
		addDataView(control, element, release, context, selectorControl, readOnly, true);
	}

	/**
	 * Adds data view with forms and selectors and optional link to selector control.
	 *
	 * @param control         apply view into
	 * @param element         data provider element
	 * @param release         release mode
	 * @param context         context
	 * @param <E>             element type
	 * @param selectorControl selector control
	 * @param readOnly        read only flag
	 * @param validate        validate flag
	 */
	public static <E extends DataProvider> void addDataView(
			final IDProviderControl<E> control,
			final E element,
			final boolean release,
			final ViewContext context,
			final SelectorControl selectorControl,
			final boolean readOnly,
			final boolean validate) {
		// The visible languages are read once here and handed to FormViews, which creates exactly
		// one FormView per entry in this list.
		final List<Language> languages = context.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
		// The element is both the form source and the rules provider; loading reads its form data,
		// and storing injects the data back through DataUtil.
		final IDProviderControls.FormViewsSource source = new IDProviderControls.FormViewsSource() {
			@Override
			public IDProvider getSource() {
				return element;
			}

			@Override
			public IDProvider getRulesProvider() {
				return element;
			}

			@Override
			public FormData loadFormData() {
				return element.getFormData();
			}

			@Override
			public void storeFormData(final FormData formData) {
				DataUtil.injectFormData(formData, element);
			}
		};
		// metaMode is false for the data view; the FormViews constructor already loads the form
		// data and builds the shared multi-form view.
		val formViews = new IDProviderControls.FormViews(context, source, release, readOnly, validate, false, languages, selectorControl);
		// Every language view is added with the same FormViews as its processor, so all views
		// share one load and store cycle.
		for (final FormView formView : formViews.getFormViews()) {
			control.addView(formView, formViews);
		}
		// Set after construction, and FormViews keeps the listener so that a multi-form view
		// rebuilt in onBeforeLoad gets it again.
		formViews.setFocusListener(new GadgetFocusListener() {
			@Override
			public void onFocus(final GadgetIdentifier identifier, final boolean gained) {
				final ViewStateActionEvent focusEvent = createFocusEvent(element, release, identifier, gained);
				// A null event means no editor identifier could be derived, and the focus change
				// is then dropped.
				if (focusEvent != null) {
					context.requireSpecialist(ActionEventsAgent.TYPE).process(focusEvent, null);
				}
			}
		});
	}

	/**
	 * Derives an editor identifier from element, release flag and gadget, and returns null when
	 * none exists, so callers must null-check.
	 */
	private static ViewStateActionEvent createFocusEvent(final IDProvider element, final boolean release, final GadgetIdentifier identifier, final boolean gained) {
		final EditorIdentifier editorIdentifier = EditorIdentifiers.derive(element, release, identifier);
		if (editorIdentifier == null) {
			return null;
		}

		// Stays null for every element but a Dataset, which alone gets the TREAT_INTERNAL
		// qualifier.
		EnumSet<FocusEvents.Qualifier> qualifiers = null;
		if (element instanceof Dataset) {
			qualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL);
		}

		return FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.EDITOR)
				.focus(gained)
				.qualifiers(qualifiers)
				.toEvent();
	}

	/**
	 * Adds meta data view with edit control.
	 *
	 * @param control  apply view into
	 * @param element  ID provider element
	 * @param context  context
	 * @param readOnly read only flag
	 * @param <E>      element type
	 */
	public static <E extends IDProvider> void addMetaDataView(
			final IDProviderControl<E> control,
			final E element,
			final ViewContext context,
			final boolean readOnly) {
		// Turns validation on by default.
		addMetaDataView(control, element, context, readOnly, true);
	}

	/**
	 * Adds meta data view with edit control.
	 *
	 * @param control  apply view into
	 * @param element  ID provider element
	 * @param context  context
	 * @param readOnly read only flag
	 * @param validate validate flag
	 * @param <E>      element type
	 */
	public static <E extends IDProvider> void addMetaDataView(
			final IDProviderControl<E> control,
			final E element,
			final ViewContext context,
			final boolean readOnly,
			final boolean validate) {
		val projectAgent = context.requireSpecialist(ProjectAgent.TYPE);
		// The view is added only when the project has a metadata template, the user may see
		// metadata and the element yields meta form data; otherwise the control is left unchanged.
		if (projectAgent.hasMetaDataTemplate() && element.getPermission().canMetaSee()) {
			val formData = element.getMetaFormData();
			if (formData == null) {
				return;
			}
			// Unlike addDataView, the release flag comes from the element's own store, not from
			// the caller.
			val metaView = new MetaFormView(context, element, element.getStore().isRelease(), readOnly, validate);
			control.addView(metaView);
		}
	}

	/**
	 * Adds nothing for elements without a store; the breadcrumb is filled lazily, only when the
	 * aspect's setUp is called.
	 */
	static <E extends IDProvider> void addBreadcrumbAspect(
			final IDProviderControl<E> control,
			final E element,
			final ControlContext context) {
		if (element.getStore() == null) {
			return;
		}
		control.putAspect(BreadcrumbSettingUp.TYPE, new BreadcrumbSettingUp() {
			@Override
			public void setUp(final Breadcrumb breadcrumb) {
				IDProviderBreadcrumb.setUp(breadcrumb, element, context);
			}
		});
	}

	/**
	 * Acquire display name for element.
	 *
	 * @param element ID provider element
	 * @param broker  specialists broker
	 * @return display name
	 */
	public static String getDisplayName(final IDProvider element, final SpecialistsBroker broker) {
		// Takes the context language, which is used only for a dataset's snippet header.
		final Language language = broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
		// Datasets show their snippet header in the context language, while any other element
		// shows the UIAgent display name; both are normalized through XmlUtilities.
		if (element instanceof Dataset) {
			val snippetProvider = broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
			return XmlUtilities.normalizeText(snippetProvider.getHeader(language));
		} else {
			val uiAgent = broker.requireSpecialist(UIAgent.TYPE);
			return XmlUtilities.normalizeText(uiAgent.getDisplayName(element));
		}
	}

	/**
	 * Adds a control update solution that updates changes introduced be changing visible languages.
	 *
	 * @param control ID provider control.
	 * @param broker  specialists broker.
	 * @param <E>     element type.
	 */
	public static <E extends IDProvider> void addVisibleLanguageControlUpdater(final IDProviderControl<E> control, final SpecialistsBroker broker) {
		// One object serves as both the control-updating aspect and the user-settings listener, so
		// a visible-language change reported to the listener is what requiresUpdate returns.
		final VisibleLanguageControlUpdate controlUpdate = new VisibleLanguageControlUpdate();
		control.putAspect(ControlUpdating.TYPE, controlUpdate);
		broker.requireSpecialist(UserSettingsAgent.TYPE).addListener(controlUpdate);
	}

	/**
	 * Statusbar.
	 */
	public static class Status {
		/**
		 * Adds the available workflow (tasks) for the element.
		 *
		 * @param statusbar statusbar
		 * @param element   ID provider element
		 * @param broker    specialists broker
		 * @param <E>       element type
		 */
		public static <E extends IDProvider> void addTask(
				final Statusbar statusbar,
				final E element,
				final SpecialistsBroker broker) {
			// Adds neither a label nor a spacer when the element is unreadable or does not support
			// workflows.
			if (!element.getPermission().canRead() || !element.isWorkflowSupported()) {
				return;
			}
			// The label is configured inside setTool, so its icon, text and color are computed
			// when the status bar calls it, not when addTask runs.
			statusbar.addLabel(new Label.Model() {
				@Override
				public void setTool(final Label label) {
					final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
					Icon icon;
					String text;
					// This default tooltip is replaced only when the element has a running task.
					String toolTipText = localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.NewWorkflowPopup");
					Color foreground = null;
					// There are three cases. With a running task it shows the workflow icon. In a
					// release project with a release-supporting element it shows changed or
					// released. Otherwise it shows the released icon with the new-workflow text.
					// Example: no task, release project, status not RELEASED gives the
					// not-released icon, the "changed" text and the "changed" color.
					if (element.hasTask()) {
						icon = IconLibrary.statusBarWorkflowRunning;
						text = localizationAgent
								.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Workflow");
						// A feature toggle picks the foreground: the element's own foreground when
						// enabled, otherwise the "workflow" color.
						foreground = TsFeatures.TS_185151.isEnabled() ? GUIResources.getForeground(element) : GUIResources.getColor("workflow");
						toolTipText = localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.WorkflowActionPopup");
					} else if (element.isReleaseSupported() && element.getProject().useRelease()) {
						final boolean changed = element.getReleaseStatus() != IDProvider.RELEASED;
						if (changed) {
							icon = IconLibrary.statusBarElementNotReleased;
							text = localizationAgent
									.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Changed");
							foreground = GUIResources.getColor("changed");
						} else {
							icon = IconLibrary.statusBarElementReleased;
							text = localizationAgent
									.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Released");
						}
					} else {
						icon = IconLibrary.statusBarElementReleased;
						text = localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.NewWorkflowPopup");
					}
					label.setIcon(icon);
					label.setText(text);

					// The foreground is non-null only in the task branch and the changed branch.
					label.setForeground(foreground);
					label.setToolTipText(toolTipText);
					label.setGuiTestIdentifier(GUI_ID_STATUS_TASK_LABEL);
					// Each click builds a fresh popup from the workflow action group for this
					// element.
					label.setClickHandler(new Label.ClickHandler() {
						@Override
						public void onActivation(final ExecutionContext executionContext) {
							final Popup popup = executionContext.createPopup();
							setupTaskPopup(popup, element, broker);
							popup.show();
						}
					});
				}
			});
			statusbar.addSpacer();
		}

		private static <E extends IDProvider> void setupTaskPopup(
				final Popup popup,
				final E element,
				final SpecialistsBroker broker) {
			// The action context is scoped to this single element as its only model.
			val context = new DefaultActionContext(broker, Scope.CONTEXT);
			context.setModels(Collections.singleton(element));

			final ActionAgent actionAgent = broker.requireSpecialist(ActionAgent.TYPE);
			ActionGroup actionGroup = actionAgent.createActionGroup("selectFromWorkflows", context, true);
			// Lazy-loading groups are loaded before Popups.setUp, so their entries exist when the
			// popup is built.
			LazyLoading lazyLoading = actionGroup.getAspect(LazyLoading.TYPE);
			if (lazyLoading != null) {
				lazyLoading.load();
			}
			Popups.setUp(popup, actionGroup, context);
		}

		/**
		 * Adds the revision information for the element.
		 *
		 * @param statusbar statusbar
		 * @param element   ID provider element
		 * @param broker    specialists broker
		 * @param <E>       element type
		 */
		public static <E extends IDProvider> void addRevision(
				final Statusbar statusbar,
				final E element,
				final SpecialistsBroker broker) {
			// Reads the revision from the element itself and makes the label clickable.
			addRevision(statusbar, element, broker, true);
		}

		/**
		 * Adds the revision information for the element.
		 *
		 * @param statusbar        statusbar
		 * @param element          ID provider element
		 * @param broker           specialists broker
		 * @param revertSupporting clickable support
		 * @param <E>              element type
		 */
		public static <E extends IDProvider> void addRevision(
				final Statusbar statusbar,
				final E element,
				final SpecialistsBroker broker,
				final boolean revertSupporting) {
			addRevision(statusbar, element, element, broker, revertSupporting);
		}

		/**
		 * Adds the revision information for the element.
		 *
		 * @param statusbar statusbar
		 * @param element   ID provider element
		 * @param broker    specialists broker
		 * @param <E>       element type
		 */
		public static <E extends IDProvider> void addRevision(
				final Statusbar statusbar,
				final E element,
				final E revisionProvider,
				final SpecialistsBroker broker) {
			// Keeps the label clickable while reading the revision from a separate element.
			addRevision(statusbar, element, revisionProvider, broker, true);
		}

		/**
		 * Adds the revision information for the element.
		 *
		 * @param statusbar         statusbar
		 * @param element           ID provider element
		 * @param revisionProvider  ID provider element to get revision info from
		 * @param broker            specialists broker
		 * @param revertSupporting  clickable support
		 * @param <E>               element type
		 */
		private static <E extends IDProvider> void addRevision(
				final Statusbar statusbar,
				final E element,
				final E revisionProvider,
				final SpecialistsBroker broker,
				final boolean revertSupporting) {
			// Both the element and the revision provider must be readable, and a missing revision
			// adds nothing at all.
			if (!element.getPermission().canRead() || !revisionProvider.getPermission().canRead()) {
				return;
			}
			final Revision revision = revisionProvider.getRevision();
			if (revision == null) {
				return;
			}

			final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

			statusbar.addLabel(new Label.Model() {
				@Override
				public void setTool(final Label label) {
					label.setIcon(IconLibrary.statusBarVersion);
					// The commit or creation time is in milliseconds; the label shows the short
					// date and the short time joined by ", ".
					final Date date = new Date(revision.getCommitOrCreationTime());
					label.setText(
							FastDateFormat.getDateInstance(FastDateFormat.SHORT).format(date)
							+ ", "
							+ FastDateFormat.getTimeInstance(FastDateFormat.SHORT).format(date)
					);
					final StringBuilder toolTipText = new StringBuilder();
					// The history hint is prefixed only when the user may change the element and
					// reverting is supported; the full medium date-time always follows.
					if (element.getPermission().canChange() && revertSupporting) {
						toolTipText.append(localizationAgent.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_VersionTooltip_DisplayRevisionHistory")).append(" - ");
					}
					toolTipText.append(localizationAgent.getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_VersionTooltip", FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM).format(date)));
					label.setToolTipText(toolTipText.toString());
					label.setGuiTestIdentifier(GUI_ID_STATUS_HISTORY_LABEL);
					// Only with revertSupporting does a click open the history, and it opens the
					// history of element, not of revisionProvider.
					if (revertSupporting) {
						label.setClickHandler(new Label.ClickHandler() {
							@Override
							public void onActivation(final ExecutionContext executionContext) {
								OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
								final ShowElementHistoryOperation operation = operationAgent.getOperation(ShowElementHistoryOperation.TYPE);
								// When no history operation is available, the click does nothing.
								if (operation != null) {
									operation.perform(element);
								}
							}
						});
					}
				}
			});
			statusbar.addSpacer();
			// A label and its spacer are added only for a non-null, non-empty editor name.
			final String editor = revision.getEditor();
			if (editor != null && !editor.isEmpty()) {
				statusbar.addLabel(new Label.Model() {
					@Override
					public void setTool(final Label label) {
						label.setIcon(IconLibrary.statusBarUser);
						label.setText(editor);
						label.setToolTipText(
								localizationAgent.getMessage(
										"fs-resource.fs.client.gui.applications.ElementTabConfiguration_LastEditor")
										+ ": " + editor);
					}
				});
				statusbar.addSpacer();
			}
		}

		/**
		 * Adds the validity period for the element.
		 *
		 * @param statusbar statusbar
		 * @param section   section
		 * @param broker    specialists broker
		 * @param <E>       element type
		 */
		public static <E extends Section<?>> void addValidityPeriod(
				final Statusbar statusbar,
				final E section,
				final SpecialistsBroker broker) {
			// Deleted or unreadable sections get no label; the lifespan must hold exactly two
			// values, start and end.
			if (StoreElements.isDeleted(section) || !section.getPermission().canRead()) {
				return;
			}
			final long[] lifespan = section.getLifespan();
			if (lifespan == null || lifespan.length != 2) {
				return;
			}
			statusbar.addLabel(new Label.Model() {
				@Override
				public void setTool(final Label label) {
					label.setIcon(IconLibrary.statusBarValidity);

					StringBuilder str = new StringBuilder();
					// Start and end are milliseconds, formatted with the default-locale short date
					// and time patterns.
					final Date startDate = new Date(lifespan[0]);

					str.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(startDate))
							.append(", ")
							.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(startDate));
					str.append(" - ");
					// An end value of zero or less means open-ended. Example: {start, 0} renders
					// as "<start date>, <start time> - ∞".
					if (lifespan[1] > 0) {
						final Date endDate = new Date(lifespan[1]);

						str.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(endDate))
								.append(", ")
								.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(endDate));
					} else {
						str.append("\u221E");
					}
					label.setText(str.toString());
					label.setToolTipText(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.client.gui.tree.store.pagestore.GuiSection_EditLifespanMsg"));
					label.setClickHandler(new Label.ClickHandler() {
						@Override
						public void onActivation(final ExecutionContext executionContext) {
							// Editing is started only when the UI element for the section is a
							// GuiSection.
							final GuiStoreElement uiElement = broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(section);
							if (uiElement instanceof GuiSection) {
								((GuiSection) uiElement).editValidityPeriod();
							}
						}
					});
					// The text turns the "changed" color when the section is currently outside its
					// lifespan.
					if (!section.isInLifespan()) {
						label.setForeground(GUIResources.getColor("changed"));
					}
				}
			});
			statusbar.addSpacer();
		}

		/**
		 * Adds the referenced element of the section.
		 *
		 * @param statusbar statusbar
		 * @param element   ID provider element
		 * @param broker    specialists broker
		 * @param <E>       element type
		 */
		public static <E extends IDProvider> void addReference(
				final Statusbar statusbar,
				final E element,
				final SpecialistsBroker broker) {
			// Unlike the other Status helpers, this one has no permission or state check and
			// always adds the label and spacer.
			statusbar.addLabel(new Label.Model() {
				@Override
				public void setTool(final Label label) {
					final Icon icon;
					// TableTemplate is tested first, then SectionTemplate; any other element,
					// template or not, gets the page-template icon.
					if (element instanceof TableTemplate) {
						icon = IconLibrary.statusBarTableTemplate;
					} else if (element instanceof SectionTemplate) {
						icon = IconLibrary.statusBarSectionTemplate;
					} else {
						icon = IconLibrary.statusBarPageTemplate;
					}
					label.setIcon(icon);
					label.setText(broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element));
					label.setClickHandler(new Label.ClickHandler() {
						@Override
						public void onActivation(final ExecutionContext executionContext) {
							final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
							final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
							if (operation != null) {
								// The configurator is fed from the triggering event before
								// perform, so the display follows that event.
								final JavaClientDisplayElementConfigurator configurator = operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
								configurator.configureFrom(executionContext.getEventObject());
								try {
									operation.perform(element);
								} catch (OperationSetupException e) {
									// A setup failure is shown as an error request carrying the
									// localized message; requireNonNull throws if no request
									// operation is available.
									final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
									request.setKind(RequestOperation.Kind.ERROR);
									request.perform(e.getLocalizedMessage());
								}
							}
						}
					});
				}
			});
			statusbar.addSpacer();
		}
	}

	/**
	 * A data processor that keeps one SwingMultiFormView shared by several FormViews, caching the
	 * form data and the element and template revisions to decide when the view must be rebuilt.
	 */
	private static class FormViews implements DataProcessor {
		private final ArrayList<FormView> _formViews;
		private final FormViewsSource _source;
		private final boolean _formsReadOnly;
		private final boolean _formsValidate;
		private final boolean _metaMode;
		private final boolean _release;
		private final SelectorControl _selectorControl;
		private final ViewContext _context;
		private final List<Language> _languages;
		private SwingMultiFormView _multiFormView;
		private FormData _formData;
		private GadgetFocusListener _gadgetFocusListener;
		/**
		 * Lets the first onBeforeLoad skip the revision check, since the constructor has just
		 * loaded the form data and built the view.
		 */
		private final AtomicBoolean _firstLoad = new AtomicBoolean(true);
		/**
		 * A value of -1 means the revision is unknown, and onBeforeLoad treats an unknown revision
		 * as modified.
		 */
		private long _elementRevision = -1L;
		private long _templateRevision = -1L;

		FormViews(final ViewContext context,
				final FormViewsSource source,
				final boolean release,
				final boolean readOnly,
				final boolean validate,
				final boolean metaMode,
				final List<Language> languages,
				final SelectorControl selectorControl) {
			_context = context;
			_source = source;

			// The element revision is recorded before the form data is loaded.
			_elementRevision = getRevisionId(_source.getSource());

			_release = release;
			_formsReadOnly = readOnly;
			_formsValidate = validate;
			_metaMode = metaMode;
			_selectorControl = selectorControl;
			_languages = languages;
			_formData = _source.loadFormData();

			_templateRevision = getTemplateRevision(_formData);

			// The loaded form data must be non-null here, because its form is read to build the
			// view.
			_multiFormView = createMultiFormView(_formData.getForm());

			_formViews = new ArrayList<FormView>();
			for (final Language language : _languages) {
				// All views get the same multi-form view and selector control, and they differ
				// only in language.
				final FormView formView = new FormView(context, _source.getSource(), release, _multiFormView, language, selectorControl);
				_formViews.add(formView);
			}
		}

		@Override
		public boolean requiresViewSetup() {
			// Returns false, so the processor needs no separate view setup.
			return false;
		}

		List<FormView> getFormViews() {
			return _formViews;
		}

		@Override
		public void load() {
			// Fills the shared view from the cached form data, which onBeforeLoad refreshes on
			// every call after the first.
			_multiFormView.load(_formData, _release);
		}

		@Override
		public void onBeforeLoad() {
			if (_selectorControl != null) {
				_selectorControl.reload();
			}
			// Keep a reference to the actual form data and the view
			// If the form changes, the view is recreated
			if (_firstLoad.compareAndSet(true, false)) {
				return;
			}

			final IDProvider element = _source.getSource();
			final long elementRevision = getRevisionId(element);
			// A current revision of -1 always counts as modified. Example: a stored 41 and a
			// current 42 are modified; a stored 42 and a current 42 with an unchanged template
			// return early, keeping the old view with the freshly loaded form data.
			final boolean elementModified = elementRevision == -1 || elementRevision != _elementRevision;
			_elementRevision = elementRevision;

			// The form data is reloaded on every call after the first, even when no rebuild
			// follows.
			_formData = _source.loadFormData();

			final long templateRevision = getTemplateRevision(_formData);
			final boolean templateModified = templateRevision == -1 || templateRevision != _templateRevision;
			_templateRevision = templateRevision;

			final boolean reload = elementModified || templateModified;

			if (!reload) {
				return;
			}

			// The old view's editable state is carried over, and its focus listener is removed
			// before teardown; without an old view the new one starts non-editable.
			final boolean wasEditable;
			if (_multiFormView != null) {
				wasEditable = _multiFormView.isEditable();
				_multiFormView.removeFocusListener();
				_multiFormView.tearDown();
			} else {
				wasEditable = false;
			}

			_multiFormView = createMultiFormView(_formData.getForm());
			_multiFormView.setEditable(wasEditable);

			for (final FormView formView : _formViews) {
				// Every language view is switched to the new shared multi-form view.
				formView.reload(_multiFormView);
			}
		}

		private SwingMultiFormView createMultiFormView(final GomEditorProvider form) {
			final IDProvider element = _source.getSource();

			// Read-only maps to modifiable false; default mode and the validation bar are off, and
			// meta mode, validation and languages come from the fields.
			final SwingMultiFormView multiFormView =
					SwingMultiFormView.Builder.on(_context, form, element.getStore().getType())
							.element(element)
							.containerType(ContainerType.from(element))
							.ruleset(Rules.from(_source.getRulesProvider()))
							.metaMode(_metaMode)
							.validate(_formsValidate)
							.modifiable(!_formsReadOnly)
							.defaultMode(false)
							.languages(_languages)
							.context(new SwingMultiFormView.Context() {
								@Override
								public Language getActiveLanguage() {
									// The active language is the persistence language of the first
									// showing FormView, or null when none is showing.
									final FormView formView = getActiveView();
									return formView == null ? null : formView.getPersistencyLanguage();
								}
							})
							.withValidationBar(false)
							.setInApplicationWindow(true)
							.toView();

			// The display language comes from the UI settings and is separate from the persistence
			// languages.
			multiFormView.setDisplayLanguage(_context.getUiSettings().getDisplayLanguage());

			// Reapplies the stored listener so that a rebuilt view keeps the focus reporting.
			if (_gadgetFocusListener != null) {
				multiFormView.setFocusListener(_gadgetFocusListener);
			}
			return multiFormView;
		}

		private FormView getActiveView() {
			// Views are searched in the order of the language list, and the first one showing
			// wins.
			for (final FormView formView : _formViews) {
				if (formView.isShowing()) {
					return formView;
				}
			}
			return null;
		}

		@Override
		public void store() {
			try {
				// Form data is written only when the forms are not read-only and the view reports
				// a modification. The selector is stored even for read-only forms, but it is
				// skipped when the form store throws.
				if (!_formsReadOnly) {
					if (_multiFormView.isModified()) {
						_multiFormView.store(_formData);
						_source.storeFormData(_formData);
					}
				}
				if (_selectorControl != null) {
					_selectorControl.store();
				}
			} catch (SubFormValidationFailedException e) {
				final ElementValidationReportsException reportException = e.getReportException();
				// The language is null when no SAVE-scope report names a language. The condition
				// is then true for every view and all views are vetoed; otherwise only views whose
				// persistence language equals it are vetoed.
				final Language language = findFirstLanguage(reportException);
				for (final FormView formView : _formViews) {
					// If no report names a language, language is null and the first view is vetoed.
					if (language == null || formView.getPersistencyLanguage().equals(language)) {
						formView.veto();
					}
				}
			}
		}

		/**
		 * Returns the first language of the first SAVE-scope report that names any, so the set's
		 * iteration order decides which language that is; it returns null if none does.
		 */
		private Language findFirstLanguage(final ElementValidationReportsException reportException) {
			Set<ElementValidationReport> reports = reportException.getElementReports();
			for (ElementValidationReport report : reports) {
				MultiFormValidationReport saveReport = report.getReport(ValidationAgent.ValidationScope.SAVE);
				if (saveReport != null) {
					Collection<Language> languages = saveReport.getLanguages(_context);
					if (!languages.isEmpty()) {
						return languages.iterator().next();
					}
				}
			}
			return null;
		}

		@Override
		public void setEnabled(final boolean enable) {
			// Toggles editability only; store still checks _formsReadOnly, so enabling does not
			// make read-only forms storable.
			_multiFormView.setEditable(enable);
			if (_selectorControl != null) {
				_selectorControl.setEnabled(enable);
			}
		}

		public void setFocusListener(final GadgetFocusListener listener) {
			// Kept in a field so that createMultiFormView can attach it to views rebuilt later.
			this._gadgetFocusListener = listener;
			_multiFormView.setFocusListener(_gadgetFocusListener);
		}

		/**
		 * Returns -1 unless the form data is IdProvidingFormData with a non-null template.
		 */
		private static long getTemplateRevision(final FormData formData) {
			if (formData instanceof IdProvidingFormData) {
				final Template template = ((IdProvidingFormData) formData).getTemplate();
				if (template != null) {
					return getRevisionId(template);
				}
			}
			return -1;
		}

		/**
		 * A DefaultStoreElement gives its revision id directly; other elements go through
		 * getRevision, and the result is -1 when there is none.
		 */
		private static long getRevisionId(final IDProvider element) {
			if (element instanceof DefaultStoreElement) {
				return ((DefaultStoreElement) element).getRevisionId();
			}

			final Revision revision = element.getRevision();
			return revision != null ? revision.getId() : -1;
		}
	}

	private static class VisibleLanguageControlUpdate extends UserSettingsAgent.Listener.Adapter implements ControlUpdating {
		/**
		 * Volatile, so a flag set from the listener is visible to any thread calling
		 * requiresUpdate.
		 */
		private volatile boolean _visibleLanguagesChanged;

		@Override
		public void onVisibleLanguagesChange() {
			_visibleLanguagesChanged = true;
		}

		@Override
		public boolean requiresUpdate() {
			return _visibleLanguagesChanged;
		}
	}

	/**
	 * Decouples FormViews from where form data comes from: the source element, the element whose
	 * rules feed Rules.from, and how data is loaded and written back.
	 */
	private interface FormViewsSource {
		IDProvider getSource();

		IDProvider getRulesProvider();

		FormData loadFormData();

		void storeFormData(FormData formData);
	}
}
