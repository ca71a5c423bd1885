package jalnevia.view;

import java.awt.Shape;

/**
 * Document painter. Draws document using view boxes
 */
public interface Painter {
    /**
     * Sets top level for layer painters connection
     */
    public void setParent(LayeredPainter parent);
    /**
     * Resets optimization state. For example, painter shows
     * caret. So it can "know" when caret is visible and
     * just switched with another one when caret position changed.
     */
    public void reset();
    /**
     * tracks view entering
     */
    public boolean enter(View v,Shape b,boolean draw);
    /**
     * tracks view leaving
     */
    public boolean leave(View v,Shape b,boolean draw);
    /**
     * Tracks entering the line
     */
    public boolean enterLine(Line v,Shape b,boolean draw);
    /**
     * Tracks leaving the line
     */
    public boolean leaveLine(Line v,Shape b,boolean draw);

    /**
     * Notifies painter that painters tree is valid and perform any necessary
     * reset actions if necessary
     */
    public void validate(ViewKit h);
}
