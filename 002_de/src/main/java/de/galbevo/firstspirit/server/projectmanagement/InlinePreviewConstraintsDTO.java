package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.project.GraphicsEngineType;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.OfficeEngineType;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.Serializable;

/**
 * This class is a neat little DataTransferObject holding information about {@link InlinePreviewConstraints}.
 */
public class InlinePreviewConstraintsDTO implements Serializable, de.galbevo.common.Cloneable<InlinePreviewConstraintsDTO> {

	/**
	 * Holds project-wide inline preview settings. Several options are forced or ignored while
	 * TsFeatures.TS_212591 is enabled.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * <code>true</code> if the Inline Preview is enabled.
	 */
	private boolean _enabled = true;
	/**
	 * <code>true</code> if the {@link InlinePreviewDialog} has the zoom control enabled.
	 */
	private boolean _zoomFactorAdjustable = true;
	/**
	 * Zoom factor used in the {@link InlinePreviewDialog}.
	 */
	private float _zoomFactor = 0.8f;
	/**
	 * <code>true</code> if Inline Preview toggle control is adjustable.
	 */
	private boolean _inlinePreviewControlAdjustable = true;
	/**
	 * Option for Inline Preview toggle control.
	 *
	 * @see de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewControlOption
	 */
	private InlinePreviewConstraints.InlinePreviewControlOption _inlinePreviewControlOption = InlinePreviewConstraints.InlinePreviewControlOption.BOTH;
	/**
	 * <code>true</code> if the Inline Media Preview is enabled.
	 */
	private boolean _mediaPreviewEnabled;
	/**
	 * Semicolon separated String containing the file extensions for the BrowserEngine (e.g. *.htm, *.html).
	 */
	private String _browserEngineFileExtensions;
	/**
	 * Semicolon separated String containing the file extensions for the TextEditor (e.g. *.txt, *.log).
	 */
	private String _textEditorFileExtensions;
	/**
	 * Semicolon separated String containing the file extensions for the MediaPlayer (e.g. *.avi, *.mp3).
	 */
	private String _mediaPlayerFileExtensions;
	/**
	 * Semicolon separated String containing the file extensions for AutoOffice/OpenOffice (e.g. *.docx, *.pptx).
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	private String _officeEngineFileExtensions;
	/**
	 * Semicolon separated String containing the file extensions for the GraphicsEngine (e.g. *.png, *.gif).
	 */
	private String _graphicsEngineFileExtensions;
	/**
	 * <code>true</code> if {@link InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} specific
	 * options are adjustable.
	 */
	private boolean _browserEngineControlAdjustable;
	/**
	 * <code>true</code> if {@link InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} is active.
	 */
	private boolean _browserEngineActive;
	/**
	 * {@link String} representing the type of BrowserEngine to load.
	 */
	private String _browserEngineType;
	/**
	 * <code>true</code> if {@link InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} specific
	 * options are adjustable.
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	private boolean _officeEngineControlAdjustable;
	/**
	 * <code>true</code> if {@link InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} is active.
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	private boolean _officeEngineActive;
	/**
	 * {@link OfficeEngineType} representing the type of OfficeEngine to load.
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	private OfficeEngineType _officeEngineType;
	/**
	 * {@link GraphicsEngineType} representing the type of GraphicsEngine to load.
	 */
	private GraphicsEngineType _graphicsEngineType;
	/**
	 * <code>true</code> if the GraphicsEngine configured in {@link #_graphicsEngineType} is active.
	 */
	private boolean _graphicsEngineActive;
	/**
	 * <code>true</code> if {@link InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} specific
	 * options are adjustable.
	 */
	private boolean _graphicsEngineControlAdjustable;
	/**
	 * Build version.
	 */
	private long _build;
	/**
	 * Google Data API credentials.
	 * @deprecated No longer supported.
	 */
	@Deprecated
	private Pair<String, String> _gDataApiCredentials;

