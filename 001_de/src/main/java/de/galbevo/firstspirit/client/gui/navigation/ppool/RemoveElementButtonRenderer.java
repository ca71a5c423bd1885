package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportEvents;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * The RemoveElementButtonRenderer class extends the ElementRenderer class and
 * implements the TableCellRenderer interface and manages the column that shows a
 * remove button for every element.
 */
public class RemoveElementButtonRenderer
	extends ElementRenderer {
	/**
	 * Created lazily on first use and then shared by every row, so each render call must reset the
	 * icon for the row it is drawing.
	 */
	private JButton _removeBtn;
	/**
	 * Returned for rows whose element is not resolved, so those cells show nothing instead of a
	 * button.
	 */
	private JPanel _empty;
	private final SpecialistsBroker _broker;
	/**
	 * When null, pressing the button asks for confirmation and sends a remove-from-feature event
	 * instead of calling back.
	 */
	private final BinaryProcedure<Object, Point> _removeCallBack;

	/**
	 * Constructor
	 */
	public RemoveElementButtonRenderer(SpecialistsBroker broker) {
		this(broker, null);
	}

	public RemoveElementButtonRenderer(SpecialistsBroker broker, UnaryFunction<IDProvider, Object> elementProvider) {
		this(broker, elementProvider, null);
	}

	/**
	 * Constructor
	 */
	public RemoveElementButtonRenderer(SpecialistsBroker broker, UnaryFunction<IDProvider, Object> elementProvider, BinaryProcedure<Object, Point> removeCallBack) {
		super(elementProvider);
		_broker = broker;
		_removeCallBack = removeCallBack;
		_empty = new JPanel();
	}

	/**
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		final IDProvider element = this.getElement(value, false);

		// After the user removed an reference from a page, the
		// table gets the new values. If he change the site and comes back to
		// this page the renderer is called before the new values are fetched.
		// The following check handles that case.
		if (element == null) {
			return _empty;
		}

		// Whichever of the renderer or editor path runs first creates the button, always with the
		// action listener.
		if (_removeBtn == null) {
			// JButton einbauen
			this.initEditBtn();
		}

		// Only the row under the mouse gets the hover icon; the other rows revert to the plain
		// icon because the button instance is reused.
		if (getHoverRow() == row) {
			_removeBtn.setIcon(IconLibrary.remove_tiny_hover);
		} else {
			_removeBtn.setIcon(IconLibrary.remove_tiny);
		}

		return _removeBtn;
	}

	/**
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		final IDProvider element = this.getElement(value, true);

		// After the user removed an reference from a page, the
		// table gets the new values. If he change the site and comes back to
		// this page the renderer is called before the new values are fetched.
		// The following check handles that case.
		if (element == null) {
			// Returning null gives the table no editor component for a row whose element has
			// vanished.
			return null;
		}

		if (_removeBtn == null) {
			// JButton einbauen
			this.initEditBtn();
		}

		return _removeBtn;
	}

	/**
	 * Builds the shared remove button with its click handler.
	 */
	private void initEditBtn() {

		// create the button
		_removeBtn = new JButton(IconLibrary.remove_tiny);

		_removeBtn.setContentAreaFilled(false);
		_removeBtn.setFocusPainted(false);
		_removeBtn.setToolTipText(
			_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Remove"));
		_removeBtn.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the element of the cell being edited at click time, not the one
				// captured when the button was built.
				final IDProvider element = RemoveElementButtonRenderer.this.getElement();
				if (element != null) {
					if (_removeCallBack != null) {
						Object value = RemoveElementButtonRenderer.this.getValue();
						// The screen position lets the callback place its own popup beside the
						// button.
						_removeCallBack.invoke(value, _removeBtn.getLocationOnScreen());
					} else {
						LocalizationAgent locAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
						UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
						int res = CMSDialog.showYesNoDialog(uiAgent.getApplicationWindow(),
															locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveTitle"),
															locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveMsg",
																				uiAgent.getDisplayName(element),
																				String.valueOf(element.getId())));
						// -2 is the dialog's "yes" answer
						if (res == CMSDialog.YES) {
							LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.removeFromFeature(element));
						}
					}
				}
				// Editing is always stopped, even when nothing was removed, so the table
				// returns to plain rendering.
				RemoveElementButtonRenderer.this.stopCellEditing();
			}
		});
	}

	/**
	 * return null
	 *
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	@Override
	public Object getCellEditorValue() {
		// The button performs the removal as a side effect, so there is no edited value to write
		// back.
		return null;
	}


}
