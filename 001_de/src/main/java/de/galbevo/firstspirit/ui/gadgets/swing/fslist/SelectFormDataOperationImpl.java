/*
 * Lets the user pick form data entries from a provider's search results in a modal dialog and
 * returns the picked entries. Callers set a provider and a title, then call request. The first
 * request builds the dialog; every request hands the dialog the ids of the entries already held in
 * the shared values and blocks while the dialog is shown. Each time the dialog opens it clears the
 * previous result and searches with the current text, leaving out ids already held. The shared
 * overview component both displays the hits and supplies the selection that OK records.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ExternalListDataFactory;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectFormDataOperation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class SelectFormDataOperationImpl implements SelectFormDataOperation {

	private final JComponent _owner;
	private final FsListOverviewComponent _overviewComponent;
    /**
     * Entries already held by the list. They are read on every request, so ids added since the
     * last call are also excluded from the next search.
     */
    private final Iterable<IdProvidingFormData> _values;
    private final LocalizationAgent _localizationAgent;

	private String _title;
	private FormDataProvider _provider;
	/**
	 * Created on the first request and reused afterwards, so the title and the modal flag are
	 * applied only when it is first created.
	 */
	private SelectDialog _selectDialog;

	public SelectFormDataOperationImpl(final JComponent owner, final FsListOverviewComponent overviewComponent, final SpecialistsBroker broker, final Iterable<IdProvidingFormData> values) {
		_owner = owner;
		_overviewComponent = overviewComponent;
        _values = values;
        _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    }

	@Override
	public void setProvider(final FormDataProvider provider) {
		_provider = provider;
	}

	@Override
	public void setTitle(final String title) {
		_title = title;
	}

	@Override
	public List<IdProvidingFormData> request() {
		// Both provider and title must be set before request; a missing one fails here, before any
		// window is created.
		if (_provider == null) {
			throw new NullPointerException("provider missing");
		}
		if (_title == null) {
			throw new NullPointerException("title missing");
		}
		if (_selectDialog == null) {
			final Window window = GuiUtil.getWindow(_owner);
			// The dialog is parented to the owner's window; any window that is not a Dialog is
			// cast to Frame.
			if (window instanceof Dialog) {
				_selectDialog = new SelectDialog((Dialog) window);
			} else {
				_selectDialog = new SelectDialog((Frame) window);
			}
			GuiUtil.centerWindowOnScreen(_selectDialog);
			_selectDialog.setTitle(_title);
			_selectDialog.setModal(true);
		}
        // Rebuilt on each call from the current values. For example, values with ids 4 and 9 give
        // {4, 9}, so those two ids are filtered out of every search the dialog runs this time.
        Set<Long> selectedIds = new HashSet<Long>();
        for (IdProvidingFormData formData : _values) {
            selectedIds.add(formData.getId());
        }
        _selectDialog.setActualSelection(selectedIds);

		// The dialog is modal, so this call returns only after OK or Cancel hides it, and
		// getSelection is read afterwards.
		_selectDialog.setVisible(true);
		return _selectDialog.getSelection();
	}

	private class SelectDialog extends JDialog {

		private FsTextField _jtfSearch;
		/**
		 * Null until OK is pressed. It is reset to null each time the dialog is shown, so a
		 * cancelled run yields an empty list.
		 */
		private List<IdProvidingFormData> _selection;
        private Set<Long> _selectedIds;

        SelectDialog(final Frame owner) {
			super(owner);
			init();
		}

		SelectDialog(final Dialog owner) {
			super(owner);
			init();
		}

		private void init() {
			final JPanel contentPane = new JPanel(new BorderLayout());
			final EmptyBorder border = new EmptyBorder(5, 5, 5, 5);
			final JPanel pnlTop = new JPanel();
			final BoxLayout layout = new BoxLayout(pnlTop, BoxLayout.LINE_AXIS);
			pnlTop.setLayout(layout);
			pnlTop.setBorder(border);
			pnlTop.add(new JLabel("Suchtext"));
			pnlTop.add(_jtfSearch = new FsTextField(), BorderLayout.PAGE_START);
			contentPane.add(pnlTop, BorderLayout.PAGE_START);
			// Enter in the search field reruns the search with the field's current text.
			_jtfSearch.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "search");
			_jtfSearch.getActionMap().put("search", new AbstractAction("search") { //$NON-NLS-1$
				/**
				 * Declare serial version id to avoid warning.
				 */
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					search();
				}
			});

			contentPane.add(new JScrollPane(_overviewComponent.getComponent()), BorderLayout.CENTER);

			final JPanel pnlBottom = new JPanel();
			final BoxLayout layout1 = new BoxLayout(pnlBottom, BoxLayout.LINE_AXIS);
			pnlBottom.setLayout(layout1);
			pnlBottom.setBorder(border);
			final JButton btnOk = new JButton(new AbstractAction(_localizationAgent.getMessage("global_OK")) {
				/**
				 * Declare serial version id to avoid warning.
				 */
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Copies the overview's selection before hiding, which lets the blocked
					// request call continue and return it.
					_selection = _overviewComponent.getSelection();
					setVisible(false);
				}
			});
			final JButton btnCancel = new JButton(new AbstractAction(_localizationAgent.getMessage("global_Cancel")) {
				/**
				 * Declare serial version id to avoid warning.
				 */
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Hides without setting the selection, so getSelection returns an empty list.
					SelectDialog.this.setVisible(false);
				}
			});
			pnlBottom.add(Box.createVerticalStrut(1));
			pnlBottom.add(btnCancel);
			pnlBottom.add(Box.createVerticalGlue());
			pnlBottom.add(btnOk);
			contentPane.add(pnlBottom, BorderLayout.PAGE_END);
			setContentPane(contentPane);
			pack();
		}

		@Override
		public void setVisible(final boolean value) {
			// Each opening starts with no selection and refreshes the result list, so hits from an
			// earlier run are not shown.
			if (value) {
				_selection = null;
				search();
			}
			super.setVisible(value);
		}

		private void search() {
			// The provider's list is changed in place, so find must return a modifiable list.
			// Example: find returns [3, 4, 7] while 4 is already held, and the loop leaves [3, 7].
			final List<Long> ids = _provider.find(_jtfSearch.getText());
            Iterator<Long> it = ids.iterator();
            while (it.hasNext()) {
                Long id = it.next();
                if (_selectedIds.contains(id)) {
                    it.remove();
                }
            }

			// Form data for the remaining ids are obtained only through fetch. It asks the
			// provider for the given ids and wraps each returned entry as external list form data,
			// in the provider's order.
			_overviewComponent.setValues(new AbstractLazyList<Long, IdProvidingFormData>(ids, null) {
				@Override
				protected IdProvidingFormData[] fetch(final List<Long> identifiers) {
					final List<IdentifiedFormData> formDatas = _provider.get(identifiers);
					final IdProvidingFormData[] idProvidingFormDatas = new IdProvidingFormData[formDatas.size()];
					for (int i = 0; i < formDatas.size(); i++) {
						idProvidingFormDatas[i] = new ExternalListDataFactory.ExternalListFormData(formDatas.get(i));
					}
					return idProvidingFormDatas;
				}

				@Override
				protected Long getId(final IdProvidingFormData formData) {
					return formData.getId();
				}
			});
		}

        public List<IdProvidingFormData> getSelection() {
			// Never returns null: if OK was not pressed, the result is an immutable empty list.
			if (_selection == null) {
				return Collections.emptyList();
			}
			return _selection;
		}

        /**
         * Must be set before the dialog is shown, since search reads it; request always sets it
         * first.
         */
        public void setActualSelection(Set<Long> selectedIds) {
            _selectedIds = selectedIds;
        }
	}
}
