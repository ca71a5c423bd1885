/*
 * Produces a single GlobalReferences.txt file from the named object references that other
 * exporters have recorded in the export context. The references are read only when loadContent
 * runs, so the file holds whatever the context contains at that moment. Each reference mark in the
 * context's map is written as sections, one per reference type.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Global references exporter. Collects references
 * from other exporters in an export context.
 * 
 * 
 */
public class GlobalReferencesExporter extends AbstractGlobalExporter {

	public static final String FILE_NAME = "GlobalReferences.txt";

	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		final BufferedFileInfo info = new BufferedFileInfo(FILE_NAME, true, getLastModified(context), "text/plain") {
			@Override
			public void loadContent(final FileBufferedOutputStream outputStream) throws IOException {
				Writer osw = null;
				try {
					osw = new OutputStreamWriter(outputStream, "UTF-8");
					// Each map key is a reference mark, and its references are written as one or
					// more type sections. Marks appear in the iteration order of the map the
					// context returns.
					for (final Map.Entry<String, SortedSet<NamedObjectReference>> e : context.getNamedObjectReferences().entrySet()) {
						exportNamedReferences(osw, e.getKey(), e.getValue());
					}
				} finally {
					IoUtil.safeClose(osw);
				}
			}
		};
		// Always exactly one file, even when the context holds no references; such a file is
		// empty.
		return Collections.singletonList(info);
	}

	/**
	 * Writes the references grouped by type, one section per type.
	 *
	 * @param w the target writer
	 * @param referenceMark the mark used in the section headers
	 * @param namedObjectReferences the references to write
	 * @throws IOException if writing fails
	 */
	private static void exportNamedReferences(final Writer w, final String referenceMark, final Collection<NamedObjectReference> namedObjectReferences) throws IOException {
		// The TreeMap orders the sections by type name. Each TreeSet orders references by their
		// natural order and keeps only one of any references that compare equal.
		final SortedMap<String, SortedSet<NamedObjectReference>> exportRefs = new TreeMap<String, SortedSet<NamedObjectReference>>();
		for (final NamedObjectReference ref : namedObjectReferences) {
			SortedSet<NamedObjectReference> refs = exportRefs.get(ref.getType());
			if (refs == null) {
				refs = new TreeSet<NamedObjectReference>();
				exportRefs.put(ref.getType(), refs);
			}
			refs.add(ref);
		}
		for (final Map.Entry<String, SortedSet<NamedObjectReference>> e : exportRefs.entrySet()) {
			// Mark "M" and type "User" give the header line "[M-User]".
			w.write('[' + referenceMark + '-' + e.getKey() + ']');
			w.write('\n');
			for (final NamedObjectReference ref : e.getValue()) {
				// Each reference writes its own text, and a newline ends its line.
				ref.export(w);
				w.write('\n');
			}
		}
	}

}
