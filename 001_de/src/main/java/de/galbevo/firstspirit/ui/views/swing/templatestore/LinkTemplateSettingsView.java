/*
 * Presents and edits the settings of a link template in a Swing panel: a read-only uid, a hidden
 * flag, four combo boxes that bind link parts (text, picture, external URL, drop target) to
 * elements of the template's form, a reference category, and a button that opens a dialog for the
 * snippet preview data. Before the view is shown or loaded, a form request is filed through the
 * clerk to fetch the current form model into the nested FormImpl, and the gadget combos are then
 * rebuilt from that model. loadView copies element values into the widgets and storeView copies
 * them back, while the change listeners report new values against stored ones through
 * notifyModification. In every gadget combo, index 0 is a "not assigned" entry that maps to a null
 * editor name.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferReceiver;
import de.galbevo.firstspirit.access.store.templatestore.gom.TextGomFormElement;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.templatestore.PreviewDataProvider;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperationImpl;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * View for a link template.
 */
public class LinkTemplateSettingsView extends AbstractSettingsView<LinkTemplate> {

	/**
	 * Key used both as the GUI test name of the snippet button and as the modification key
	 * reported after the preview data dialog returns data.
	 */
	public static final String LINK_TEMPLATE_PROPERTIES_SNIPPET_DATA = "LinkTemplateProperties.snippetData";

	/**
	 * Shared holder of the current form model and preview data; it supplies the element names
	 * listed in the gadget combos and serves as the form for the snippet dialog.
	 */
	private final FormImpl _form;
	/**
	 * The widget fields are created in createComponent and stay null until then.
	 */
	private FsTextField _uniqueName;
	private JCheckBox _hideInSelectionList;
	/**
	 * Gadget combos hold the not-assigned entry at index 0 followed by matching form element
	 * names; configureForType replaces their items whenever the form model is reloaded.
	 */
	private JComboBox _textGadget;
	private JComboBox _pictureGadget;
	private JComboBox _externalUrlGadget;
	private JComboBox _referenceCategory;
	private JComboBox _dropGadget;
	/**
	 * Set by the request filing aspect; loadLatestFormAndData and getRuleset call it without a
	 * null check, so it must be set before the view is loaded or shown, or the snippet dialog is
	 * opened.
	 */
	private ViewRequestFiling.Clerk _clerk;

