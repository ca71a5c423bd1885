/*
 * Font storage that delegates every call to the FontManager. The manager is looked up from the
 * ManagerProvider on each call rather than held, so it always uses whatever manager the provider
 * returns at that moment.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;
import de.galbevo.firstspirit.access.admin.FontStorage;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

final class FontStorageImpl implements FontStorage {

	private final ManagerProvider _managerProvider;

	FontStorageImpl(final ManagerProvider managerProvider) {
		_managerProvider = managerProvider;
	}
	
	@Override
	public Font getFont(String name) {
		return getFontManager().getFont(name);
	}
	
	@Override
	public InputStream getFontData(String name) {
		// Font bytes are looked up by wrapping the name in a CMSFont. When the manager has none,
		// null is returned instead of an empty stream, and each call returns a new stream over the
		// bytes.
		final byte[] fontBytes = getFontManager().getFontBytes(new CMSFont(name));
		
		if (fontBytes == null) {
			return null;
		}
		
		return new ByteArrayInputStream(fontBytes);
	}

	@Override
    public List<String> getFontNames() {
		return getFontManager().getFontNames();
	}

	@Override
	public boolean deleteFont(String name) {
		return getFontManager().deleteFont(name);
	}
	
	@Override
	public void addFont(String name, InputStream fontData) throws FontAlreadyExistsException, IOException {
		getFontManager().addFont(name, fontData);
	}
	
	private FontManager getFontManager() {
		return _managerProvider.getManager(FontManager.class);
	}
}
