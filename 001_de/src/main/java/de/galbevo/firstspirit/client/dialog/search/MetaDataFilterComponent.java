/*
 * Shows a metadata search filter as a read-only list of "label: value" lines and lets the user
 * edit it in a modal dialog. The filter's map from metadata field name to search pattern is the
 * state shared by every part. initGui builds the layout and, only when the project's metadata
 * template resolves, adds an edit button and a recursive-mode checkbox. updateGui rebuilds the
 * label list from the map. The dialog's OK action writes the chosen patterns back into that map
 * and then calls updateGui, so the display follows each accepted edit.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.GuiXmlParamPanel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Filter GUI component to search within metadata fields
 */
public class MetaDataFilterComponent extends SearchFilterComponent<MetaDataFilter> {
	/**
	 * the parameter panel
	 */
	private GuiXmlParamPanel _paramPanel;

	/**
	 * label panel
	 */
	private JPanel _labelPanel;

	/**
	 * Create filter GUI component.
	 *
	 * @param host host to render against
	 * @param filter filter to use as model
	 */
	public MetaDataFilterComponent(final GuiHost host, final MetaDataFilter filter) {
		super(host, filter);
	}

	@Override
	void initGui() {
		// One parameter panel serves the whole component: every dialog opened by the edit button
		// shows this same panel, so selections made in one dialog are still there in the next.
		_paramPanel = new GuiXmlParamPanel(getHost(), true);
		setLayout(new BorderLayout());

		//Add edit button if a metadata template exists
		final long templateId = getHost().getProject().getMetadataTemplate();
		// The edit button and checkbox are added only when the project's metadata template id
		// resolves to a template; otherwise the component holds only what updateGui adds.
		final TemplateStoreRoot tsr = (TemplateStoreRoot) getHost().getProject().getUserService().getStore(
				Store.Type.TEMPLATESTORE, false);
		final Template metaTemplate = tsr.getTemplateById(templateId);
		if (metaTemplate != null) {
			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			buttonPanel.add(getAllButton(), BorderLayout.NORTH);
			add(buttonPanel, BorderLayout.EAST);
			// The checkbox starts unselected and writes the mode only when it is toggled: checked
			// selects RECURSIVE, unchecked selects EXACT.
			final JCheckBox recursive = new JCheckBox(getHost().getResourceBundle().getString(
					"fs-resource.fs.client.dialog.search.MetaDataFilterComponent_SearchRecursive"));
			recursive.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					getFilter().setMode(recursive.isSelected() ? MetaDataFilter.Mode.RECURSIVE : MetaDataFilter.Mode.EXACT);
				}
			});
			add(recursive, BorderLayout.SOUTH);
		}

	}

	@Override
	void updateGui() {
		// Keys are metadata field names; values are the search patterns collected in the edit
		// dialog.
		final Map<String, String> entries = getFilter().get();
		assert entries != null;

		// The panel is created once and then reused, with later calls clearing it and resetting
		// the grid to one row per map entry. Added without a constraint, it goes to the
		// BorderLayout CENTER.
		if (_labelPanel != null) {
			_labelPanel.removeAll();
			_labelPanel.setLayout(new GridLayout(entries.size(), 1));
		} else {
			// An empty map gives GridLayout(0, 1), which is legal because a zero row count lets
			// the single column take the placeholder label.
			_labelPanel = new JPanel(new GridLayout(entries.size(), 1));
			add(_labelPanel);
		}
		if (!entries.isEmpty()) {
			final long templateId = getHost().getProject().getMetadataTemplate();
			final TemplateStoreRoot tsr = (TemplateStoreRoot) getHost().getProject().getUserService().getStore(
					Store.Type.TEMPLATESTORE, false);
			final Template metaTemplate = tsr.getTemplateById(templateId);
			for (Iterator<Map.Entry<String, String>> iterator = entries.entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry<String, String> entry = iterator.next();
				// Entries with a null or empty pattern get no label, so the grid can have more
				// rows than labels.
				if (entry.getValue() != null && !"".equals(entry.getValue())) {
					// The field name is looked up in the template's form. The label defaults to
					// the element name and is replaced by the GUI-language label when one
					// resolves.
					final GomFormElement formElement = metaTemplate.getGomProvider().findEditor(entry.getKey());
					final String key;
					if (formElement != null) {
						String label = formElement.name();
						final Language guiLanguage = getHost().getGuiLanguage();
						if (guiLanguage != null) {
							final GomLangInfo langInfo = formElement.getLangInfos().resolve(guiLanguage.getAbbreviation());
							if (langInfo != null) {
								label = langInfo.getLabel();
							}
						}
						key = label;
					} else { // if field no longer exists in template
						key = "???";
					}
					String value = entry.getValue();
					// Only the value is shortened; the key is passed so that its width is taken
					// off the space left for the value.
					value = stripToPanelWidth(key, value, _labelPanel);
					_labelPanel.add(createLabel(key + ": " + value));
				}
			}
		} else {
			_labelPanel.add(createLabel("(" + getHost().getResourceBundle().getString(
					"fs-resource.fs.client.dialog.search.MetaDataFilterComponent_MetadataUndefined") + ")"));
		}
		// Forces the label panel and this component to lay out again so the rebuilt rows appear.
		_labelPanel.updateUI();
		_labelPanel.doLayout();
		_labelPanel.invalidate();
		this.invalidate();
	}

	/**
	 * Create a generic inactive label.
	 *
	 * @param text text on label
	 * @return label to add
	 */
	private static JLabel createLabel(final String text) {
		final JLabel label = new JLabel(text);
		label.setForeground(UIManager.getColor("textInactiveText"));
		return label;
	}

	/**
	 * strips the given value to fit inside the container panel.
	 * @param key the field name
	 * @param value field value
	 * @param panel the panel that contains the texts
	 * @return the stripped value or the same string if no stripping is necessary
	 */
	private String stripToPanelWidth(final String key, String value, final JComponent panel) {
		// Both strings are measured with this component's font, not the panel's.
		final FontMetrics fm = panel.getFontMetrics(getFont());
		final Rectangle2D rect = fm.getStringBounds(key, getGraphics());
		final int strBounds = (int) rect.getWidth();
		final Rectangle2D rectValue = fm.getStringBounds(value, getGraphics());
		final int valueBounds = (int) rectValue.getWidth();


		// A panel that has not been laid out yet has width 0, so 200 pixels are assumed; otherwise
		// 50 pixels are kept free. Example: width 350, left inset 5 and a key 90 pixels wide leave
		// 300 - 10 - 90 = 200 pixels for the value.
		int width = panel.getWidth() < 1 ? 200 : panel.getWidth() - 50;
		final int length = width - panel.getInsets().left * 2 - strBounds;

		if (valueBounds >= length) {
			StringBuilder val = new StringBuilder();
			// Characters are appended until the prefix reaches the available width, so the kept
			// prefix includes the character that crosses it. If the available width is zero or
			// less, the loop stops at once and the value becomes just "...".
			for (int i = 0; fm.stringWidth(val.toString()) < length; i++) {
				val.append(value.toCharArray()[i]);
			}
			value = value.substring(0, val.length()) + "..."; // append three dots
		}

		return value;
	}

	/**
	 * Creates a button that opens a dialog for editing the criteria of all metadata fields.
	 *
	 * @return button to use
	 */
	protected StoreHoverButton getAllButton() {
		final StoreHoverButton allButton = new StoreHoverButton(IconLibrary.EDIT);
		allButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// A new modal dialog is built on each click. It is owned by the enclosing window,
				// cast to Dialog or Frame to match the SelfDisposingDialog constructors.
				final Window window = SwingUtilities.getWindowAncestor(MetaDataFilterComponent.this);
				final JDialog dialog;
				if (window instanceof Dialog) {
					dialog = new SelfDisposingDialog((Dialog) window, true);
				} else {
					dialog = new SelfDisposingDialog((Frame) window, true);
				}
				dialog.setTitle(getHost().getResourceBundle().getString(
						"fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_Metadata"));
				dialog.setSize(800, 600);

				final Container cp = dialog.getContentPane();
				cp.setLayout(new BorderLayout());
				// The shared parameter panel's component is placed in each new dialog, so its
				// editors keep the state from the previous use.
				cp.add(_paramPanel.getComponent(), BorderLayout.CENTER);

				final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				final JButton okButton = new JButton(getHost().getResourceBundle().getString(
						"fs-resource.fs.client.dialog.search.MetaDataFilterComponent_AdoptSearchCriterions"));
				okButton.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// The filter map is changed only here, so closing the dialog any other way
						// leaves the filter as it was.
						dialog.setVisible(false);

						// Each selected editor adds or overwrites its pattern. Then each listed
						// editor that is not selected has its key removed, so keys the panel does
						// not list as editors stay in the map.
						for (final String editorName: _paramPanel.getSelectedEditors()) {
							getFilter().get().put(editorName, _paramPanel.getPattern(editorName));
						}

						for (final String name: _paramPanel.getEditors()) {
							if (!_paramPanel.getSelectedEditors().contains(name)) {
								getFilter().get().remove(name);
							}
						}
						// Rebuilds the label list from the updated map.
						updateGui();
					}
				});

				buttonPanel.add(okButton);
				buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));
				cp.add(buttonPanel, BorderLayout.SOUTH);
				GuiUtil.centerComponent(dialog, window);
				// Returns only once the modal dialog has been hidden.
				dialog.setVisible(true);

			}
		});
		return allButton;
	}
}
