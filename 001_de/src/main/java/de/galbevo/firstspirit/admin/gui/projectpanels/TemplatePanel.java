/*
 * Builds a Swing panel for a project's template settings: a page to show for broken links, a media
 * file for broken media links, and a strategy for untranslated pages with an alternative page.
 * initPanel seeds each reference field from a UID stored in the Project, resolved against the site
 * or media store. A select button opens a store tree dialog, and a clear button empties the field;
 * both set that row's changed flag. The public getters turn field values back into UIDs and report
 * the flags. They read fields that only initPanel assigns, so they must be called after it.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for editing the Project's template options.
 */
public class TemplatePanel extends PanelProvider {

	/**
	 * Read only in initPanel, to seed the initial field values and the strategy selection; edits
	 * never write back to it.
	 */
	private final Project _project;
	private InvalidatableRenderableField _notTranslatedAltPageTF;
	/**
	 * Each changed flag starts false and is set only by that row's select or clear button, never
	 * reset. Seeding a field in initPanel does not set it.
	 */
	private boolean _notTranslatedAltPageChanged;
	private InvalidatableRenderableField _brokenLinkPageTF;
	private boolean _brokenLinkPageChanged;
	private InvalidatableRenderableField _brokenLinkMediaTF;
	private boolean _brokenLinkMediaChanged;
	/**
	 * Assigned only after the strategy combo box and its listener exist. The listener reaches this
	 * button through the field, so a local variable would not do.
	 */
	private JButton notTranslatedClearBtn;
	private JButton notTranslatedBtn;
	/**
	 * Used as the master window of every store tree dialog this panel opens.
	 */
	private Window _parent;
	private GuiHost _host;
	/**
	 * The item index of this combo box is the integer strategy value read from and reported for
	 * the Project.
	 */
	private JComboBox _notTranslatedStrategyComboB;

	/**
	 * All label and tooltip texts are looked up once, when the class loads, from the CMS resource
	 * bundle.
	 */
	private static final String BROKEN_LINK_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_BrokenLinkPage");
	private static final String BROKEN_LINK_TOOL_TIP = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_brokenLinkPageToolTip");
	private static final String BROKEN_LINK_MEDIA_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_BrokenLinkMedia");
	private static final String BROKEN_LINK_MEDIA_TOOLTIP = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_brokenLinkMediaToolTip");
	private static final String TRANSLATION_STRATEGY_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_NotTranslatedStrategy");
	private static final String TRANSLATION_STRATEGY_TOOLTIP = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_translationStrategyToolTip");
	private static final String STRATEGY_IGNORE_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_StrategyIgnore");
	private static final String STRATEGY_USE_MASTER_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_StrategyUseMasterLanguage");
	private static final String STRATEGY_USE_BROKEN_LINK_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_StrategyUseBrokenLink");
	private static final String STRATEGY_USE_NOT_TRANSLATED_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_StrategyUseNotTranslatedPage");
	private static final String NOT_TRANSLATED_PAGE_LABEL = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_NotTranslatedPage");
	private static final String NOT_TRANSLATED_PAGE_TOOLTIP = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_notTranslatedPageToolTip");
	/**
	 * Passed to Logging.logError as the class under which the failures of the select buttons are
	 * logged.
	 */
	private static final Class<TemplatePanel> LOGGER = TemplatePanel.class;

	/**
	 * Creates a new instance.
	 *
	 * @param parent The data's surrounding window.
	 * @param host The GuiHost to be used.
	 * @param project The Project whose template options are to be edited.
	 */
	public TemplatePanel(final Window parent, final GuiHost host, final Project project) {
		_parent = parent;
		_host = host;
		_project = project;
	}

