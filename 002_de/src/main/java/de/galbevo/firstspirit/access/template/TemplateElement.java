package de.galbevo.firstspirit.access.template;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.parser.Printable;

import java.io.PrintWriter;

/**
 * Basic element of any parsed template.
 * This element represents each element of a template tree and is grouped in generic elements
 * for specific scripts/templates.
 */
public interface TemplateElement {
    /** Returns the current line in the source of the script or template. */
    int getSourceLine();

    /** Returns the current column in the source of the script or template. */
    int getSourceColumn();

    /** Returns the current line in the source of the script or template. */
    @HideJavaDoc
    int getCurrentSourceLine();

    /** Returns the current column in the source of the script or template. */
    @HideJavaDoc
    int getCurrentSourceColumn();

    /** Prints the source code for this template element. */
    void printSource(PrintWriter out);

    /** Inserts the given child at the given position. */
    void insertChild(int pos, Printable child);

    /** Removes the child at the given position. */
    void removeChild(int pos);

    /** Returns the number of child elements contained in this element. */
    int getChildCount();

    /** Returns the child at the specified position. */
    TemplateElement getChildAt(int pos);

    /**
     * Returns {@code true} if the element does not have any
     * elements that will render any output, {@code false} otherwise.
     */
    boolean isEmpty();
}