	/**
	 * Default constructor: Inline Preview enabled.
	 */
	public InlinePreviewConstraintsDTO() {
		// A null major version skips the version test, so media preview stays disabled.
		this(null, null, 0);
	}

	/**
	 * Constructor: prepare default Inline Preview settings and determine if media preview is running by default.
	 *
	 * @param projectMajorVersion the major version of the project which will be tested
	 * @param projectMinorVersion the minor version of the project which will be tested
	 * @param buildVersion the build which will be tested
	 */
	public InlinePreviewConstraintsDTO(String projectMajorVersion, String projectMinorVersion, long buildVersion) {
		if (projectMajorVersion != null) {
			// At this point _build is still 0, so a positive buildVersion is used. For example,
			// "4", "2" and 400 give "42400", which is greater than 42399 and enables media
			// preview.
			String versionString = projectMajorVersion + projectMinorVersion + (_build < buildVersion ? buildVersion : _build);
			Integer integer;
			try {
				integer = Integer.valueOf(versionString);
			} catch (NumberFormatException ignore) {
				// This is reached when the joined string is not a valid int, for example a minor
				// version of "2a" or a value too large for an int. Only the first character of the
				// minor version is kept: "4", "2a" and 400 give "42400". If this still fails, the
				// NumberFormatException propagates.
				versionString = projectMajorVersion + projectMinorVersion.charAt(0) + (_build < buildVersion ? buildVersion : _build);
				integer = Integer.valueOf(versionString);
			}
			// Any major version above 4 enables media preview regardless of the build.
			_mediaPreviewEnabled = Integer.valueOf(projectMajorVersion) > 4 || (integer > 42399);
		}
		// Every extension list starts from its application default.
		_officeEngineFileExtensions = InlinePreviewConstraints.DefaultAppFileExtensions.OfficeEngine.getDefaultExtensions();
		_browserEngineFileExtensions = InlinePreviewConstraints.DefaultAppFileExtensions.BrowserEngine.getDefaultExtensions();
		_textEditorFileExtensions = InlinePreviewConstraints.DefaultAppFileExtensions.TextEditor.getDefaultExtensions();
		_mediaPlayerFileExtensions = InlinePreviewConstraints.DefaultAppFileExtensions.MediaPlayer.getDefaultExtensions();
		_graphicsEngineFileExtensions = InlinePreviewConstraints.DefaultAppFileExtensions.GraphicsEngine.getDefaultExtensions();

		_browserEngineControlAdjustable = true;
		_browserEngineActive = true;
		_browserEngineType = null;
		// While the feature is enabled, the office engine starts inactive and cannot be adjusted.
		// Its setters below keep it that way.
		if(TsFeatures.TS_212591.isEnabled()) {
			_officeEngineControlAdjustable = false;
			_officeEngineActive = false;
		} else {
			_officeEngineControlAdjustable = true;
			_officeEngineActive = true;
		}
		_officeEngineType = OfficeEngineType.MSOFFICE;

		_graphicsEngineControlAdjustable = true;
		_graphicsEngineActive = true;
		// While the feature is enabled, IMAGEEDITOR is the default graphics engine.
		if(TsFeatures.TS_212591.isEnabled()) {
			_graphicsEngineType = GraphicsEngineType.IMAGEEDITOR;
		} else {
			_graphicsEngineType = GraphicsEngineType.PICMONKEY;
		}

		// Starts as a pair of empty strings so clone() never finds a null pair.
		_gDataApiCredentials = new Pair<>("" , "");
	}


	/**
	 * Sets the build version.
	 */
	public void setBuildVersion (long version) {
		_build = version;
	}

	/**
	 * Gets, if Inline Preview is enabled.
	 *
	 * @return <code>true</code> if Inline Preview is enabled
	 */
	public boolean isInlinePreviewEnabled() {
		return _enabled;
	}

