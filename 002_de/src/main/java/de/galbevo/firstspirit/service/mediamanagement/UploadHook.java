package de.galbevo.firstspirit.service.mediamanagement;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This hook allows to intercept the upload procedure for a media element.
 * If FirstSpirit performs an upload, the methods of the hook will be invoked within the upload process.
 */
public interface UploadHook extends Public {
	/**
	 * This method will automatically be called, before a media file is uploaded.
	 *
	 * @param context            the context of the project
	 * @param parentMedia        the media
	 * @param mediaElement       the new media element
	 * @param mediaInputStream   the input stream to upload
	 * @param mediaInputStreamSize The original upload-size of media Input-Stream.
	 * @throws UploadRejectedException will be thrown if upload is rejected
	 * @throws IOException if reading the upload fails
	 */
	void preProcess(BaseContext context, Media parentMedia, File mediaElement, InputStream mediaInputStream, long mediaInputStreamSize) throws UploadRejectedException, IOException;

	/**
	 * This method will automatically be called, before a media picture is uploaded.
	 *
	 * @param context            the context of the project
	 * @param parentMedia        the media
	 * @param mediaElement       the new media element
	 * @param resolution         the resolution of the inputStream to upload
	 * @param mediaInputStream   the input stream to upload.
	 * @param mediaInputStreamSize   the upload size in Byte.
	 * @throws UploadRejectedException will be thrown if upload is rejected
	 * @throws IOException if reading the upload fails
	 */
	void preProcess(BaseContext context, Media parentMedia, Picture mediaElement, Resolution resolution, InputStream mediaInputStream, long mediaInputStreamSize) throws UploadRejectedException, IOException;

	/**
	 * This method will automatically be called after a media file has successfully been uploaded.
	 *
	 * @param context      the context of the project
	 * @param parentMedia  the media
	 * @param mediaElement the uploaded media element
	 * @param uploadSize The upload-size of media Input-Stream.
	 */
	void postProcess(BaseContext context, Media parentMedia, File mediaElement, long uploadSize);

	/**
	 * This method will automatically be called after a media picture has successfully been uploaded.
	 *
	 * @param context      the context of the project
	 * @param parentMedia  the media
	 * @param mediaElement the uploaded media element
	 * @param uploadSize the upload size
	 */
	void postProcess(BaseContext context, Media parentMedia, Picture mediaElement, long uploadSize);


	/**
	 * This method will automatically be called if the upload has failed.
	 *
	 * @param context      the context of the project
	 * @param parentMedia  the media
	 * @param mediaElement the media element whose upload was aborted
	 */
	void uploadAborted(BaseContext context, Media parentMedia, MediaElement mediaElement);
}
