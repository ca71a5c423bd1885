package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Point;
import java.util.List;

/**
 * Hilfsinterface, welches in den Gadgets zur Unterstützung von Transferoperationen (Drag-and-Drop und Cut-copy-and-Paste) verwendet werden kann.
 *
 * Dieses typisierte Interface stellt vier Methoden zur Verfügung:
 * + zum Liefern des relevanten TransferTypes
 * + um zu prüfen ob diese für das Handling verantwortlich ist
 *    (z.B. da sie für den relevanten TransferType sich verantwortlich sieht und TransferAware angeschaltet/unterstützt ist oder die Action cut ist).
 * + sie kann prüfen ob die Daten hier angenommen werden können (z.B. weil sie über den 'Hebel' verfügt, Daten auch an dieser Stelle einzufügen)
 * + zum Verarbeiten des Transfers
 *
 * Beim Aufruf von accept und handle ist der Drop-Punkt bekannt.
 * Das Gadget liefert Zugriff auf Container und Componente für die Verarbeitung der Daten
 *
 */
public interface TransferHandler<C, T, A> {

	/**
	 * Liefert den TransferType.
	 *
	 * @return the transfer type
	 */
	TransferType<A> getTransferType();

	/**
	 * Prüft, ob der Handler für das Handling verantwortlich ist.
	 * Hier kann geprüft werden, ob diese Handler nach dem Transfertyp Verantwortung übernimmt.
	 * Hier kann auch geprüft werden, ob der Transfer nur an dieser Stelle behandelt werden kann (z.B. weil sie TransferAware unterstützt und auf die Action cut geschaltet ist.)
	 *
	 * @param commodities Collection der Transferdaten
	 * @param wasDropped {@code true}, wenn der Transfer über Drag-and-Drop erkannt wurde, {@code false} bei einer Behandlung von Cut-copy-and-Paste
	 * @param action The action
	 * @return {@code true}, wenn der Handler für das Handling des Transfers verantwortlich ist.
	 */
	boolean isResponsible(List<A> commodities, boolean wasDropped, ActionType action);

	/**
	 * Prüft, ob der Transfer aktzeptiert wird.
	 *
	 * @param commodities Collection der Transferdaten
	 * @param location Die Position auf der gedroppt wird, oder <code>null</code> wenn nicht von Drag-and-Drop die Rede ist.
	 * @param snippetGrid the snippet grid
	 * @param container the container
	 * @return {@code true} wenn der Transfer akzeptiert werden kann.
	 */
	boolean accept(
			List<A> commodities,
			Point location,
			SnippetGrid<T> snippetGrid,
			C container);

	/**
	 * Verarbeitet einen Transfer.
	 *
	 * @param commodities the commodities
	 * @param transferData Collection der Transferdaten
	 * @param location Die Position auf der gedroppt wird, oder <code>null</code> wenn nicht von Drag-and-Drop die Rede ist.
	 * @param snippetGrid the snippet grid
	 * @param container the container
	 * @return <code>true</code>, wenn etwas ausgeführt wurde
	 * @throws TransferException wird geworfen wenn ein Fehler während dem Transfer stattfindet.
	 */
	boolean handle(
			CommodityContainer commodities,
			List<A> transferData,
			Point location,
			SnippetGrid<T> snippetGrid,
			C container) throws TransferException;

}
