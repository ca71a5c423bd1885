package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.FormDataCellRendererWrapper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

/**
 * Highlights every row of a table which contains a matching string of a reg exp
 *
 */
public class MatchesHighlighter extends ColorHighlighter
{
    private String _regExp;
    private List<Integer> _indices;

    /**
     * Initializes the highlighter with default colours retrieved from the underlying JTable and the underlying reg exp
     *
     * @param jTable
     * @param regExp
     */
    public MatchesHighlighter(final JTable jTable, final String regExp)
    {
        super(jTable.getBackground(), jTable.getForeground(), jTable.getSelectionBackground(), jTable.getSelectionForeground());
        _regExp = regExp;
        _indices = new ArrayList<Integer>();
    }

    @Override
    protected void applyForeground(final Component renderer, final ComponentAdapter adapter)
    {
        // Only wrapped renderers are handled; all others keep their foreground as is.
        if (renderer instanceof FormDataCellRendererWrapper.RendererWrapperPanel)
        {
            final JComponent delegateRenderer = ((FormDataCellRendererWrapper.RendererWrapperPanel) renderer).getDelegateRenderer();
            // Highlights the row background only when the text itself has no match but the row is
            // listed in the indices.
            if (delegateRenderer instanceof JTextComponent &&
                !GuiUtil.highlightMatches((JTextComponent) delegateRenderer, _regExp) &&
                _indices.contains(adapter.row))
            {
                // This sets the background of the currently rendered cell only.
                renderer.setBackground(GuiUtil.HIGHLIGHT_COLOR);
            }
        }
    }

    /**
     * Updates the underlying reg exp to highlight contents from
     *
     * @param regExp
     */
    public void setRegExp(final String regExp)
    {
        this._regExp = regExp;
    }

    /**
     * Updates the list of the indices of rows which should get highlighted
     *
     * @param indices
     */
    public void setIndices(final List<Integer> indices) {
        // The list is held as given, so later changes by the caller affect highlighting.
        this._indices = indices;
    }
}
