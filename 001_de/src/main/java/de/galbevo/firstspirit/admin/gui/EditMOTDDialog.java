/*
 * Edits the server's message of the day, with one tab per language returned by the admin service.
 * The constructor loads each language's current message into its own text area and adds the text
 * areas in the same order as _languages, so index i in both lists refers to the same language. OK
 * writes every tab's text back to the server configuration and hides the dialog. Cancel and
 * closing the window hide it without writing. getResult only sizes, centres and shows the dialog
 * and returns nothing.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class EditMOTDDialog extends SelfDisposingDialog
		implements ActionListener {

	private final static int HEIGHT = 350;
	private final static int WIDTH = 300;
	
	private final Connection _connection;

	/**
	 * Fetched once; its order fixes both the tab order and the indexes that actionPerformed pairs
	 * with _textAreas.
	 */
	private final java.util.List<Language> _languages;

	private JButton _btnOk;
	private JButton _btnCancel;

	private java.util.List<FsTextArea> _textAreas;

	public EditMOTDDialog(Window owner, Connection connection) {
		super(owner);
		_connection = connection;
		_languages = connection.getService(AdminService.class).getLanguages();
		setResizable(true);
		setModal(true);

		final ExtendedResourceBundle rb = LookUp
				.get(ExtendedResourceBundle.class);
		setTitle(rb.getString("de.galbevo.firstspirit.admin_editMOTDDialog"));

		// Closing from the window frame disposes and hides the dialog without saving anything.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Window win = (Window) e.getSource();
				win.dispose();
				setVisible(false);
			}
		});

		setContentPane(new BgrdPanel());
		getContentPane().setLayout(new BorderLayout());

		JTabbedPane jtabp = new JTabbedPane();
		jtabp.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		_btnOk = new FsButton(rb.getString("global_OK"));
		buttons.add(_btnOk);
		_btnOk.setOpaque(false);
		_btnOk.addActionListener(this);
		_btnCancel = new FsButton(rb.getString("global_Cancel"));
		buttons.add(_btnCancel);
		_btnCancel.setOpaque(false);
		_btnCancel.addActionListener(this);

		_textAreas = new ArrayList<FsTextArea>();

		for (Language lang : _languages) {
			FsTextArea jta = new FsTextArea();
			JScrollPane jsp = new JScrollPane(jta);
			_textAreas.add(jta);
			jsp.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
			jtabp.add(lang.getAbbreviation(), jsp);

			// A failed read affects only this language's tab; the remaining languages still load.
			try {
				String motd = _connection.getServerConfiguration().getMotD(
						lang.getAbbreviation(), false);
				// A null message leaves the tab blank rather than showing text.
				if (motd != null) {
					jta.setText(motd);
				}
			} catch (Exception e) {
				// leave the text area empty if the message cannot be read
			}
		}
		getContentPane().add(jtabp, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public void getResult() {
		// Uses a fixed 300 by 350 size instead of pack; the user can still resize because the
		// dialog is resizable.
		setSize(WIDTH, HEIGHT);
		GuiUtil.centerWindow(this, null);
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == _btnOk) {
			// Every language is written, including unchanged ones; an empty area writes an empty
			// string.
			for (int i = 0; i < _textAreas.size(); i++) {
				FsTextArea jta = _textAreas.get(i);
				Language lang = _languages.get(i);
				_connection.getServerConfiguration().setMotD(lang.getAbbreviation(), jta.getText());
			}
			setVisible(false);
		} else if (e.getSource() == _btnCancel) {
			setVisible(false);
		}
	}

}
