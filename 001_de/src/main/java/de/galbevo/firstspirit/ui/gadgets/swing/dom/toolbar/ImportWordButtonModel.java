/*
 * Toolbar model that pastes the newest clipboard entry into the editor, optionally offering its
 * data flavors for import. When the import service is unavailable, it shows an error dialog
 * through the broker's operation and localization specialists. Its enabled state follows the
 * caret: editable editor, caret on a node, and that node not a CMS_LINK element.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomDom;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class ImportWordButtonModel extends EditorButtonModel implements CaretListener {

	private final String _tooltip;
	private final SpecialistsBroker _broker;
	private AbstractGomDom _form;

	public ImportWordButtonModel(JalneViaPane jalneViaPane, String tooltip, SpecialistsBroker broker, AbstractGomDom form) {
		super(jalneViaPane);
		_tooltip = tooltip;
		_broker = broker;
		_form = form;
	}

	@Override
	public void setTool(ToolbarButton button) {
		super.setTool(button);
		button.setIcon(IconLibrary.HTML_wordImport_normal);
		button.setTooltip(_tooltip);
	}

	@Override
	public void onActivation(ActionEvent event) {

		try {
			// Index 0 is the clipboard entry that gets pasted.
			final ClipboardTransferable<?> entry = ClipboardAgentImpl.INSTANCE.getEntry(0);
			// With import enabled, the human-presentable names of all the entry's flavors are
			// passed as MIME types; otherwise an empty array is passed, so no import formats are
			// offered.
			if (_form.isImportEnabled()) {
				final DataFlavor[] transferDataFlavors = entry.getTransferDataFlavors();
				final String[] mimeTypes = new String[transferDataFlavors.length];
				for (int i = 0, transferDataFlavorsLength = transferDataFlavors.length; i < transferDataFlavorsLength; i++) {
					final DataFlavor transferDataFlavor = transferDataFlavors[i];
					mimeTypes[i] = transferDataFlavor.getHumanPresentableName();
				}
				if (Logging.isDebugEnabled(ImportWordButtonModel.class)) {
					Logging.logDebug("available data transfer flavors for import: " + Arrays.toString(mimeTypes), ImportWordButtonModel.class);
				}
				getEditorPane().paste(entry, mimeTypes);
			} else {
				getEditorPane().paste(entry, new String[0]);
			}
		} catch (ServiceNotFoundException e) {
			// Converts the missing-service failure into a modal error message with an OK button.
			final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
			final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
			// Without a RequestOperation there is no way to report the error, so the original
			// exception propagates.
			if (operation == null) {
				throw e;
			}
			operation.setKind(RequestOperation.Kind.ERROR);
			operation.addOk();

			LocalizationAgent agent = _broker.requireSpecialist(LocalizationAgent.TYPE);
			operation.perform(agent.getMessage("fs-resource.exception.ServiceNotFound", "OfficeImportService"));
		}

	}

	@Override
	public void caretMoved(Position from, Position to) {
		// An attribute position counts as its owner element, so the CMS_LINK check
		// (case-insensitive) applies to the element holding the attribute, and a null position
		// disables the button.
		if (getEditor().isEditable()) {
			Node n = to != null ? to.getNode() : null;

			if (n instanceof Attr) {
				n = ((Attr) n).getOwnerElement();
			}

			boolean linkPossible = n != null && !"CMS_LINK".equalsIgnoreCase(n.getNodeName());
			setEnabled(linkPossible);
		} else {
			setEnabled(false);
		}
	}

}
