/*
 * Shows and edits the channel settings of a format template for one template set: a combo box for
 * the conversion table sits above an embedded ChannelView that holds the rest of the settings.
 * Loading reads the channel's conversion into the combo and then loads the channel view. Storing
 * writes the channel view first and then the conversion. The identifier, icon, display name and
 * any aspect the superclass lacks are all taken from the embedded channel view. Edits in either
 * part are reported through notifyModification. _conversion is only created in createComponent, so
 * loadView, storeView, updateViewStates and onConversionChanged depend on that having run first.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View, that allows to show the channel settings of a {@link FormatTemplate}.
 */
public class FormatChannelView extends AbstractSettingsView<FormatTemplate> {

	/**
	 * The embedded view for one template set; most of this view's identity and aspects are
	 * delegated to it.
	 */
	private final ChannelView _channelView;
	private WideComboBox _conversion;
	private final TemplateSet _templateSet;
	/**
	 * Localized label that fills the first combo slot and stands in for an empty conversion in
	 * both directions.
	 */
	private String _noConversion;

	public FormatChannelView(final FormatTemplate template, final ViewContext viewContext, final TemplateSet templateSet, final boolean supportPreview) {
		super(template, viewContext);
		_templateSet = templateSet;
		_noConversion = _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSFormatTemplateView.FormatChannelViewComponent_NoConversion");
		_channelView = new ChannelView(template, viewContext, templateSet, supportPreview);
		// If the channel view offers no Modifiable aspect, its edits are never forwarded as
		// modifications of this view.
		final Modifiable modifiable = _channelView.getAspect(Modifiable.TYPE);
		if (modifiable != null) {
			modifiable.addModificationListener(new SignalListener() {
				@Override
				public void onEvent() {
					onChannelChanged();
				}
			});
		}
	}

	@Override
	public <T> T getAspect(final AspectType<T> aspect) {
		// Aspects of this view win; only a null result falls through to the channel view.
		final T myAspect = super.getAspect(aspect);
		if (myAspect != null) {
			return myAspect;
		}
		return _channelView.getAspect(aspect);
	}

	@Override
	public View.Identifier getIdentifier() {
		return _channelView.getIdentifier();
	}

	@Override
	public Icon getIcon() {
		return _channelView.getIcon();
	}

	@Override
	public String getDisplayName() {
		return _channelView.getDisplayName();
	}

	@Override
	protected void loadView() {
		// An empty conversion is shown as the no-conversion entry, because the combo holds no
		// empty item to select.
		final String conversion = _element.getChannel(_templateSet).getConversion();
		_conversion.setSelectedItem(StringUtil.isEmpty(conversion) ? _noConversion : conversion);
		_channelView.load();
	}

	@Override
	protected void storeView() {
		// Storing the channel view comes before the conversion is written back to the same channel
		// of _element.
		_channelView.store();
		final String conversion = (String) _conversion.getSelectedItem();
		// The no-conversion label is turned back into an empty string, so the label text itself is
		// never stored.
		_element.getChannel(_templateSet).setConversion(_noConversion.equals(conversion) ? "" : conversion);
	}

	@Override
	protected void updateViewStates() {
		_channelView.setEnabled(isEnabled());
		_conversion.setEnabled(isEnabled());
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final JPanel component = new JPanel(new BorderLayout(0, 0));

		final ViewPanel settings = GridBag.panel(_context);

		_conversion = new WideComboBox();
		// The no-conversion entry is added before the sorted table names, so it always stays first
		// in the list.
		_conversion.addItem(_noConversion);
		for (final String conversionTable : getConversionTableNames()) {
			_conversion.addItem(conversionTable);
		}
		_conversion.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onConversionChanged();
			}
		});
		final JLabel conversionLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabConvert"));
		conversionLabel.setLabelFor(_conversion);
		settings.add(conversionLabel, GridBag.forLabel().getConstraints());
		settings.add(_conversion, GridBag.forCell().getConstraints());
		settings.add(GridBag.finalSpacer(), GridBag.forRemainingCells().getConstraints());
		component.add(settings, BorderLayout.NORTH);

		component.add(_channelView.getComponent(), BorderLayout.CENTER);

		return component;
	}

	/**
	 * Arrays.sort orders the names in natural String order, which is case-sensitive, so {"utf",
	 * "Latin", "ascii"} becomes {"Latin", "ascii", "utf"}. The sort also reorders the array
	 * returned by the user service.
	 */
	private String[] getConversionTableNames() {
		final String[] tableNames = _context.requireSpecialist(LegacyAgent.TYPE).getUserService().getConversionTableNames();
		Arrays.sort(tableNames);
		return tableNames;
	}

	private void onConversionChanged() {
		// Reports the current combo selection together with the conversion stored in the channel
		// under the key "FormatChannel.conversion".
		notifyModification("FormatChannel.conversion", _conversion.getSelectedItem(), _element.getChannel(_templateSet).getConversion());
	}

	private void onChannelChanged() {
		// Reports the channel view's modified flag against false, so a true flag marks this view
		// as modified as well.
		notifyModification("FormatChannel.channel", _channelView.isModified(), false);
	}

}