	public LinkTemplateSettingsView(final LinkTemplate template, final ViewContext context) {
		super(template, context);
		_form = new FormImpl(context);

		// Receives the clerk through which this view files its form and ruleset requests.
		_aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
			@Override
			public void setClerk(final Clerk clerk) {
				_clerk = clerk;
			}
		});

		// Reloads the form model before each show, so the gadget lists reflect the form as it
		// currently is.
		_aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
			@Override
			public void onBeforeShow(final TabContext context) throws Veto {
				loadLatestFormAndData();
			}
		});
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconProperties;
	}

	/**
	 * Requests the latest form model and installs it on success; failure or rejection leave the
	 * previous model in place, and ensureForm then falls back to the element's own provider only
	 * if no model was set at all. Gadget combos are rebuilt only once the component exists, since
	 * they are created in createComponent.
	 */
	private void loadLatestFormAndData() {
		final FormRequest request = new FormRequest() {
			@Override
			public void onSuccess(final Response response) {
				_form.setForm(response.getForm());
			}

			@Override
			public void onFailure() {
			}

			@Override
			public void onReject() {
			}
		};
		// Filed with fileAndWait; ensureForm and configureGadgets below read the model this
		// request installs.
		_clerk.fileAndWait(request);
		_form.ensureForm(_element);

		if (isConstructed()) {
			configureGadgets();
		}
	}

	/**
	 * The model is reloaded first so the combos contain the current element names before the
	 * stored names are selected in them.
	 */
	@Override
	protected void loadView() {
		loadLatestFormAndData();
		_form.load(_element);
		_uniqueName.setText(_element.getUid());
		_hideInSelectionList.setSelected(_element.isHidden());
		setSelectedGadget(_textGadget, _element.getTextEditorName());
		setSelectedGadget(_pictureGadget, _element.getPictureEditorName());
		setSelectedGadget(_externalUrlGadget, _element.getExternalUrlEditorName());
		_referenceCategory.setSelectedItem(_element.getReferenceCategory());
		setSelectedGadget(_dropGadget, _element.getDropEditorName());
	}

	/**
	 * A null name selects the not-assigned entry at index 0. A name that is not in the list leaves
	 * the selection as it is, because these combos are not editable.
	 */
	private void setSelectedGadget(final JComboBox textGadget, final String name) {
		if (name == null) {
			textGadget.setSelectedIndex(0);
		} else {
			textGadget.setSelectedItem(name);
		}
	}

	/**
	 * Inverse of loadView; gadgets left on the not-assigned entry are stored as null, and the
	 * reference category may be stored as null after it was cleared for a missing external URL
	 * gadget.
	 */
	@Override
	protected void storeView() {
		_element.setUid(_uniqueName.getText());
		_element.setHidden(_hideInSelectionList.isSelected());
		_element.setTextEditorName(getSelectedGadget(_textGadget));
		_element.setPictureEditorName(getSelectedGadget(_pictureGadget));
		_element.setExternalUrlEditorName(getSelectedGadget(_externalUrlGadget));
		_element.setReferenceCategory((String) _referenceCategory.getSelectedItem());
		_element.setDropEditorName(getSelectedGadget(_dropGadget));
		_form.store(_element);
	}

	/**
	 * An index of -1 (no selection) or 0 (not assigned) both yield null. Example: with items [not
	 * assigned, "linktext"] and index 1 selected, the result is "linktext".
	 */
	private String getSelectedGadget(final JComboBox comboBox) {
		if (comboBox.getSelectedIndex() < 1) {
			return null;
		}
		return (String) comboBox.getSelectedItem();
	}

	/**
	 * The uid is never editable here; the reference category is only enabled when the view is
	 * enabled and an external URL gadget other than the placeholder is selected.
	 */
	@Override
	protected void updateViewStates() {
		_uniqueName.setEditable(false);
		_hideInSelectionList.setEnabled(isEnabled());
		_textGadget.setEnabled(isEnabled());
		_pictureGadget.setEnabled(isEnabled());
		_externalUrlGadget.setEnabled(isEnabled());
		_referenceCategory.setEnabled(isEnabled() && hasExternalUrl());
		_dropGadget.setEnabled(isEnabled());
	}

	/**
	 * Builds three groups: general properties, options and the form variable bindings. Each input
	 * is registered as a validation source under its property key; the gadget combos start empty
	 * and receive their items from configureGadgets.
	 */
	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final ViewPanel component = GridBag.panel(_context);


		// general properties
		component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);
		final JLabel uniqueNameLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name"));
		_uniqueName = new FsTextField("", 30);
		// The generator supplies the stored uid so the field's text can be compared against it.
		registerModificationSource(_uniqueName, "LinkTemplateProperties.uniqueName", new Generator<String>() {
			@Override
			public String invoke() {
				return _element.getUid();
			}
		});
		registerValidationSource(_uniqueName, "LinkTemplateProperties.uniqueName");
		component.add(uniqueNameLabel, GridBag.forLabel().getConstraints());
		component.add(_uniqueName, GridBag.forRemainingCells().getConstraints());

		final JLabel snippetDataLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.template.globalTab_Snippet"));
		final FsButton snippetData = new FsButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.previewDataTxt"));
		snippetData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showSnippetData();
			}
		});

		GuiUtil.setGuiTestName(snippetData, LINK_TEMPLATE_PROPERTIES_SNIPPET_DATA);
		component.add(snippetDataLabel, GridBag.forLabel().getConstraints());
		component.add(snippetData,      GridBag.forRemainingCells().fillNone().getConstraints());

		component.closeGroup();
		component.insertSpacer();

		// options
		component.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.TEMPLATESTORE);

		_hideInSelectionList = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.hidden"));
		// Reports the checkbox state against the stored hidden flag on every click.
		_hideInSelectionList.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				notifyModification("LinkTemplateProperties.inSelectionList", _hideInSelectionList.isSelected(), _element.isHidden());
			}
		});
		registerValidationSource(_hideInSelectionList, "LinkTemplateProperties.inSelectionList");
		component.add(_hideInSelectionList, GridBag.forRemainingCells().fillNone().getConstraints());
		component.closeGroup();
		component.insertSpacer();

		component.openGroup(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_form_variables"), Store.Type.TEMPLATESTORE);
		final JLabel textGadgetLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_link_text"));
		// Created without items; configureForType fills it once a form model is known.
		_textGadget = new JComboBox(Objects.EMPTY_OBJECT_ARRAY);
		_textGadget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onTextGadgetChange();
			}
		});
		registerValidationSource(_textGadget, "LinkTemplateProperties.textGadget");
		final JLabel pictureGadgetLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_link_picture"));
		_pictureGadget = new JComboBox(Objects.EMPTY_OBJECT_ARRAY);
		_pictureGadget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onPictureGadgetChange();
			}
		});
		registerValidationSource(_pictureGadget, "LinkTemplateProperties.pictureGadget");
		final JLabel externalUrlGadgetLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_external_url"));
		_externalUrlGadget = new JComboBox(Objects.EMPTY_OBJECT_ARRAY);
		_externalUrlGadget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onExternalUrlGadgetChange();
			}
		});
		registerValidationSource(_externalUrlGadget, "LinkTemplateProperties.externalUrlGadget");
		final JLabel referenceCategoryLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_external_link_category"));
		// Fixed choices without a placeholder entry; an empty choice is only reached through
		// setSelectedItem(null) in onExternalUrlGadgetChange.
		_referenceCategory = new JComboBox(new String[]{"url", "email"});
		_referenceCategory.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onReferenceCategoryChange();
			}
		});
		registerValidationSource(_referenceCategory, "LinkTemplateProperties.referenceCategory");
		final JLabel dropGadgetLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_drop_editor"));
		_dropGadget = new JComboBox(Objects.EMPTY_OBJECT_ARRAY);
		_dropGadget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onDropGadgetChange();
			}
		});
		registerValidationSource(_dropGadget, "LinkTemplateProperties.dropGadget");
		// Each gadget row is a label, its combo with horizontal weight 0.5 and a strut ending the
		// row.
		component.add(textGadgetLabel, GridBag.forLabel().getConstraints());
		component.add(_textGadget, GridBag.forCell().horizontal(0.5).getConstraints());
		component.add(Box.createHorizontalStrut(8), GridBag.forRemainingCells().horizontal(0).getConstraints());
		component.add(pictureGadgetLabel, GridBag.forLabel().getConstraints());
		component.add(_pictureGadget, GridBag.forCell().horizontal(0.5).getConstraints());
		component.add(Box.createHorizontalStrut(8), GridBag.forRemainingCells().horizontal(0).getConstraints());
		component.add(externalUrlGadgetLabel, GridBag.forLabel().getConstraints());
		component.add(_externalUrlGadget, GridBag.forCell().horizontal(0.5).getConstraints());
		// This strut takes a single cell instead of the rest of the row, so the reference category
		// label and combo follow on the same row as the external URL gadget.
		component.add(Box.createHorizontalStrut(8), GridBag.forCell().getConstraints());
		component.add(referenceCategoryLabel, GridBag.forLabel().getConstraints());
		component.add(_referenceCategory, GridBag.forCell().horizontal(0.2).getConstraints());
		component.add(Box.createHorizontalStrut(8), GridBag.forRemainingCells().horizontal(0).getConstraints());
		component.add(dropGadgetLabel, GridBag.forLabel().getConstraints());
		component.add(_dropGadget, GridBag.forCell().horizontal(0.5).getConstraints());
		component.add(Box.createHorizontalStrut(8), GridBag.forRemainingCells().horizontal(0).getConstraints());
		component.closeGroup();

		component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

		return wrapInScrollpane(component);
	}

	/**
	 * Each combo lists only form elements of suitable classes. The text and picture filters
	 * compare classes by identity, so subclasses of GomText, GomPicture or GomReference are not
	 * offered; the external URL filter accepts any TextGomFormElement type except GomNumber, and
	 * the drop filter any type implementing GomTransferReceiver or GomTransferHandling.
	 */
	private void configureGadgets() {
		configureForType(_textGadget, new Filter<Class<? extends GomFormElement>>() {
			@Override
			public boolean accept(final Class<? extends GomFormElement> type) {
				return type == GomText.class;
			}
		});
		configureForType(_pictureGadget, new Filter<Class<? extends GomFormElement>>() {
			@Override
			public boolean accept(final Class<? extends GomFormElement> type) {
				return type == GomPicture.class || type == GomReference.class;
			}
		});
		configureForType(_externalUrlGadget, new Filter<Class<? extends GomFormElement>>() {
			@Override
			public boolean accept(final Class<? extends GomFormElement> type) {
				return TextGomFormElement.class.isAssignableFrom(type)
						&& type != GomNumber.class;
			}
		});
		configureForType(_dropGadget, new Filter<Class<? extends GomFormElement>>() {
			@Override
			public boolean accept(final Class<? extends GomFormElement> type) {
				return GomTransferReceiver.class.isAssignableFrom(type)
						|| GomTransferHandling.class.isAssignableFrom(type);
			}
		});
	}

	/**
	 * Rebuilds the items as the localized not-assigned entry followed by the names of accepted
	 * form elements in model order, then reselects the former item. If that name is no longer in
	 * the model, setSelectedItem leaves the new model's first item selected, so the combo falls
	 * back to not assigned. Returns without change when the combo has not been created.
	 */
	private void configureForType(final JComboBox combobox, final Filter<Class<? extends GomFormElement>> filter) {
		if (combobox == null) {
			return;
		}
		final Object selectedItem = combobox.getSelectedItem();
		final List<String> editorNames = new ArrayList<String>();
		editorNames.add(_localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.TSLinkTemplateView_not_assigned"));

		for (final GomFormElement gomFormElement : _form.getModel().forms()) {
			final Class<? extends GomFormElement> gomClass = gomFormElement.getClass();
			if (filter.accept(gomClass)) {
				editorNames.add(gomFormElement.name());
			}
		}
		combobox.setModel(new DefaultComboBoxModel(editorNames.toArray(new String[editorNames.size()])));
		if (selectedItem != null) {
			combobox.setSelectedItem(selectedItem);
		}
	}

	/**
	 * Each gadget handler reports the combo's current editor name, null for the placeholder,
	 * against the value stored in the element.
	 */
	private void onTextGadgetChange() {
		notifyModification("LinkTemplateProperties.textGadget", getSelectedGadget(_textGadget), _element.getTextEditorName());
	}

	private void onPictureGadgetChange() {
		notifyModification("LinkTemplateProperties.pictureGadget", getSelectedGadget(_pictureGadget), _element.getPictureEditorName());
	}

	/**
	 * Without an external URL gadget the reference category is disabled and cleared; clearing a
	 * selected category fires onReferenceCategoryChange, which then reports the null category.
	 */
	private void onExternalUrlGadgetChange() {
		final boolean hasUrl = hasExternalUrl();
		_referenceCategory.setEnabled(hasUrl);
		if (!hasUrl) {
			_referenceCategory.setSelectedItem(null);
		}
		notifyModification("LinkTemplateProperties.externalUrlGadget", getSelectedGadget(_externalUrlGadget), _element.getExternalUrlEditorName());
	}

	/**
	 * True only when a real editor is chosen; the placeholder at index 0 and an empty selection at
	 * -1 both give false.
	 */
	private boolean hasExternalUrl() {
		return _externalUrlGadget.getSelectedIndex() > 0;
	}

	private void onReferenceCategoryChange() {
		notifyModification("LinkTemplateProperties.referenceCategory", _referenceCategory.getSelectedItem(), _element.getReferenceCategory());
	}

	private void onDropGadgetChange() {
		notifyModification("LinkTemplateProperties.dropGadget", getSelectedGadget(_dropGadget), _element.getDropEditorName());
	}

	/**
	 * When the view is not ready yet, the UI status is set to waiting and the method calls itself
	 * again through invokeWhenReady, resetting the status to running first. Otherwise the dialog
	 * edits a copy of the preview data; it is read-only with an adapted title when the view is
	 * disabled, and runs without validation in multi-language mode.
	 */
	private void showSnippetData() {
		if (isReady()) {
			try {
				final String ruleset = getRuleset();

				// createFormData duplicates the preview data, so a dialog that returns no data
				// leaves the held preview data untouched.
				final FormData previewFormData = _form.createFormData();
				final ShowFormDialogOperationImpl operation = new ShowFormDialogOperationImpl(_context);
				final String displayName = _element.getDisplayName(_context.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
				final boolean enabled = isEnabled();
				if (enabled) {
					operation.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_editPreviewData", displayName));
				} else {
					operation.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_currentPreviewData", displayName));
				}
				operation.setUiStyle(Store.Type.TEMPLATESTORE);
				operation.setContextElement(_element);
				operation.setFormData(previewFormData);
				operation.setRuleset(ruleset);
				operation.setValidation(false);
				operation.setMultiLanguage(true);
				operation.setDisabled(!enabled);
				operation.setOkText(_localizationAgent.getMessage("global_OK"));
				final FormData formData = operation.perform(_form, _form.getLanguages());
				// Returned data is copied into the form's preview data; the fixed true/false pair
				// reports a change without comparing any data.
				if (formData != null) {
					_form.storeData(formData);
					notifyModification(LINK_TEMPLATE_PROPERTIES_SNIPPET_DATA, true, false);
				}
			} catch (final ShowFormDialogOperation.InvalidRulesetDefinition exception) {
			} catch (AbortException e) {
				// getRuleset throws AbortException when no ruleset is obtained; the message is
				// shown as an error only if an operation of that type is available.
				final RequestOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
				if (operation != null) {
					operation.setKind(RequestOperation.Kind.ERROR);
					operation.perform(e.getMessage());
				}
			}
		} else {
			_context.requireSpecialist(UIAgent.TYPE).setStatus(UIAgent.Status.WAITING);
			invokeWhenReady(new Runnable() {
				@Override
				public void run() {
					_context.requireSpecialist(UIAgent.TYPE).setStatus(UIAgent.Status.RUNNING);
					showSnippetData();
				}
			});
		}
	}

	/**
	 * Files a ruleset request and waits for it. A failure, or a success without a definition,
	 * leaves the field null and ends in an AbortException; a rejection yields an empty RULES
	 * document, so the dialog still opens without rules.
	 */
	private String getRuleset() throws AbortException {
		final RulesetRequest request = new RulesetRequest();
		_clerk.fileAndWait(request);
		if (request.ruleset == null) {
			throw new AbortException(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_noDefaultsBecauseOfInvalidRules"));
		}
		return request.ruleset;
	}

	/**
	 * Collects the request outcome in a public field that getRuleset reads after filing.
	 */
	private static class RulesetRequest implements RulesetDefinitionRequest {

		public String ruleset;

		@Override
		public void onSuccess(final RulesetDefinitionRequest.Response response) {
			ruleset = response.getRulesetDefinition();
		}

		@Override
		public void onFailure() {
			ruleset = null;
		}

		@Override
		public void onReject() {
			ruleset = "<RULES></RULES>";
		}
	}

	/**
	 * Form adapter over the current GOM model and the preview data, limited to the single fallback
	 * language. The model is set by setForm or ensureForm; the preview data is read from and
	 * written to the element by load and store, and only for elements that provide preview data.
	 */
	private static class FormImpl implements Form {

		private final SpecialistsBroker _broker;
		private final List<Language> _languages;
		private FormData _previewFormData;
		private GomEditorProvider _form;

		private FormImpl(final SpecialistsBroker broker) {
			_broker = broker;
			// Every copy and duplicate of preview data in this class uses just this one fallback
			// language.
			_languages = Collections.singletonList(EditorValue.FALLBACK_LANGUAGE);
		}

		/**
		 * Builds a data document on the model, copies the preview values for the fallback language
		 * into it and returns it as XML.
		 */
		public String getDefinition() {
			final DataImpl data = new DataBuilder(_broker).basedOn(_form).toData();
			DataUtil.copy(_previewFormData, data, _form, Collections.singletonList(EditorValue.FALLBACK_LANGUAGE));
			return data.toXml();
		}

		@Override
		public GomEditorProvider getModel() {
			return _form;
		}

		@Override
		public FormData createFormData() {
			return DataUtil.duplicate(_previewFormData, _languages);
		}

		/**
		 * Forms with an id are not supported by this adapter.
		 */
		public IdentifiedFormData createFormData(final Long id) {
			throw new UnsupportedOperationException();
		}

		public List<Language> getLanguages() {
			return _languages;
		}

		/**
		 * Copies the dialog's result into the held preview data object, which store then hands
		 * back to the element.
		 */
		public void storeData(final FormData formData) {
			DataUtil.copy(formData, _previewFormData, _languages);
		}

		public void setForm(final GomEditorProvider form) {
			if (_form != form) {
				_form = form;
			}
		}

		/**
		 * Installs the element's own model only when no model was set, such as after a failed or
		 * rejected form request.
		 */
		public void ensureForm(final GomSourceProvider element) {
			if (_form == null) {
				setForm(element.getGomProvider());
			}
		}

		/**
		 * Elements that do not provide preview data leave the held data unchanged; it is null
		 * until first loaded from such an element.
		 */
		public void load(final GomSourceProvider element) {
			if (element instanceof PreviewDataProvider) {
				_previewFormData = ((PreviewDataProvider) element).getPreviewFormData();
			}
		}

		public void store(final GomSourceProvider element) {
			if (element instanceof PreviewDataProvider) {
				((PreviewDataProvider) element).setPreviewFormData(_previewFormData);
			}
		}
	}
}
