/*
 * Resolves a file name's MIME content type through the JavaBeans Activation default FileTypeMap.
 */
package de.galbevo.common.activation;

import javax.activation.FileTypeMap;

public class ActivationAccessImpl implements ActivationAccess {

    public String getContentType(String fileName) {
        return FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
    }

}