	/**
	 * Lays out a four-column grid in the inherited _component: label, stretching field, select
	 * button, clear button. gridy moves to the next row after each row's last cell is added, so
	 * the order of the add calls fixes the row order.
	 */
	@Override
	protected void initPanel() {
		// Init the layout constraint objects:
		_component = new JPanel(new GridBagLayout());
		_component.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		GBCFactory gbf = new GBCFactory(gbc);
		// Every cell gets a three-pixel margin on each side.
		final Insets insets = new Insets(3, 3, 3, 3);
		int gridy = 0;

		// The BROKEN_LINK_LABEL
		JLabel lbl = new JLabel(BROKEN_LINK_LABEL + ' ');
		gbc = gbf.create(0, gridy, insets);
		_component.add(lbl, gbc);

		_brokenLinkPageTF = new InvalidatableRenderableField(_host);
		_brokenLinkPageTF.setToolTipText(BROKEN_LINK_TOOL_TIP);
		_brokenLinkPageTF.setEditable(false);

		// An empty stored UID leaves the field blank. A UID that resolves to nothing, or to a
		// deleted element, marks the field invalid through beInvalid instead of showing the
		// element.
		final String brokenLinkPage = _project.getBrokenLinkPage();
		if (!StringUtil.isEmpty(brokenLinkPage)) {
			final IDProvider pageRef = _host.getSiteStoreRoot().getStoreElement(brokenLinkPage,
					IDProvider.UidType.SITESTORE_LEAF);
			if ((pageRef != null) && !pageRef.isDeleted()) {
				_brokenLinkPageTF.setValue(pageRef);
			} else {
				_brokenLinkPageTF.beInvalid();
			}
		}

		// The large horizontal weight makes the field column take all extra width, while the label
		// and button columns keep their preferred sizes.
		gbc = gbf.create(1, gridy, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 100;
		_component.add(_brokenLinkPageTF, gbc);

		JButton brokenLinkBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		brokenLinkBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// The tree has one child model under the project root: the site store,
					// filtered to page references and their folders. The dialog's selection filter
					// then allows only a PageRef to be picked, so folders can be browsed but not
					// chosen.
					final GuiProjectRoot projectRoot = new GuiProjectRoot(_host.getProject());
					final AccessChildTreeModel rootModel = new AccessChildTreeModel(_host, _host.getSiteStoreRoot());
					final AggregatingStoreTreeModel treeModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
					rootModel.setFilter(StoreElementFilter.on(PageRef.class, PageRefFolder.class));
					treeModel.addModel(rootModel);
					AccessTreeInputDialog.Builder builder = AccessTreeInputDialog.getBuilder().masterWindow(_parent).host(_host).treeModel(treeModel).title(_host.getResourceBundle().getString("fs.admin.gui.schedule.GenerateTaskDialog_AccessTreeInputDialogTitle")).selectionFilter(StoreElementFilter.create(PageRef.class));

					// When the field already holds an element, its reference name is handed to the
					// builder, so the dialog starts from the current value.
					final IDProvider pageRef = _brokenLinkPageTF.getValue();
					if (pageRef != null) {
						builder.reference(pageRef.getReferenceName());
					}
					final AccessTreeInputDialog accessTreeInputDialog = builder.build();

					// if the dialog was left with anything else than "Cancel":
					final GuiStoreElement[] results = accessTreeInputDialog.getResults();
					if ((results != null) && (results.length > 0)) {
						final IDProvider element = results[0].getStoreElement();
						if (element != null) {
							_brokenLinkPageTF.setValue(element);
							_brokenLinkPageChanged = true;
						}
					}
				} catch (final Exception ex) {
					Logging.logError("Could not read site store!", ex, LOGGER);
				}
			}
		});
		gbc = gbf.create(2, gridy, insets);
		_component.add(brokenLinkBtn, gbc);

		JButton brokenLinkClearBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		brokenLinkClearBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Clearing makes getBrokenLinkPage return an empty string. The flag is set even if
				// the field was already empty.
				_brokenLinkPageTF.setValue(null);
				_brokenLinkPageChanged = true;
			}
		});
		// The post-increment places the clear button on the current row and then moves on to the
		// media row.
		gbc = gbf.create(3, gridy++, insets);
		_component.add(brokenLinkClearBtn, gbc);

		// The BROKEN_LINK_MEDIA_LABEL
		lbl = new JLabel(BROKEN_LINK_MEDIA_LABEL + ' ');
		gbc = gbf.create(0, gridy, insets);
		_component.add(lbl, gbc);

		_brokenLinkMediaTF = new InvalidatableRenderableField(_host);
		_brokenLinkMediaTF.setToolTipText(BROKEN_LINK_MEDIA_TOOLTIP);
		_brokenLinkMediaTF.setEditable(false);

		// Same seeding rules as the broken link page, but resolved in the media store as a media
		// leaf.
		final String brokenLinkMedia = _project.getBrokenLinkMedia();
		if (!StringUtil.isEmpty(brokenLinkMedia)) {
			final IDProvider media = _host.getMediaStoreRoot().getStoreElement(brokenLinkMedia,
					IDProvider.UidType.MEDIASTORE_LEAF);
			if ((media != null) && !media.isDeleted()) {
				_brokenLinkMediaTF.setValue(media);
			} else {
				_brokenLinkMediaTF.beInvalid();
			}
		}

		gbc = gbf.create(1, gridy, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 100;
		_component.add(_brokenLinkMediaTF, gbc);

		JButton brokenMediaBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		brokenMediaBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// The tree shows only media folders and media, and only a Media element can be
					// selected.
					final GuiProjectRoot projectRoot = new GuiProjectRoot(_host.getProject());
					final AccessChildTreeModel rootModel = new AccessChildTreeModel(_host, _host.getMediaStoreRoot());
					final AggregatingStoreTreeModel treeModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
					rootModel.setFilter(StoreElementFilter.on(MediaFolder.class, Media.class));
					treeModel.addModel(rootModel);
					AccessTreeInputDialog.Builder builder = AccessTreeInputDialog.getBuilder().masterWindow(_parent).host(_host).treeModel(treeModel).title(_host.getResourceBundle().getString("fs.admin.gui.schedule.GenerateTaskDialog_AccessTreeInputDialogTitle")).selectionFilter(StoreElementFilter.create(Media.class));

					final IDProvider media = _brokenLinkMediaTF.getValue();
					if (media != null) {
						builder.reference(media.getReferenceName());
					}
					final AccessTreeInputDialog accessTreeInputDialog = builder.build();

					// if the dialog was left with anything else than "Cancel":
					final GuiStoreElement[] results = accessTreeInputDialog.getResults();
					if ((results != null) && (results.length > 0)) {
						final IDProvider element = results[0].getStoreElement();
						if (element != null) {
							_brokenLinkMediaTF.setValue(element);
							_brokenLinkMediaChanged = true;
						}
					}
				} catch (final Exception ex) {
					Logging.logError("Could not read media store!", ex, LOGGER);
				}
			}
		});
		gbc = gbf.create(2, gridy, insets);
		_component.add(brokenMediaBtn, gbc);

		JButton brokenMediaClearBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		brokenMediaClearBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				_brokenLinkMediaTF.setValue(null);
				_brokenLinkMediaChanged = true;
			}
		});
		gbc = gbf.create(3, gridy++, insets);
		_component.add(brokenMediaClearBtn, gbc);

		// The TRANSLATION_STRATEGY_LABEL
		lbl = new JLabel(TRANSLATION_STRATEGY_LABEL + ' ');
		gbc = gbf.create(0, gridy, insets);
		_component.add(lbl, gbc);

		// The order of addItem fixes the strategy numbers: 0 ignore, 1 use master language, 2 use
		// broken link page, 3 use not-translated page. Reordering these lines changes what the
		// stored integers mean.
		_notTranslatedStrategyComboB = new JComboBox();
		_notTranslatedStrategyComboB.addItem(STRATEGY_IGNORE_LABEL);
		_notTranslatedStrategyComboB.addItem(STRATEGY_USE_MASTER_LABEL);
		_notTranslatedStrategyComboB.addItem(STRATEGY_USE_BROKEN_LINK_LABEL);
		_notTranslatedStrategyComboB.addItem(STRATEGY_USE_NOT_TRANSLATED_LABEL);

		// Swing's setSelectedIndex throws IllegalArgumentException for a stored value below -1 or
		// above 3. The selection is made before the listener below is registered, so the listener
		// does not fire here while the alternative-page field and buttons are still null.
		_notTranslatedStrategyComboB.setSelectedIndex(_project.getNotTranslatedPageStrategy());

		_notTranslatedStrategyComboB.setToolTipText(TRANSLATION_STRATEGY_TOOLTIP);
		// Index 0 (ignore) disables the whole alternative-page row, because that page is not used
		// then; any other strategy enables it. This fires only on later selection changes, so the
		// initial state is set separately when each component is created.
		_notTranslatedStrategyComboB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_notTranslatedStrategyComboB.getSelectedIndex() == 0) {
					notTranslatedBtn.setEnabled(false);
					_notTranslatedAltPageTF.setEnabled(false);
					notTranslatedClearBtn.setEnabled(false);
				} else {
					notTranslatedBtn.setEnabled(true);
					_notTranslatedAltPageTF.setEnabled(true);
					notTranslatedClearBtn.setEnabled(true);
				}
			}
		});

		// The strategy row has only a label and the combo box, so gridy advances right after them.
		gbc = gbf.create(1, gridy++, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 100;
		_component.add(_notTranslatedStrategyComboB, gbc);

		lbl = new JLabel(NOT_TRANSLATED_PAGE_LABEL + ' ');
		gbc = gbf.create(0, gridy, insets);
		// Giving the last row vertical weight pushes all rows to the top, together with the
		// NORTHWEST anchor, instead of centering them in a tall panel.
		gbc.weighty = 1;
		_component.add(lbl, gbc);

		_notTranslatedAltPageTF = new InvalidatableRenderableField(_host);
		// Mirrors the combo box listener for the initial selection, since that listener has not
		// yet fired.
		if (_notTranslatedStrategyComboB.getSelectedIndex() == 0) {
			_notTranslatedAltPageTF.setEnabled(false);
		}
		_notTranslatedAltPageTF.setEditable(false);
		_notTranslatedAltPageTF.setToolTipText(NOT_TRANSLATED_PAGE_TOOLTIP);
		// Same seeding rules as the broken link page: an empty UID leaves the field blank, and an
		// unresolved or deleted page marks it invalid.
		final String notTranslatedAlternativePage = _project.getNotTranslatedAlternativePage();
		if (!StringUtil.isEmpty(notTranslatedAlternativePage)) {
			final IDProvider pageRef = _host.getSiteStoreRoot().getStoreElement(notTranslatedAlternativePage,
					IDProvider.UidType.SITESTORE_LEAF);
			if ((pageRef != null) && !pageRef.isDeleted()) {
				_notTranslatedAltPageTF.setValue(pageRef);
			} else {
				_notTranslatedAltPageTF.beInvalid();
			}
		}

		gbc = gbf.create(1, gridy, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 100;
		// Matches the label's vertical weight so the field stays in the same top-anchored last
		// row.
		gbc.weighty = 1;
		_component.add(_notTranslatedAltPageTF, gbc);

		notTranslatedBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		// Disabled at start when the stored strategy is ignore, in line with the combo box
		// listener.
		if (_notTranslatedStrategyComboB.getSelectedIndex() == 0) {
			notTranslatedBtn.setEnabled(false);
		}
		notTranslatedBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// Same page-only picker as the broken link page, but it reads and writes the
					// alternative-page field and its flag.
					final GuiProjectRoot projectRoot = new GuiProjectRoot(_host.getProject());
					final AccessChildTreeModel rootModel = new AccessChildTreeModel(_host, _host.getSiteStoreRoot());
					final AggregatingStoreTreeModel treeModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
					rootModel.setFilter(StoreElementFilter.on(PageRef.class, PageRefFolder.class));
					treeModel.addModel(rootModel);

					AccessTreeInputDialog.Builder builder = AccessTreeInputDialog.getBuilder().masterWindow(_parent).host(_host).treeModel(treeModel).title(_host.getResourceBundle().getString("fs.admin.gui.schedule.GenerateTaskDialog_AccessTreeInputDialogTitle")).selectionFilter(StoreElementFilter.create(PageRef.class));

					final IDProvider pageRef = _notTranslatedAltPageTF.getValue();
					if (pageRef != null) {
						builder.reference(pageRef.getReferenceName());
					}
					final AccessTreeInputDialog accessTreeInputDialog = builder.build();

					// if the dialog was left with anything else than "Cancel":
					final GuiStoreElement[] results = accessTreeInputDialog.getResults();
					if ((results != null) && (results.length > 0)) {
						final IDProvider element = results[0].getStoreElement();
						if (element != null) {
							_notTranslatedAltPageTF.setValue(element);
							_notTranslatedAltPageChanged = true;
						}
					}
				} catch (final Exception ex) {
					Logging.logError("Could not read site store!", ex, LOGGER);
				}
			}
		});
		gbc = gbf.create(2, gridy, insets);
		_component.add(notTranslatedBtn, gbc);

		notTranslatedClearBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		// Disabled at start when the strategy is ignore. The listener can then switch it on or
		// off, because the field is now assigned.
		if (_notTranslatedStrategyComboB.getSelectedIndex() == 0) {
			notTranslatedClearBtn.setEnabled(false);
		}
		notTranslatedClearBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Clearing sets the flag even if the field was already empty;
				// getNotTranslatedAlternativePage then returns an empty string.
				_notTranslatedAltPageTF.setValue(null);
				_notTranslatedAltPageChanged = true;
			}
		});
		// Last row, so gridy is not advanced.
		gbc = gbf.create(3, gridy, insets);
		_component.add(notTranslatedClearBtn, gbc);
	}

	/**
	 * Maps a missing element to an empty string, the same form an unset UID has when initPanel
	 * reads it from the Project.
	 */
	private String getUid(final IDProvider element) {
		if (element != null) {
			return element.getUid();
		} else {
			return "";
		}
	}

	/**
	 * Returns the broken link page.
	 *
	 * @return The broken link page.
	 */
	public String getBrokenLinkPage() {
		// Reads the field's current element, so the result reflects the last pick or clear, or the
		// seeded value if neither happened.
		return getUid(_brokenLinkPageTF.getValue());
	}

	/**
	 * Checks, if the broken link page has changed.
	 *
	 * @return If the broken link page has changed.
	 */
	public boolean hasBrokenLinkPageChanged() {
		// True once the select or clear button changed the field, even if the new value equals the
		// original.
		return _brokenLinkPageChanged;
	}

	/**
	 * Returns the broken link media.
	 *
	 * @return The broken link media.
	 */
	public String getBrokenLinkMedia() {
		// Returns the UID of the media in the field, or an empty string when the field holds none.
		return getUid(_brokenLinkMediaTF.getValue());
	}

	/**
	 * Checks, if the broken link media has changed.
	 *
	 * @return If the broken link media has changed.
	 */
	public boolean hasBrokenLinkMediaChanged() {
		// True once the media select or clear button has changed the field.
		return _brokenLinkMediaChanged;
	}

	/**
	 * Returns the Not Translated Page strategy.
	 *
	 * @return The Not Translated Page strategy.
	 */
	public int getNotTranslatedPageStrategy() {
		// Returns the raw combo index, 0 to 3 as set in initPanel, or -1 if no item is selected.
		// Callers can store it back as the Project's strategy integer.
		return _notTranslatedStrategyComboB.getSelectedIndex();
	}

	/**
	 * Returns the not translated alternative page.
	 *
	 * @return The not translated alternative page.
	 */
	public String getNotTranslatedAlternativePage() {
		// The UID is returned whatever the strategy is, even when the strategy is ignore and the
		// row is disabled.
		return getUid(_notTranslatedAltPageTF.getValue());
	}

	/**
	 * Checks, if the not translated alternative page has changed.
	 *
	 * @return If the not translated alternative page has changed.
	 */
	public boolean hasNotTranslatedAlternativePageChanged() {
		// Set only by the alternative-page select or clear buttons; a strategy change alone leaves
		// it false.
		return _notTranslatedAltPageChanged;
	}
}
