/*
 * Boolean editor value stored per language as a STATE element holding the value's text, or an
 * empty STATE element for null. Parsing and string conversion use Boolean.valueOf, so any text
 * other than a case-insensitive "true" becomes false. For search, the current state is turned into
 * a label from the form's on or off language info and matched against the request's clauses.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ToggleEditorValue;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ToggleEditorValueImpl extends AbstractEditorValue<Boolean> implements ToggleEditorValue {

    public ToggleEditorValueImpl() {
        // The key STATE matches the element name used by formatValue and parseValue.
        setKey("STATE");
    }

    @Override
    public Class<Boolean> getValueType() {
        return Boolean.class;
    }

    @Override
    public GomToggle getForm() {
        return (GomToggle)super.getForm();
    }

    @Override
    protected String formatValue(final Language language) {
        final Boolean value = internalGet(language);
        if (value == null) {
            return "<" + "STATE" + "/>";
        }
        return "<" + "STATE" + ">" + value.toString() + "</" + "STATE" + ">";
    }

    @Override
    protected Boolean parseValue(final Language language, final HashMap<String, Element> elements) {
        final String state = parseString(elements.get("STATE"));
        // A null string keeps the value null rather than turning it into false.
        return state == null ? null : Boolean.valueOf(state);
    }

    @Override
    protected Boolean convertIfPossible(final Language language, final Object source) throws IllegalArgumentException {
        if (source instanceof String) {
            return Boolean.valueOf((String)source);
        }
        return super.convertIfPossible(language, source);
    }

    @Override
    @Deprecated
    public Object getValue(final Language language) {
        return get(language);
    }

    @Override
    public List<AttributeMatch> getMatches(final Language language, final Request request) {
        final Boolean active = internalGet(language);
        final List<AttributeMatch> matches = new ArrayList<>();
        if (active != null) {
            // The label is the language-specific label of the on or off info, with the literal
            // "on" or "off" as fallback when the info or its label is missing.
            final GomLangInfo info = active
                ? getForm().getOn().resolve(language.getAbbreviation())
                : getForm().getOff().resolve(language.getAbbreviation());
            String label = null;
            if (info != null) {
                label = info.getLabel();
            }
            if (label == null) {
                label = active ? "on" : "off";
            }
            for (PatternClause clause : request.getClauses()) {
                // Clauses without a variable apply to every field; others apply only when they
                // name this form. Under AND, an applicable clause that does not match empties the
                // whole result, while under other junctions it is skipped. A null state yields no
                // matches.
                if (clause.getVariable() == null || clause.getVariable().equals(getForm().name())) {
                    final Pattern pattern = request.toPattern(clause);
                    final boolean matched = addMatch(pattern, clause, label, label, matches);
                    if (!matched && request.getJunction() == Request.Junction.AND) {
                        return Collections.emptyList();
                    }
                }
            }
        }
        return matches;
    }
}
