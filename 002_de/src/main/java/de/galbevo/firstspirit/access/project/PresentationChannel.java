package de.galbevo.firstspirit.access.project;

import java.util.Map;

/**
 * To find the renderer, compare getContentProcessor() with FO_2_PDF_PROCESSOR ("fo2pdf") or
 * FO_2_RTF_PROCESSOR ("fo2rtf"). getParams() then configures that processor.
 */
public interface PresentationChannel {



  /**
   * The "content processor" which is able to convert FO to PDF.
   * @see #getContentProcessor()
   * @see #getParams()
   */
  String FO_2_PDF_PROCESSOR = "fo2pdf";

  /**
   * The "content processor" which is able to convert FO to RTF.
   * @see #getContentProcessor()
   * @see #getParams()
   */
  String FO_2_RTF_PROCESSOR = "fo2rtf";

	/**
	 * @return <code>true</code> if this is a system channel which cannot be deleted by an user of the FirstSpirit Client
	 */
	boolean isSystemChannel();

	long getId();

	String getName();

	/**
	 * Returns the file extension for this channel.
	 *
	 * @return the extenstion for the generated files - including a leading dot (.), for example ".pdf".
	 */
	String getExtension();

	/**
	 * Returns the name of the content processing unit which is used to generated this channel view.
	 * @see #FO_2_PDF_PROCESSOR
	 * @see #FO_2_RTF_PROCESSOR
	 */
	String getContentProcessor();

	/**
	 * Returns parameters to configure the content processor which is used to render this channel.
	 * @see #FO_2_PDF_PROCESSOR
	 * @see #FO_2_RTF_PROCESSOR
	 */
	Map<String,Object> getParams();
}
