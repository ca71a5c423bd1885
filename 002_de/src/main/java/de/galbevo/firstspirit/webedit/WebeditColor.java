package de.galbevo.firstspirit.webedit;

import de.galbevo.common.HideJavaDoc;

/**
 * Unmodifiable enum of colors. 
 * These colors support 6-digit hex color codes and/or an RGB value.
 * It contains {@value WebeditColor.Values#BLUEBERRY}, {@value WebeditColor.Values#BUBBLEGUM}, {@value WebeditColor.Values#PEPPERMINT}, 
 * {@value WebeditColor.Values#ARUGULA}, {@value WebeditColor.Values#BASIL}, {@value WebeditColor.Values#KIWI}, {@value WebeditColor.Values#VANILLA}, {@value WebeditColor.Values#CARAMEL}, 
 * {@value WebeditColor.Values#MILKCHOCOLATE}, {@value WebeditColor.Values#DARKCHOCOLATE}, {@value WebeditColor.Values#CHERRY}, {@value WebeditColor.Values#STRAWBERRY}, 
 * {@value WebeditColor.Values#LAVENDER}, {@value WebeditColor.Values#PLUM} as well as {@value WebeditColor.Values#SHARK} and {@value WebeditColor.Values#LICORICE}. 
 */
public enum WebeditColor {
	BLUEBERRY    (Values.BLUEBERRY    ),
	BUBBLEGUM    (Values.BUBBLEGUM    ),
	PEPPERMINT   (Values.PEPPERMINT   ),
	ARUGULA      (Values.ARUGULA      ),
	BASIL        (Values.BASIL        ),
	KIWI         (Values.KIWI         ),
	VANILLA      (Values.VANILLA      ),
	CARAMEL      (Values.CARAMEL      ),
	MILKCHOCOLATE(Values.MILKCHOCOLATE),
	DARKCHOCOLATE(Values.DARKCHOCOLATE),
	CHERRY       (Values.CHERRY       ),
	STRAWBERRY   (Values.STRAWBERRY   ),
	LAVENDER     (Values.LAVENDER     ),	
	PLUM         (Values.PLUM         ),
	SHARK        (Values.SHARK        ),
	LICORICE     (Values.LICORICE 	  ); 
	
	/**
	 * The hex string is kept exactly as given, including its case.
	 */
	private final String _hex;
	private final int _rgb;

	private interface Values {
		String BLUEBERRY     = "#4e62ab";
		String BUBBLEGUM     = "#5993c4";
		String PEPPERMINT    = "#44aab4";
		String ARUGULA       = "#44b467"; 
		String BASIL         = "#59926b";
		String KIWI          = "#96b444";
		String VANILLA       = "#e3ba54";
		String CARAMEL       = "#c79d34";
		String MILKCHOCOLATE = "#968468"; 
		String DARKCHOCOLATE = "#705a38"; 
		String CHERRY        = "#a45454"; 
		String STRAWBERRY    = "#ca6e6e" ;
		String LAVENDER      = "#b784c1"; 
		String PLUM          = "#9754a4"; 
		String SHARK        = "#939393"; 
		String LICORICE      = "#6f6f6f"; 
	}

	/**
	 * Every constant is checked when the enum class loads, so a malformed value makes the class
	 * fail to initialize.
	 */
	@HideJavaDoc
	private WebeditColor(final String hex) {
		if(!hex.matches("#[0-9A-Fa-f]{6}")) {
			throw new IllegalArgumentException("Color format #FFFFFF expected, got " + hex);
		}
		this._hex = hex;
		final int r = Integer.valueOf(hex.substring(1, 3), 16);
	    final int g = Integer.valueOf(hex.substring(3, 5), 16);
	    final int b = Integer.valueOf(hex.substring(5), 16);
	    // Packs the value as 0xRRGGBB with no alpha. For example "#4e62ab" gives r=0x4e, g=0x62,
	    // b=0xab, which is 0x4E62AB.
	    this._rgb = (r & 0xFF) << 16 | (g & 0xFF) << 8 |  b & 0xFF;
	}
			  
	/**
	 * @return the 6-digit hex color code
	 */
	public String getHEX(){
		return _hex;
	}
	
	/**
	 * @return the RGB value
	 */
	public int getRGB(){
		return _rgb;
	}
}
