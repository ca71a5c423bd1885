/*
 * Holds the settings of one preview viewport: icon, width, height, scaling and the id of a
 * template set. It can be serialized, cloned and passed through the XML serializer. It has no
 * logic apart from a shallow clone, and its XML hooks do nothing.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Serializable;

/**
 * Data transfer object representing a preview viewport on disk / sent over communication channels.
 *
 */
public class PreviewViewportDTO implements Serializable, de.galbevo.common.Cloneable<PreviewViewportDTO>, XMLSerializerHook {

	/** Version UID for serialization. */
	private static final long serialVersionUID = 1L;

	private PreviewViewport.ViewportIcon _icon;
	private int _width;
	private int _height;
	private int _scaling;
	/**
	 * PreviewViewportImpl stores 0 here to mean that no template set is assigned.
	 */
	private long _templateSetId;


	//
	// Getters & Setters
	//


	public PreviewViewport.ViewportIcon getIcon() {
		return _icon;
	}


	public void setIcon(final PreviewViewport.ViewportIcon icon) {
		_icon = icon;
	}


	public int getWidth() {
		return _width;
	}


	public void setWidth(final int width) {
		_width = width;
	}


	public int getHeight() {
		return _height;
	}


	public void setHeight(final int height) {
		_height = height;
	}


	public int getScaling() {
		return _scaling;
	}


	public void setScaling(final int scaling) {
		_scaling = scaling;
	}


	public long getTemplateSetId() {
		return _templateSetId;
	}


	public void setTemplateSetId(final long templateSetId) {
		_templateSetId = templateSetId;
	}


	//
	// Standard methods
	//


	@Override
	public PreviewViewportDTO clone() {
		try {
			// Object.clone copies the fields shallowly: the numbers are copied, and the clone
			// shares the same icon reference.
			return (PreviewViewportDTO) super.clone();
		}
		catch (final CloneNotSupportedException e) {
			// The checked exception is wrapped so that clone() needs no throws clause.
			throw new UncheckedException(e);
		}
	}


	/**
	 * There is no derived state to prepare before saving or to rebuild after loading.
	 */
	@Override
	public void beforeSave() { /* nop */ }


	@Override
	public void afterLoad() { /* nop */ }

}
