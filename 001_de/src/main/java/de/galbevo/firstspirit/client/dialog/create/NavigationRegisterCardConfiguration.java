/*
 * Builds a register card whose component shows a navigation panel on the left and, beside it, a
 * search field above that panel's viewport. Text typed into the field becomes a case-insensitive
 * pattern published through a PatternNotifier. getComponent builds everything lazily on first
 * call, including the default Explore group that add() puts cards into. getPatternNotifier
 * connects the field's document and focus events to the notifier and dims the field's text while
 * no pattern is set, using a shared flag to track whether the field currently looks active.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.DefaultNavigationGroupConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.navigation.NavigationGroupContext;
import de.galbevo.firstspirit.client.gui.navigation.NavigationPanel;
import de.galbevo.firstspirit.client.gui.navigation.collapse.CollapseNavigationComponentConfiguration;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.FsTextField;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Navigation based RegisterCardConfiguration with a search field.
 *
 */
class NavigationRegisterCardConfiguration implements RegisterCardConfiguration {
	private final GuiHost _host;
	private JPanel _component;
	/**
	 * Assigned only inside getComponent; add relies on it being non-null.
	 */
	private NavigationGroupContext _defaultGroupContext;
	private FsTextField _searchField;
	/**
	 * Null until the first getPatternNotifier call, which creates it together with the listeners
	 * that feed it.
	 */
	private PatternNotifier _notifier;

	NavigationRegisterCardConfiguration(GuiHost host) {
		_host = host;
	}


	@Override
	public JComponent getCardHeaderComponent() {
		return null;
	}

	@Override
	public Icon getIcon(boolean selected) {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public JComponent getComponent() {
		if (_component == null) {
			final NavigationPanel navigationPanel = new NavigationPanel(false, null);
			navigationPanel.setFlyoutEnabled(false);

			// The disabled search marker card is added ahead of the collapse control and the
			// Explore group.
			navigationPanel.add(new SearchNavigationCardConfiguration());

			final CollapseNavigationComponentConfiguration collapseNavigationComponentConfiguration =
					new CollapseNavigationComponentConfiguration(navigationPanel, _host.getResourceBundle(), false);
			navigationPanel.addComponent(collapseNavigationComponentConfiguration);

			final DefaultNavigationGroupConfiguration groupConfiguration =
					DefaultNavigationGroupConfiguration.create(IconLibrary.navigationGroupExploreActive, IconLibrary.navigationGroupExplore, "Explore");
			_defaultGroupContext = navigationPanel.addGroup(groupConfiguration);

			// Columns are a 10-pixel margin, a filling middle and another 10-pixel margin; rows
			// are a 10-pixel top margin and a preferred-height row, so cell "1, 1" is the middle
			// column of the second row.
			final TableLayout tableLayout = new TableLayout(
					new double[]{10, TableLayout.FILL, 10},
					new double[]{10, TableLayout.PREFERRED}
			);
			final JPanel searchPanel = new JPanel(tableLayout);
			searchPanel.setName("tabPanel");

			final JTextField searchField = getSearchField();
			searchField.setAlignmentY(0.5f);

			searchPanel.add(searchField, "1, 1");
			GuiUtil.setPreferredHeight(searchPanel, 39);

			_component = new JPanel(new BorderLayout(0, 0));
			_component.add(navigationPanel, BorderLayout.WEST);
			final JPanel panel = new JPanel(new BorderLayout(0, 0));
			panel.add(searchPanel, BorderLayout.NORTH);
			// The navigation panel stays in the west strip while its viewport is placed separately
			// in the centre, below the search field.
			panel.add(navigationPanel.getViewport(), BorderLayout.CENTER);
			_component.add(panel, BorderLayout.CENTER);
		}
		return _component;
	}

	/**
	 * Created lazily so getComponent and getPatternNotifier share one field, whichever runs first.
	 */
	public JTextField getSearchField() {
		if (_searchField == null) {
			_searchField = new FsTextField(20);
		}
		return _searchField;
	}

	public PatternNotifier getPatternNotifier() {
		if (_notifier == null) {
			_notifier = new PatternNotifier();


			// True while the field shows its normal colour; both the focus listener and the
			// pattern listener use it, so each colour switch happens once per change of state.
			final AtomicBoolean active = new AtomicBoolean(true);
			final JTextField searchField = getSearchField();
			// Insert and remove both go through changedUpdate, so every edit recomputes the
			// pattern from the whole current text.
			searchField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					notifyPatternChanged(searchField.getText());
				}
			});

			// Captured before any dimming so the normal colour can be restored later.
			final Color enabledForeground = searchField.getForeground();
			searchField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(final FocusEvent e) {
					//if inactive, reactivate pattern update
					if (active.compareAndSet(false, true)) {
						EventDispatchThreadHelper.invokeLater(new Runnable() {
							@Override
							public void run() {
								searchField.setForeground(enabledForeground);
							}
						});
						notifyPatternChanged(searchField.getText());
					}
				}
			});

			_notifier.addPatternListener(new PatternNotifier.Listener() {
				@Override
				public void onPatternChanged(final Pattern pattern) {
					// The colour change and the compareAndSet both run later on the event dispatch
					// thread, so the flag flips only together with the colour.
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							//no pattern: show the field as inactive
							if (pattern == null && active.compareAndSet(true, false)) {
								searchField.setForeground(searchField.getDisabledTextColor());
							}
							else if (pattern != null && active.compareAndSet(false, true)) {
								searchField.setForeground(enabledForeground);
							}
						}
					});
				}
			});
		}
		return _notifier;
	}

	/**
	 * Only reached from listeners installed in getPatternNotifier, after _notifier is set.
	 * Example: "ab*c" is quoted as \Qab*c\E, becomes \Qab\E.*\Qc\E, then gets a trailing .*, so
	 * with matches() it accepts any name starting with "ab" and later containing "c", in any case,
	 * such as "ABxcY". Empty text yields null, meaning no filtering.
	 */
	private void notifyPatternChanged(String text) {
		// '*' acts as wildcard, everything else is matched literally
		final Pattern pattern = text.isEmpty() ? null : Pattern.compile(Pattern.quote(text).replace("*", "\\E.*\\Q") + ".*", Pattern.CASE_INSENSITIVE);
		_notifier.setPattern(pattern);
	}

	/**
	 * Building the component first guarantees the default group exists before the card is added to
	 * it.
	 */
	public NavigationCardContext add(final NavigationCardConfiguration cardConfiguration) {
		getComponent();
		return _defaultGroupContext.add(cardConfiguration);
	}
}
