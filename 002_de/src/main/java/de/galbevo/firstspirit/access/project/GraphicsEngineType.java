package de.galbevo.firstspirit.access.project;

/**
 *<p>Defines possible Graphics engines to use in combination with {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints }.</p>
 */
public enum GraphicsEngineType {
	/** The Picnick as value to switch the graphics inline preview engine to Picnick.
    *
    * @deprecated use {@link GraphicsEngineType#IMAGEEDITOR} instead.
    */
  @Deprecated PICNICK,
	/** The PicMonkey as value to switch the graphics inline preview engine to PicMonkey.
    * @deprecated use {@link GraphicsEngineType#IMAGEEDITOR} instead.
    */
  @Deprecated PICMONKEY,
	/** The PixLr as value for graphics inline preview.
    *
    * @deprecated use {@link GraphicsEngineType#IMAGEEDITOR} instead.
    */
	 @Deprecated PIXLR,
   /** The image editor as value for graphics inline preview.
    *
    */
   IMAGEEDITOR;
}
