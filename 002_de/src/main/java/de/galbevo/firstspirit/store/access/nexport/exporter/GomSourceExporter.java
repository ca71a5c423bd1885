/*
 * Handles template elements that provide a GOM source, except table format templates. The GOM
 * source is exported as GomSource.xml, and the GOM defaults are split by DataSplitter into files
 * named with the GomDefaults prefix. isExporterFrom claims the same names back on import and also
 * accepts the legacy "fallback" prefix. Each access to the element is wrapped in setting and then
 * clearing its exporting flag.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exports the GOM source and the GOM defaults of a {@link GomSourceProvider}.
 * 
 * 
 */
public class GomSourceExporter implements DelegatingElementExporter {

	public static final String SOURCE_FILE_NAME = "GomSource.xml";
	/** @deprecated for compatibility only, use {@link #GOMDEFAULTS_FILENAME_PREFIX} instead */
	@Deprecated
	public static final String LEGACY_GOMDEFAULTS_FILENAME_PREFIX = "fallback";
	public static final String GOMDEFAULTS_FILENAME_PREFIX = "GomDefaults";

	@SuppressWarnings("javadoc")
	@Override
	public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
		// The same type test appears in isExporterFrom, so both methods agree on which elements
		// this exporter handles.
		if ((element instanceof GomSourceProvider) && !(element instanceof TableFormatTemplate)) {
			final GomSourceProvider gomSourceProvider = (GomSourceProvider) element;
			final List<ExportFileInfo> infos = new ArrayList<ExportFileInfo>();
			infos.add(new ByteArrayFileInfo<GomSourceProvider>(gomSourceProvider, false) {

				@Override
				byte[] loadContent() {
					final GomSourceProvider element = getElement();
					// loadContent is a separate call from the block below, so it sets the
					// exporting flag itself. The finally clause clears the flag even if reading
					// the source throws.
					ExportUtil.setExporting(element, true);
					try {
						final String gomSource = element.getGomSource();
						// A null source still yields a GomSource.xml file, with empty content.
						if (gomSource != null) {
							return ExportUtil.toByteArray(gomSource, true);
						}
						return ExportUtil.EMPTY_BYTE_ARRAY;
					} finally {
						ExportUtil.setExporting(element, false);
					}
				}

				@Override
				public String getName() {
					return SOURCE_FILE_NAME;
				}

				@Override
				public String calculateMimeType() {
					return ExportUtil.getXmlMimeType();
				}

			});

			ExportUtil.setExporting(element, true);
			// Reading the defaults and creating the split files both happen while the flag is set.
			// The flag is cleared in finally on success or failure.
			try {
				// export defaults
				final Data defaults = gomSourceProvider.getDefaults();
				final String fileNamePrefix = GOMDEFAULTS_FILENAME_PREFIX;
				final DataSplitter dataSplitter = new DataSplitter(gomSourceProvider, defaults, fileNamePrefix);
				infos.addAll(dataSplitter.createExportFiles());
			} finally {
				ExportUtil.setExporting(element, false);
			}
			return infos;
		}
		return Collections.emptyList();
	}

	@SuppressWarnings("javadoc")
	@Override
	public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
		if ((element instanceof GomSourceProvider) && !(element instanceof TableFormatTemplate)) {
			final String name = fileInfo.getName();
			return name.equals(SOURCE_FILE_NAME)
					|| name.startsWith(LEGACY_GOMDEFAULTS_FILENAME_PREFIX + ".")
					|| name.startsWith(LEGACY_GOMDEFAULTS_FILENAME_PREFIX + "@")
					|| name.startsWith(GOMDEFAULTS_FILENAME_PREFIX + ".")
					|| name.startsWith(GOMDEFAULTS_FILENAME_PREFIX + "@");
		}

		return false;
	}

}