	/**
	 * Set Inline Preview enabled.
	 *
	 * @param enable <code>true</code> if Inline Preview should be enabled
	 */
	public void setInlinePreviewEnabled(boolean enable) {
		_enabled = enable;
	}

	/**
	 * Gets, if Inline Media Preview is enabled.
	 *
	 * @return <code>true</code> if Inline Media Preview is enabled, <code>false</code> otherwise
	 */
	public boolean isInlineMediaPreviewEnabled() {
		return _mediaPreviewEnabled;
	}

	/**
	 * Sets, if Inline Media Preview should be enabled.
	 *
	 * @param enable <code>true</code> if Inline Preview should be enabled, <code>false</code> otherwise
	 */
	public void setInlineMediaPreviewEnabled(boolean enable) {
		_mediaPreviewEnabled = enable;
	}

	/**
	 * Gets, if the {@link InlinePreviewDialog} has the zoom control enabled.
	 *
	 * @return <code>true</code> if the zoom control is enabled
	 */
	public boolean isZoomFactorAdjustable() {
		return _zoomFactorAdjustable;
	}

	/**
	 * Sets, if the {@link InlinePreviewDialog} should have the zoom control enabled.
	 *
	 * @param adjustable <code>true</code> if the zoom control should be enabled
	 */
	public void setZoomFactorAdjustable(boolean adjustable) {
		_zoomFactorAdjustable = adjustable;
	}

	/**
	 * Gets the zoom factor used in the {@link InlinePreviewDialog}.
	 *
	 * @return zoom factor
	 */
	public float getZoomFactor() {
		return _zoomFactor;
	}

	/**
	 * Sets zoom factor used in the {@link InlinePreviewDialog}.
	 *
	 * @param zoomFactor the new zoom factor
	 */
	public void setZoomFactor(float zoomFactor) {
		_zoomFactor = zoomFactor;
	}

	/**
	 * Gets, if Inline Preview toggle control is adjustable.
	 *
	 * @return <code>true</code> if Inline Preview toggle control is adjustable
	 */
	public boolean isInlinePreviewControlAdjustable() {
		return _inlinePreviewControlAdjustable;
	}

	/**
	 * Sets, if Inline Preview toggle control should be adjustable.
	 *
	 * @param adjustable <code>true</code> if Inline Preview toggle control should be adjustable
	 */
	public void setInlinePreviewControlAdjustable(boolean adjustable) {
		_inlinePreviewControlAdjustable = adjustable;
	}

	/**
	 * Gets, the option for Inline Preview toggle control.
	 *
	 * @return option for Inline Preview toggle control
	 *
	 * @see de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewControlOption
	 */
	public InlinePreviewConstraints.InlinePreviewControlOption getInlinePreviewControlOption() {
		return _inlinePreviewControlOption;
	}

	/**
	 * Sets the option for Inline Preview toggle control.
	 *
	 * @param option the new option for Inline Preview toggle control
	 *
	 * @see de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewControlOption
	 */
	public void setInlinePreviewControlOption(InlinePreviewConstraints.InlinePreviewControlOption option) {
		_inlinePreviewControlOption = option;
	}

	/**
	 * Set a Semicolon seperated list of file extension for the given application (e.g. '*.htm;*.html').
	 *
	 * @param fileExtensions the file extensions
	 *
	 * @deprecated officeEngine is no longer supported
	 */
	@Deprecated
	public void setOfficeEngineFileExtensions(String fileExtensions) {
		// While the feature is enabled, the value is not stored. The getter may then return null
		// or an empty string despite its attempt to refill the default.
		if(TsFeatures.TS_212591.isDisabled()) {
			_officeEngineFileExtensions = fileExtensions;
		}
	}

