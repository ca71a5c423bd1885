/*
 * Handles DELETED_NODE entries by keeping their id and type. The content is read as UTF-8 text,
 * parsed into a deleted-elements info that remaps itself against the import context, and written
 * back as text.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.DeletedElementsInfoImpl;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Imports the DELETED_NODE revision attribute by letting the deleted elements info import itself with the import context.
 *
 */
public class DeletedNodeImporter implements RepositoryFileImporter {

	@Override
	public boolean accept(Type type) {
		return type.equals(Types.DELETED_NODE);
	}

	@Override
	public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
		// Unlike the default importer, this importer does not map the id through the context.
		return oldId;
	}

	@Override
	public Type importType(ImportContext context, long oldId, Type oldType) throws IOException {
		return oldType;
	}

	@Override
	public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
		if (data.getLength() == 0) {
			return data;
		}

		final String st = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
		final DeletedElementsInfoImpl info = DeletedElementsInfoImpl.valueOf(st);
		// If the text cannot be turned into an info object, the original text is returned, wrapped
		// again. doImport needs the context to be a Dict at run time, or the cast throws
		// ClassCastException.
		if (info != null) {
			info.doImport((Dict) context);
			return new ByteArrayStreamContent(info.toString());
		}
		else {
			return new ByteArrayStreamContent(st);
		}
	}

}
