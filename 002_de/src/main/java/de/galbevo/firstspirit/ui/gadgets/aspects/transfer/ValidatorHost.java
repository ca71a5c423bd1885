package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import java.awt.Point;

/**
 * Wird einem Gadget via {@link TransferValidating} übergeben, um diesem zu definieren, welche {@link CommodityContainer} im Gadget überhaupt akzeptiert werden.<br>
 * Es muss dafür ein {@link ValidatorHost.Validator} registriert werden, welche das Gadget dann vorab validiert, z.B. in {@link DropTargetListener#dragEnter(DropTargetDragEvent)}
 * oder in {@link DropTargetListener#dragOver(DropTargetDragEvent)}.
 */
public interface ValidatorHost
{
	/**
	 * Checked before a drop, for example while dragging over the gadget, to decide whether the
	 * container is accepted.
	 */
	public interface Validator
	{
		/**
		 * Return false to reject the container; the location is where the drop would happen.
		 */
		boolean accept(CommodityContainer container, Point lastDroppingLocation);
	}

	/**
	 * Lässt eine Komponente einen {@link ValidatorHost.Validator} registrieren und definiert somit, welche {@link CommodityContainer} das Gadget akzeptiert.
	 */
	void register(Validator validator);
}
