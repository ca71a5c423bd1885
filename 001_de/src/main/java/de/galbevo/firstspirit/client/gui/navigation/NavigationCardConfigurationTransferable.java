/*
 * Wraps one navigation card configuration as a drag-and-drop payload under a single data flavor,
 * so a drop target can take the dragged configuration from the drag source.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.client.DataFlavorUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

public class NavigationCardConfigurationTransferable implements Transferable
{
	public static final DataFlavor FLAVOR = DataFlavorUtil.createDataFlavor(NavigationCardConfigurationTransferable.class);

	private final NavigationCardConfiguration _configuration;

	public NavigationCardConfigurationTransferable(final NavigationCardConfiguration configuration)
	{
		_configuration = configuration;
	}

	public NavigationCardConfiguration getTransferData()
	{
		return _configuration;
	}

	@Override
	public NavigationCardConfiguration getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		// Any flavor other than FLAVOR, including null, ends in UnsupportedFlavorException rather
		// than a null result.
		if (FLAVOR.equals(flavor))
		{
			return getTransferData();
		}

		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[]{FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor)
	{
		// Checks against the same one-element array that getTransferDataFlavors builds, so only
		// FLAVOR is accepted.
		return Arrays.asList(getTransferDataFlavors()).contains(flavor);
	}
}
