package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import java.util.Map;
import java.util.Set;

/**
 * Mithilfe dieses Aspektes kann der aktuelle Wert eines {@link Gadget}s auf Korrektheit geprüft werden.
 */
public interface IntegrityValidating
{
	/**
	 * Key for validation; callers treat an empty result set as "no problems found".
	 */
	public static final AspectType<IntegrityValidating> TYPE = new AspectType<IntegrityValidating>()
	{};

	/**
	 * A problem carries no text, only a message code plus context values, so the GUI resolves the
	 * shown text itself.
	 */
	public interface Problem
	{
		/**
		 * Liefert den Code für den Text, der im GUI angezeigt werden soll.
		 *
		 * @return Code des Textes, der im GUI angezeigt wird.
		 */
		String getMessageCode();

		/**
		 * Liefert die für die Anzeige notwendigen Elemente.
		 *
		 * @return {@link Map} mit den für die Anzeige notwendigen Elementen.
		 */
		Map<String, Object> getMessageContext();
	}

	/**
	 * Muss das Element auf Korrektheit überprüfen und liefert die entsprechenden {@link IntegrityValidating.Problem Fehler}.
	 *
	 * @return Gibt die gefundenen {@link IntegrityValidating.Problem Fehler} zurück. Ist die Liste leer, so wurden keine {@link IntegrityValidating.Problem Fehler} gefunden.
	 */
	Set<? extends IntegrityValidating.Problem> validateIntegrity();
}
