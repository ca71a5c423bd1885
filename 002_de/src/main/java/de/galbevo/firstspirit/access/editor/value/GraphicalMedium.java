/*
 * Adds layout values to a binary medium: height, width, border width and horizontal and vertical
 * spacing, each read and written as a boxed Integer.
 */
package de.galbevo.firstspirit.access.editor.value;

/**
 * Represents a media embedded into a text element.
 *
 */
public interface GraphicalMedium extends BinaryMedium {

    Integer getHeight();
    
    void setHeight(Integer height);

    Integer getWidth();

    void setWidth(Integer width);

    Integer getBorderWidth();

    void setBorderWidth(Integer i);

    Integer getHorizontalSpace();

    void setHorizontalSpace(Integer hspace);

    Integer getVerticalSpace();

    void setVerticalSpace(Integer vspace);
    
}
