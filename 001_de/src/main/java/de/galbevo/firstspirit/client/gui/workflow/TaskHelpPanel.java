/*
 * Builds the read-only help view for a workflow action: the activity name, the workflow name and
 * the activity description on the left, and on the right each transition with its name, its next
 * state and its description, followed by a Cancel entry. If either the activity or the transitions
 * list is null, it yields an empty BorderLayout panel.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;



public class TaskHelpPanel
{
	private final JPanel _help;

	public TaskHelpPanel(final GuiHost host, final Workflow workflow, final Activity activity, final List<Transition> transitions)
	{
		if (activity == null || transitions == null)
		{
			_help = new JPanel(new BorderLayout());
		}
		else
		{
			final double p = TableLayout.PREFERRED;
			final double f = TableLayout.FILL;

			final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();

			// The row layout is: row 0 for headings, row 1 as a gap, then a block of four rows for
			// each transition (name, next state, description, gap), then the Cancel block, with
			// the last row set to fill. For example, two transitions give 14 rows: rows 2–9 for
			// the transitions, 10–11 for Cancel, and row 13 filling. With no transitions there are
			// 6 rows, and Cancel sits in rows 2–3.
			final double[] rows = new double[transitions.size() * 4 + 6];
			rows[0] = p;
			rows[1] = 5;
			for (int i = 2; i < rows.length; i += 4)
			{
				rows[i] = p;
				rows[i + 1] = p;
				rows[i + 2] = p;
				rows[i + 3] = 5;
			}
			rows[rows.length - 1] = f;

			// Column 0 fills with the activity text, column 1 holds the arrows at their preferred
			// width, and column 2 fills with the transition text.
			final TableLayout tl = new TableLayout(new double[]{f, p, f}, rows);
			tl.setHGap(5);
			tl.setVGap(1);

			_help = new JPanel(tl);

			JLabel lbl = new JLabel(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.Help_ActionLbl") + ": " + TaskUtil.getName(host, activity));
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			_help.add(lbl, cb.at(0, 0));

			lbl = new JLabel(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.Help_WorkflowLbl") + ": " + AccessImplUtil.getDisplayName(host, workflow));
			_help.add(lbl, cb.at(0, 2));

			FsTextArea jta = new FsTextArea(TaskUtil.getDescription(host, activity));
			jta.setEditable(false);
			jta.setLineWrap(true);
			jta.setWrapStyleWord(true);
			jta.setForeground(Color.gray);
			jta.setBackground(Color.white);
			_help.add(jta, cb.at(0, 3, 0, rows.length - 2));

			lbl = new JLabel(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.Help_PossibleActionsLbl"));
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			_help.add(lbl, cb.at(1, 0, 2, 0));

			int hRow = 2;
			for (Transition t : transitions)
			{
				lbl = new JLabel("\u2192");
				lbl.setForeground(Color.gray);
				_help.add(lbl, cb.at(1, hRow));

				String name = TaskUtil.getName(host, t);
				// Uses the same ► fallback as the dialog's buttons, so each help entry matches its
				// button's label.
				if (name.length() == 0)
				{
					name = "\u25BA" + TaskUtil.getName(host, t.getTarget(), "");
				}
				lbl = new JLabel("\"" + name + "\"");
				_help.add(lbl, cb.at(2, hRow));

				lbl = new JLabel(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.Help_NextState") + ": " + TaskUtil.getName(host, t.getTarget(), ""));
				lbl.setForeground(Color.gray);
				_help.add(lbl, cb.at(2, hRow + 1));

				jta = new FsTextArea(TaskUtil.getDescription(host, t));
				jta.setEditable(false);
				jta.setLineWrap(true);
				jta.setWrapStyleWord(true);
				jta.setForeground(Color.gray);
				jta.setBackground(Color.white);
				_help.add(jta, cb.at(2, hRow + 2));

				// Steps by four to reach the next transition's block of rows, which ends at the
				// row of the Cancel block.
				hRow += 4;
			}

			lbl = new JLabel("\u2192");
			lbl.setForeground(Color.gray);
			_help.add(lbl, cb.at(1, hRow));
			lbl = new JLabel("\"" + host.getResourceBundle().getString("global_Cancel") + "\"");
			_help.add(lbl, cb.at(2, hRow));

			jta = new FsTextArea(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.CancelDescription"));
			jta.setEditable(false);
			jta.setLineWrap(true);
			jta.setWrapStyleWord(true);
			jta.setForeground(Color.gray);
			jta.setBackground(Color.white);
			_help.add(jta, cb.at(2, hRow + 1));
		}
	}

	public JComponent getComponent()
	{
		return _help;
	}
}
