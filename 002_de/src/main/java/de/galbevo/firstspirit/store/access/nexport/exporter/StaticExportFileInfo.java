/*
 * Holds a file's name, content bytes and MIME type fixed at construction and returns them
 * unchanged from getName, loadContent and calculateMimeType, handing out the stored array itself;
 * SchemaExporter uses it for its schema and layout XML.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Interne ExportFileInfo-Implementierung, welche zum Exportieren statischer Inhalte verwendet wird.
 */
class StaticExportFileInfo extends ByteArrayFileInfo<IDProvider> {
  private final String _name;
  private final byte[] _content;
  private final String _mimeType;

  StaticExportFileInfo(IDProvider element, String name, byte[] content, String mimeType) {
    super(element, false);
    _name = name;
    _content = content;
    _mimeType = mimeType;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  byte[] loadContent() {
    return _content;
  }

  @Override
  String calculateMimeType() {
    return _mimeType;
  }
}
