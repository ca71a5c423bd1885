package de.galbevo.common.text.diff;

/**
 * Wrapper für das Ergebnis des Anwendens eines Patches. Neben dem resultierenden Text werden
 * boolesche Werte geliefert, die aussagen welche Patches überhaupt angewendet werden konnten.
 * Ein Wert <code>true</code> im der Ergebnis-Liste bedeutet, dass der Patch erfolgreich angewendet
 * wurde, ansonsten <code>false</code>.
 *
 */
public class ApplicationResult {
    private final String _text;
    private final boolean[] _results;

    /**
     * Erzeugt ein neues {@link ApplicationResult}.
     * @param text
     *          Der geänderte Text
     * @param results
     *          Gibt an, welche der Patches erfolgreich angewendet wurden.
     */
    @findbugs.SuppressWarnings("EI_EXPOSE_REP2")
    public ApplicationResult(final String text, final boolean[] results) {
        _text = text;
        // The array is kept without a copy, so the caller and this object share it.
        _results = results;
    }

    /**
     * Ein boolesches Array das angibt, welche der Patches erfolgreich angewendet werden konnten.
     * Das Ergebnis an Position <code>i</code> korresspondiert dabei mit dem Patch an Position
     * <code>i</code> in dem der Liste der Patches des {@link de.galbevo.common.text.diff.PatchList}-Objektes.
     * Ein <code>true</code> bedeutet Erfolg, ein <code>false</code> Misserfolg.
     *
     * @return boolesches Array
     */
    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    public boolean[] getResults() {
        // Returns the same array, so changes by the caller show in this result.
        return _results;
    }

    /**
     * Liefert den veränderten Text
     * @return Veränderter Text
     */
    public String getText() {
        return _text;
    }
}
