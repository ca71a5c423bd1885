package de.galbevo.firstspirit.access.project;

/**
 *<p>Defines possible Office engines</p>
 *
 */

@Deprecated
public enum OfficeEngineType {

	 /** Microsoft Office
	  * 
	  * @deprecated handled differently
	  */
	 MSOFFICE,
 
	 /** Open Office
	  * 
	  * @deprecated handled differently
	  */
	 OPENOFFICE,
	 /** Google Docs
	  * 
	  * @deprecated handled differently
	  */
	 GOOGLEDOCS;
	
}
