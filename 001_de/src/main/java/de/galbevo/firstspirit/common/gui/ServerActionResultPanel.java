package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Shows the result of a server action as a table under a title; a double click on a row
 * selects the row's element in the tree.
 *
 * @param <M> the table model
 */
public class ServerActionResultPanel<M extends ServerActionResultTableModel> extends JPanel
{
  private static final long serialVersionUID = 0L;

  private final GuiHost _host;
  private final M _model;

  /**
   * Creates a panel whose rows lead to the tree of the running client.
   *
   * @param broker the broker of the calling context
   * @param title  the title above the table
   * @param model  the table model
   */
  public ServerActionResultPanel(final SpecialistsBroker broker, final String title, final M model)
  {
    // Always navigable; the host is looked up for the running client. The broker argument is not
    // used here.
    this(LookUp.get(GuiHost.class), title, model, true);
  }

  /**
   * @param host      the host used to select an element in the tree, may be {@code null}
   * @param title     the title above the table
   * @param model     the table model
   * @param navigable whether a double click on a row selects the row's element in the tree
   */
  public ServerActionResultPanel(final GuiHost host, final String title, final M model, final boolean navigable)
  {
    super(new BorderLayout(0, 4));
    _host = host;
    _model = model;
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

    final JTable table = new JTable(model);
    table.setAutoCreateRowSorter(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The listener is only added when a host exists, so _host is never null inside it.
    if (navigable && host != null)
    {
      table.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(final MouseEvent e)
        {
          // rowAtPoint returns -1 below the last row, which the row >= 0 check filters out.
          final int row = table.rowAtPoint(e.getPoint());
          if (e.getClickCount() == 2 && row >= 0)
          {
            // The sorter from setAutoCreateRowSorter reorders the view, so view row 0 may be model
            // row 5. The index must be converted before asking the model for the id.
            _host.gotoTreeNode(_model.getId(table.convertRowIndexToModel(row)));
          }
        }
      });
    }

    add(new JLabel(title), BorderLayout.NORTH);
    add(new JScrollPane(table), BorderLayout.CENTER);
  }
}
