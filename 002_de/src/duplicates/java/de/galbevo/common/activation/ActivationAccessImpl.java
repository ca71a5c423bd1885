/*
 * Answers MIME type lookups by filename through the JavaBeans Activation default FileTypeMap.
 */
package de.galbevo.common.activation;

import javax.activation.FileTypeMap;

public class ActivationAccessImpl implements ActivationAccess {
  @Override
  public String getContentType(String filename) {
    return FileTypeMap.getDefaultFileTypeMap().getContentType(filename);
  }
}
