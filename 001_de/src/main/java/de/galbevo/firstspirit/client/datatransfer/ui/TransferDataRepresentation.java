/*
 * Declares what a transferred item offers for display: a header, an extract and three icons.
 */
package de.galbevo.firstspirit.client.datatransfer.ui;

import javax.swing.Icon;

public interface TransferDataRepresentation {

  String getHeader();

  String getExtract();

  Icon getThumbnail();

  Icon getTypeIcon();

  Icon getPreviewIcon();
}
