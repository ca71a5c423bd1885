package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Finds store elements by their id ({@link #ID}) or by their reference name ({@link #REFERENCE_NAME}) in all
 * stores of the project; a found element is shown by a double click.
 */
public class AttributeSearchDialog extends SelfDisposingDialog {

  public static final int ID = 0;
  public static final int REFERENCE_NAME = 1;

  /**
   * This order is the order of the hits. A store the user service returns null for is skipped.
   */
  private static final Store.Type[] STORE_TYPES = {Store.Type.PAGESTORE, Store.Type.CONTENTSTORE, Store.Type.MEDIASTORE,
      Store.Type.SITESTORE, Store.Type.TEMPLATESTORE, Store.Type.GLOBALSTORE};

  private final GuiHost _host;
  private final int _mode;
  private final JTextField _input;
  private final DefaultListModel<IDProvider> _results = new DefaultListModel<>();
  private final JList<IDProvider> _resultList = new JList<>(_results);

  /**
   * @param mode {@link #ID} or {@link #REFERENCE_NAME}
   */
  public AttributeSearchDialog(final GuiHost host, final int mode) {
    super(host.getMasterFrame());
    _host = host;
    _mode = mode;

    _input = new JTextField(30);
    _input.addActionListener(e -> search());
    final JButton searchButton = new FsButton(CMSResourceBundle.getString("global_OK"));
    searchButton.addActionListener(e -> search());
    final JButton closeButton = new FsButton(CMSResourceBundle.getString("global_Close"));
    closeButton.addActionListener(e -> setVisible(false));

    _resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _resultList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A single click only selects. Only a double click opens the element in the client.
        if (e.getClickCount() == 2) {
          showSelected();
        }
      }
    });

    final JPanel inputPanel = new JPanel(new BorderLayout(5, 0));
    inputPanel.setOpaque(false);
    inputPanel.add(_input, BorderLayout.CENTER);
    inputPanel.add(searchButton, BorderLayout.EAST);

    final JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.add(closeButton);

    final JScrollPane scrollPane = new JScrollPane(_resultList);
    scrollPane.setPreferredSize(new Dimension(400, 200));

    final BgrdPanel panel = new BgrdPanel(new BorderLayout(0, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(inputPanel, BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(panel, BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(getOwner());
  }

  private void search() {
    // The list is cleared first, so a blank or non-numeric input leaves it empty instead of
    // showing the previous hits.
    _results.clear();
    final String text = _input.getText().trim();
    if (text.length() == 0) {
      return;
    }
    for (final Store.Type type : STORE_TYPES) {
      final Store store = _host.getUserService().getStore(type, false);
      if (store == null) {
        continue;
      }
      if (_mode == ID) {
        final long id;
        try {
          // In ID mode, a text that is not a whole number ends the whole search with an empty
          // list, whichever store is reached.
          id = Long.parseLong(text);
        } catch (NumberFormatException e) {
          return;
        }
        add(store.getStoreElement(id));
      } else {
        // A reference name is tried under every uid type of the store type, so one name can give
        // several hits.
        for (final IDProvider.UidType uidType : IDProvider.UidType.forStoreType(type)) {
          add(store.getStoreElement(text, uidType));
        }
      }
    }
    if (_results.size() > 0) {
      _resultList.setSelectedIndex(0);
    }
  }

  private void add(final IDProvider element) {
    // Null means not found and is skipped. An element found more than once, under several uid
    // types, is listed only once.
    if (element != null && !_results.contains(element)) {
      _results.addElement(element);
    }
  }

  private void showSelected() {
    final IDProvider element = _resultList.getSelectedValue();
    if (element != null) {
      ClientUtil.show(element).execute();
    }
  }
}
