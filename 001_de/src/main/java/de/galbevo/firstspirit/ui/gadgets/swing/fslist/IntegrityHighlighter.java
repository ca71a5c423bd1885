/*
 * Colours table rows by the severity of the problem recorded for their row index. A row with no
 * problem, or with a state other than INFO, WARN or ERROR, keeps the colours of the parent
 * ColorHighlighter, which are taken from the table itself. The problem map is swapped in as a
 * whole through setProblems.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;

import java.awt.Component;
import java.util.Collections;
import java.util.Map;

import javax.swing.JTable;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

/**
 * A highlighter which marks lines in a table, depending to the {@link StatefulProblem}
 * (e.g. the integrityCheckResult from the {@link GomFsList}).
 */
public class IntegrityHighlighter extends ColorHighlighter
{
    /**
     * Starts empty so rendering works before setProblems is called; keys are row indices as read
     * from ComponentAdapter.row.
     */
    private Map<Integer, StatefulProblem> _problems = Collections.emptyMap();

    /**
     * Initializes the highlighter with default colours retrieved from the underlying JTable
     *
     * @param jTable
     */
    public IntegrityHighlighter(final JTable jTable)
    {
        super(jTable.getBackground(), jTable.getForeground(), jTable.getSelectionBackground(), jTable.getSelectionForeground());
    }

    @Override
    protected void applyBackground(final Component renderer, final ComponentAdapter adapter)
    {
        final int row = adapter.row;
        // A lookup miss (null) means the row has no recorded problem, so the table's own
        // background is used.
        final StatefulProblem problem = _problems.get(row);

        if (problem == null) {
            super.applyBackground(renderer, adapter);
        }
        else
        {
            final ValueState valueState = problem.getState();
            // Each severity reuses a Mark border colour: INFO takes INSERTED, WARN takes CHANGED
            // and ERROR takes DELETED.
            switch (valueState)
            {
                case INFO:
                    renderer.setBackground(Mark.INSERTED.getBorderColor());
                    break;

                case WARN:
                    renderer.setBackground(Mark.CHANGED.getBorderColor());
                    break;

                case ERROR:
                    renderer.setBackground(Mark.DELETED.getBorderColor());
                    break;

                default:
                    super.applyBackground(renderer, adapter);
            }
        }
    }

    /**
     * The map is kept as given, not copied, and must not be null because every rendered cell looks
     * up its row in it; fireStateChanged lets listeners repaint with the new marks.
     */
    public void setProblems(final Map<Integer,StatefulProblem> problems) {
        _problems = problems;
        fireStateChanged();
    }
}
