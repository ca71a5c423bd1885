/*
 * Exports any IDProvider element as one StoreElement.xml file. The content is the element's XML,
 * rewritten by IdMappingUtil against the context and produced only when loadContent runs.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.IdMappingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports IDProviders.
 * 
 * 
 */
public class IDProviderExporter implements ElementExporter {

	public static final String ELEMENT_FILE_NAME = "StoreElement.xml";

	@Override
	public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
		final List<ExportFileInfo> infos = new ArrayList<ExportFileInfo>();
		infos.add(new ByteArrayFileInfo<IDProvider>(element, false) {
			@SuppressWarnings("synthetic-access")
			@Override
			byte[] loadContent() {
				String xml = element.toXml(false, false);
				// The conversion works on the XML string, so it must follow toXml; the converted
				// text, not the raw XML, becomes the file content.
				xml = IdMappingUtil.convertNodeXml(context, element, xml);
				return ExportUtil.toByteArray(xml, true);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public String getName() {
				return ELEMENT_FILE_NAME;
			}

			@Override
			public String calculateMimeType() {
				return ExportUtil.getXmlMimeType();
			}

		});
		return infos;
	}

}