	/**
	 * Returns a Semicolon separated String of file extension for the OfficeEngine (AutoOffice or OpenOffice).
	 * The extensions always contain leading wildcard character and dot (e.g. '*.doc;*.docx;...')
	 *
	 * @return the file extensions (or empty String)
	 *
	 * @deprecated officeEngine is no longer supported
	 */
	@Deprecated
	public String getOfficeEngineFileExtensions() {
		// A null or empty value is replaced by the default on read and stored, so later reads
		// return the same default.
		if ("".equals(_officeEngineFileExtensions) || _officeEngineFileExtensions == null) {
			setOfficeEngineFileExtensions(InlinePreviewConstraints.DefaultAppFileExtensions.OfficeEngine.getDefaultExtensions());
		}
		return _officeEngineFileExtensions;
	}

	/**
	 * Set a Semicolon seperated list of file extension for the given application (e.g. '*.htm;*.html').
	 *
	 * @param fileExtensions the file extensions
	 */
	public void setBrowserEngineFileExtensions(String fileExtensions) {
		_browserEngineFileExtensions = fileExtensions;
	}

	/**
	 * Returns a Semicolon separated String of file extension for the BrowserEngine.
	 * The extensions always contain leading wildcard character and dot (e.g. '*.htm;*.html;...')
	 *
	 * @return the file extensions (or empty String)
	 */
	public String getBrowserEngineFileExtensions() {
		// A null or empty value is refilled with the browser engine default on read.
		if ("".equals(_browserEngineFileExtensions) || _browserEngineFileExtensions == null) {
			setBrowserEngineFileExtensions(InlinePreviewConstraints.DefaultAppFileExtensions.BrowserEngine.getDefaultExtensions());
		}
		return _browserEngineFileExtensions;
	}

	/**
	 * Set a Semicolon seperated list of file extension for the given application (e.g. '*.txt;*.log').
	 *
	 * @param fileExtensions the file extensions
	 */
	public void setTextEditorFileExtensions(String fileExtensions) {
		_textEditorFileExtensions = fileExtensions;
	}

	/**
	 * Returns a Semicolon separated String of file extensions for the TextEditor.
	 * The extensions always contain leading wildcard character and dot (e.g. '*.txt;*.log;...')
	 *
	 * @return the file extensions (or empty String)
	 */
	public String getTextEditorFileExtensions() {
		// A null or empty value is refilled with the text editor default on read.
		if ("".equals(_textEditorFileExtensions) || _textEditorFileExtensions == null) {
			setTextEditorFileExtensions(InlinePreviewConstraints.DefaultAppFileExtensions.TextEditor.getDefaultExtensions());
		}
		return _textEditorFileExtensions;
	}

	/**
	 * Set a Semicolon seperated list of file extension for the given application (e.g. '*.avi; *.mp3').
	 *
	 * @param fileExtensions the file extensions
	 */
	public void setMediaPlayerFileExtensions(String fileExtensions) {
		_mediaPlayerFileExtensions = fileExtensions;
	}

	/**
	 * Returns a Semicolon separated String of file extensions for the MediaPlayer.
	 * The extensions always contain leading wildcard character and dot (e.g. '*.avi; *.mp3;...')
	 *
	 * @return the file extensions (or empty String)
	 */
	public String getMediaPlayerFileExtensions() {
		// A null or empty value is refilled with the media player default on read.
		if ("".equals(_mediaPlayerFileExtensions) || _mediaPlayerFileExtensions == null) {
			setMediaPlayerFileExtensions(InlinePreviewConstraints.DefaultAppFileExtensions.MediaPlayer.getDefaultExtensions());
		}
		return _mediaPlayerFileExtensions;
	}

	/**
	 * Set a Semicolon separated list of file extension for the given application (e.g. '*.png;*.jpg').
	 *
	 * @param fileExtensions the file extensions
	 */
	public void setGraphicsEngineFileExtensions (String fileExtensions) {
		_graphicsEngineFileExtensions = fileExtensions;
	}

