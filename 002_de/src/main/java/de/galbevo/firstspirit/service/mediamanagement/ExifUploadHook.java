package de.galbevo.firstspirit.service.mediamanagement;

/**
 * This hook injects meta-data based on the EXIF attributes of the uploaded picture.
 * <p/>
 * The user has to define the mapping between EXIF attributes and related editors
 * in the meta-data form of the media.
 * <p/>
 * For this reason, it is required to map EXIF attributes to an editor named 'FS_'+exifTagTypeHex,
 * for example FS_0x8298.
 */
public interface ExifUploadHook extends UploadHook {
}
