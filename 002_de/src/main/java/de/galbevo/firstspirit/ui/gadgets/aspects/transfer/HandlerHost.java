package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import java.awt.Component;
import java.awt.Point;
import java.util.Collection;

/**
 * Wird einem Gadget via {@link TransferHandling} übergeben, um darin verschiedene Handler für {@link CommodityContainer}s
 * zu registrieren. Der Gadget-Beschichter erkennt beim Validieren der übernommenen {@link CommodityContainer} den
 * passenden Handler und ruft diesen auf, wenn der Anwender das {@link CommodityContainer} fallen lässt.
 */
public interface HandlerHost
{
	/**
	 * Invoked on drop; the location is in global screen coordinates and always lies over the
	 * gadget.
	 */
	public interface Handler
	{
		/**
		 * @param container
		 * 		der Behälter, welcher über das Gadget gehalten wurde.
		 * @param lastDroppingLocation
		 * 		die globalen Bildschirmkoordinaten, an welcher der Anwender die Maustaste losgelassen hat - diese liegt immer über dem
		 * 		Gadget.
		 */
		void handle(CommodityContainer container, Point lastDroppingLocation) throws TransferException;
	}

	/**
	 * Registriere {@link Handler}, welche nur für eine bestimmte Unterkomponente verwendet werden, und nicht für das gesamte Gadget.
	 * Wenn der Anwender das {@link CommodityContainer} loslässt, wird geprüft, welches Gadget/Komponente sich unterhalb des
	 * Loslassen-Ziels befindet (siehe {@link SwingUtilities#getDeepestComponentAt(Component, int, int)}). Dann wird geprüft, ob
	 * für diese Komponente ein {@link Handler} registriert ist. Falls ja, wird dieser aufgerufen und dann nicht mehr rekursiv bis zum
	 * Root des Swing-Tree geschaut, ob in diesem Gadget registrierte {@link Handler} existieren und ggf. dort aufgerufen werden.
	 */
	void registerHandler(Component component, Handler handler, TransferType<?>... types);

	/**
	 * Registriere {@link Handler}, welche nur für eine bestimmte Unterkomponente verwendet werden, und nicht für das gesamte Gadget.
	 * Wenn der Anwender das {@link CommodityContainer} loslässt, wird geprüft, welches Gadget/Komponente sich unterhalb des
	 * Loslassen-Ziels befindet (siehe {@link SwingUtilities#getDeepestComponentAt(Component, int, int)}). Dann wird geprüft, ob
	 * für diese Komponente ein {@link Handler} registriert ist. Falls ja, wird dieser aufgerufen und dann nicht mehr rekursiv bis zum
	 * Root des Swing-Tree geschaut, ob in diesem Gadget registrierte {@link Handler} existieren und ggf. dort aufgerufen werden.
	 */
	void registerHandler(Component component, Handler handler, Collection<TransferType<?>> types);

	/**
	 * Registriere einen {@link Handler} für das gesamte Gadget.
	 */
	void registerGadgetHandler(Handler handler, Collection<TransferType<?>> types);
}