	/**
	 * Returns a Semicolon separated String of file extensions for the GraphicsEngine.
	 * The extensions always contain leading wildcard character and dot (e.g. '*.png;*.jpg;...')
	 *
	 * @return the file extensions (or empty String)
	 */
	public String getGraphicsEngineFileExtensions() {
		// A null or empty value is refilled with the graphics engine default on read.
		if ("".equals(_graphicsEngineFileExtensions) || _graphicsEngineFileExtensions == null) {
			setGraphicsEngineFileExtensions(InlinePreviewConstraints.DefaultAppFileExtensions.GraphicsEngine.getDefaultExtensions());
		}
		return _graphicsEngineFileExtensions;
	}

	/**
	 * Creates a clone.
	 *
	 * @return the cloned {@link InlinePreviewConstraintsDTO}
	 */
	@Override
	public InlinePreviewConstraintsDTO clone() {
		try {
			// Object.clone copies the fields shallowly, so the strings and enums are shared. The
			// credentials pair gets a new instance so the two objects do not share it.
			InlinePreviewConstraintsDTO clone = (InlinePreviewConstraintsDTO) super.clone();
			// Read through the getter, so while the feature is enabled the clone receives a new
			// empty pair instead of the stored one.
			Pair<String, String> gDataApiCredentials = getGDataApiCredentials();
			clone._gDataApiCredentials = Pair.create(gDataApiCredentials.getKey(), gDataApiCredentials.getValue());
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 *Gets if options of the {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} are adjustable.
	 *
	 * @return <code>true</code> if options are adjustable
	 */
	public boolean isBrowserEngineControlAdjustable() {
		return _browserEngineControlAdjustable;
	}

	/**
	 * Sets, if options of the {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} should be adjustable.
	 *
	 * @param adjustable <code>true</code> If options of the BrowserEngine should be adjustable
	 */
	public void setBrowserEngineControlAdjustable(boolean adjustable) {
		_browserEngineControlAdjustable = adjustable;
	}

	/**
	 * Gets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} is active.
	 *
	 * @return <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} is active
	 */
	public boolean isBrowserEngineActive() {
		return _browserEngineActive;
	}

	/**
	 * Sets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} should be active.
	 *
	 * @param active <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#BROWSER_ENGINE} should be active
	 */
	public void setBrowserEngineActive(boolean active) {
		_browserEngineActive = active;
	}

	/**
	 * Sets the {@link String} representing the type of BrowserEngine to load.
	 *
	 * @param type the BrowserEngine implementation class
	 */
	public void setBrowserEngineType(String type) {
		_browserEngineType = type;
	}
	/**
	 * Gets the {@link String} representing the type of BrowserEngine to load.
	 *
	 * @return type the BrowserEngine implementation class
	 */
	public String getBrowserEngineType() {
		return _browserEngineType;
	}

	/**
	 * Gets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} shoul be active.
	 *
	 * @return <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} is active
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public boolean isOfficeEngineActive() {
		return _officeEngineActive;
	}

	/**
	 * Gets, if options of the {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} are adjustable.
	 *
	 * @return <code>true</code> if options are adjustable
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public boolean isOfficeEngineControlAdjustable() {
		return _officeEngineControlAdjustable;
	}

	/**
	 * Gets, which {@link de.galbevo.firstspirit.access.project.OfficeEngineType} should be loaded in {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE}.
	 *
	 * @return the {@link de.galbevo.firstspirit.access.project.OfficeEngineType} to load
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public OfficeEngineType getOfficeEngineType() {
		return _officeEngineType;
	}

	/**
	 * Sets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} should be active.
	 *
	 * @param activate <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} should be active
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public void setOfficeEngineActive(boolean activate) {
		// While the feature is enabled, the argument is ignored and the engine is kept inactive.
		if (TsFeatures.TS_212591.isEnabled()) {
			_officeEngineActive = false;
		} else {
			_officeEngineActive = activate;
		}
	}

	/**
	 * Sets, which {@link de.galbevo.firstspirit.access.project.OfficeEngineType} should be loaded in {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE}.
	 *
	 * @param engineType the {@link de.galbevo.firstspirit.access.project.OfficeEngineType} to load
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public void setOfficeEngineType(OfficeEngineType engineType) {
		// While the feature is enabled, the stored type stays unchanged.
		if(!TsFeatures.TS_212591.isEnabled()) {
			_officeEngineType = engineType;
		}
	}
	/**
	 * Sets, if the options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} should be adjustable.
	 *
	 * @param adjustable <code>true</code> if the options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#OFFICE_ENGINE} should be adjustable
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public void setOfficeEngineControlAdjustable(boolean adjustable) {
		// While the feature is enabled, the argument is ignored and the options stay
		// non-adjustable.
		if(TsFeatures.TS_212591.isEnabled()) {
			_officeEngineControlAdjustable = false;
		} else {
			_officeEngineControlAdjustable = adjustable;
		}
	}

	/**
	 * Gets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be active.
	 *
	 * @return <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be active
	 */
	public boolean isGraphicsEngineActive() {
		return _graphicsEngineActive;
	}

	/**
	 * Gets, if options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} are adjustable.
	 *
	 * @return <code>true</code> if options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be adjustable
	 */
	public boolean isGraphicsEngineControlAdjustable() {
		return _graphicsEngineControlAdjustable;
	}

	/**
	 * Gets, which {@link de.galbevo.firstspirit.access.project.GraphicsEngineType} should be loaded in {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE}.
	 *
	 * @return the {@link de.galbevo.firstspirit.access.project.GraphicsEngineType} to load
	 */
	public GraphicsEngineType getGraphicsEngineType() {
		// While the feature is enabled, IMAGEEDITOR is returned whatever is stored.
		if (TsFeatures.TS_212591.isEnabled()){
			return GraphicsEngineType.IMAGEEDITOR;
		}
		else {
			return _graphicsEngineType;
		}
	}

	/**
	 * Sets, if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be active.
	 *
	 * @param activate <code>true</code> if {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be active
	 */
	public void setGraphicsEngineActive(boolean activate) {
		_graphicsEngineActive = activate;
	}

	/**
	 * Sets, which {@link de.galbevo.firstspirit.access.project.GraphicsEngineType} should be loaded in {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE}.
	 *
	 * @param engineType the {@link de.galbevo.firstspirit.access.project.GraphicsEngineType} to load
	 */
	public void setGraphicsEngineType(GraphicsEngineType engineType) {
		// While the feature is enabled, any argument is replaced by IMAGEEDITOR.
		if (TsFeatures.TS_212591.isEnabled()){
			_graphicsEngineType = GraphicsEngineType.IMAGEEDITOR;
		}
		else
		{
			_graphicsEngineType = engineType;
		}
	}

	/**
	 * Sets, if the options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be adjustable.
	 *
	 * @param adjustable <code>true</code> if the options of {@link de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewEngineType#GRAPHICS_ENGINE} should be adjustable
	 */
	public void setGraphicsEngineControlAdjustable(boolean adjustable) {
		_graphicsEngineControlAdjustable = adjustable;
	}

	/**
	 * Sets the credentials for Media API Related INLinePreviews
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public void setGDataApiCredentials(Pair<String, String> credentials) {
		_gDataApiCredentials = credentials;
	}

	/**
	 * Gets the credentials for Media API Related INLinePreviews
	 *
	 * @deprecated No longer supported.
	 */
	@Deprecated
	public Pair<String, String> getGDataApiCredentials() {
		// While the feature is enabled, each call returns a new empty pair and the stored
		// credentials are not exposed.
		if (TsFeatures.TS_212591.isEnabled()) {
			return new Pair<>();
		}
		else
		{
			return _gDataApiCredentials;
		}
	}

}
