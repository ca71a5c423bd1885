/*
 * Represents a media-store Media as a transfer item. Its bytes and extension come from the Media's
 * file for the item's language, or for the project master language when none is set.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileTransferDataItem extends IDProviderTransferDataItem<Media> {

	private File _file;

	FileTransferDataItem(Media media, Project project, Language language, SpecialistsBroker broker) {
		super(media, project, language, broker);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return getFile().getInputStream();
	}

	@Override
	public String getExtension() throws IOException {
		return getFile().getExtension();
	}

	private File getFile() throws FileNotFoundException {
		// The file is resolved on first use and cached. A null result throws FileNotFoundException
		// naming the media UID, and the lookup is tried again on the next call.
		if (this._file == null) {
			final Media media = getData();
			this._file = media.getFile(getFileLanguage());
			if (this._file == null) {
				throw new FileNotFoundException("file can not be null.(" + media.getUid() + ")");
			}
		}

		return this._file;
	}

	private Language getFileLanguage() {
		// With no language set, the master language is fetched from the LanguageAgent through the
		// broker on each call.
		if (getLanguage() == null) {
			return getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
		} else {
			return getLanguage();
		}
	}
}
