/*
 * Builds a one-row header for a report plugin. The plugin's icon and grey caption sit on the left.
 * When the plugin offers executable static items, a tool button on the right opens a popup of
 * those items. The configuration supplies the icon, text, plugin and context, and the context is
 * read at click time, not when the header is built.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.plugin.Item;
import de.galbevo.firstspirit.client.plugin.JavaClientExecutablePluginItem;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.StaticItemsProviding;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.ToolButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Represents a header component in the report-plugin-view.
 * In this component are the plugin-information (icon and text) as well as statics-operations (if available)
 * @param <T> Type of the source-object for the plugin
 *
 */
class ReportPluginHeaderComponent<T> extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final ReportPluginConfiguration<T> _configuration;

	ReportPluginHeaderComponent(final ReportPluginConfiguration<T> configuration)
	{
		_configuration = configuration;

		// In the horizontal box layout, the glue added after the caption takes all spare width, so
		// the optional button sits at the right edge.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		final JLabel icon = new JLabel(_configuration.getIcon(false));
		icon.setPreferredSize(new Dimension(30, 22));
		add(icon);

		final JLabel text = new JLabel(configuration.getText());
		text.setForeground(FsColors.Font.STEELGREY);
		add(text);

		add(Box.createHorizontalGlue());

		// No button is added unless the aspect exists, returns a non-empty collection, and at
		// least one item is a JavaClientExecutablePluginItem; items of any other type are dropped.
		final StaticItemsProviding aspect = configuration.getPlugin().getAspect(StaticItemsProviding.TYPE);
		if (aspect != null)
		{
			final Collection<? extends Item<BaseContext>> staticItems = aspect.getStaticItems();
			if (staticItems != null && !staticItems.isEmpty())
			{
				final List<JavaClientExecutablePluginItem<BaseContext>> executables = new ArrayList<JavaClientExecutablePluginItem<BaseContext>>();
				for (Item<BaseContext> item : staticItems)
				{
					if (item instanceof JavaClientExecutablePluginItem)
					{
						executables.add((JavaClientExecutablePluginItem<BaseContext>) item);
					}
				}

				if (!executables.isEmpty())
				{
					final ToolButton.Builder builder = new ToolButton.Builder();
					builder.icon(IconLibrary.navigationCardReportActions);

					builder.action(new AbstractAction()
					{
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(final ActionEvent e)
						{
							// The menu is rebuilt on every click, so labels are asked for with the
							// current context, and every entry of one menu executes with that same
							// context.
							final JPopupMenu menu = new JPopupMenu();
							final BaseContext context = ReportPluginHeaderComponent.this._configuration.getContext();
							for (final JavaClientExecutablePluginItem<BaseContext> executable : executables)
							{
								menu.add(new AbstractAction(executable.getLabel(context))
								{
									private static final long serialVersionUID = 1L;

									@Override
									public void actionPerformed(final ActionEvent e)
									{
										executable.execute(context);
									}
								});
							}
							menu.pack();
							// The menu opens below the clicked button, because its y offset equals
							// the height of the button's icon.
							menu.show((Component) e.getSource(), 0, IconLibrary.navigationCardReportActions.getIconHeight());
						}
					});

					add(builder.build());
				}
			}
		}
	}
}
