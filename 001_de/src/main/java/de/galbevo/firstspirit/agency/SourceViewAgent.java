package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;

import java.awt.Color;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.text.JTextComponent;

/**
 * Lets one plugin take part in the template source editors: line numbers, tooltips, clicks and
 * context actions. Rows and columns are 0-based.
 */
public interface SourceViewAgent {

    /**
     * The key under which this agent is requested.
     */
    SpecialistType<SourceViewAgent> TYPE = new SpecialistType<SourceViewAgent>(null) {};

    /**
     * Only one plugin takes part at a time; setting another replaces the one set.
     */
    void setSourceViewPlugin(SourceViewPlugin sourceViewPlugin);

    /**
     * Removes the plugin if it is the one set.
     */
    void resetSourceViewPlugin(SourceViewPlugin sourceViewPlugin);

    /**
     * This returns the plugin currently set.
     */
    SourceViewPlugin getSourceViewPlugin();

    /**
     * Marks the given editor as the active source view.
     */
    void setActiveSource(ChannelSourceProvider channelSourceProvider, TemplateSet templateSet, JTextComponent editor);

    /**
     * Ends the active source view if it is the given editor.
     */
    void resetActiveSourceView(JTextComponent editor);

    /**
     * These three getters describe the view passed to setActiveSource, until resetActiveSourceView
     * is called with the same editor.
     */
    ChannelSourceProvider getActiveTemplate();

    TemplateSet getActiveTemplateSet();

    JTextComponent getActiveEditor();

    /**
     * The plugin taking part in the source views.
     */
    interface SourceViewPlugin {

        /**
         * @return {@code true} while the plugin changes the text itself, so that the change is not reported back
         */
        boolean isAdjusting();

        /**
         * The plugin sets this to true before changing the text itself and back to false
         * afterwards; otherwise its own edits come back through textChanged.
         */
        void setAdjusting(boolean adjusting);

        /**
         * Lines were added (positive amount) or removed (negative amount) at the start line.
         *
         * @return {@code true} if the line numbers must be repainted
         */
        boolean textChanged(int startLine, int changedLinesAmount);

        /**
         * @return {@code true} if the click was consumed
         */
        boolean lineNumberClicked(int line);

        /**
         * @return {@code true} if the plugin painted the line number itself
         */
        boolean paintLineNumber(int line, LineNumberPainter painter);

        /**
         * The row and column are 0-based, like all positions in this interface.
         */
        void textClicked(int row, int column);

        /**
         * @return the tooltip for the position, or {@code null}
         */
        String getToolTip(int row, int column);

        /**
         * @return the actions offered in the context menu at the position, never {@code null}
         */
        List<Action> getContextActions(int row, int column);

        /**
         * The source view is hidden.
         */
        void onHide(ChannelSourceProvider channelSourceProvider, TemplateSet templateSet, JTextComponent editor);
    }

    /**
     * Paints in the line number column of one line.
     */
    interface LineNumberPainter {

        /**
         * This sets the colour used for this line's number column.
         */
        void setColor(Color color);

        void paintLineNumber();

        void paintBackground();

        void paintIcon(Icon icon);
    }
}
