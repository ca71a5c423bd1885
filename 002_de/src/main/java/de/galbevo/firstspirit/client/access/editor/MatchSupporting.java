/*
 * Lets an editor value look up the matches a search request finds in a value of type T; TYPE is
 * this aspect's shared key.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;

import java.util.List;

/**
 * Aspect interface for optionally matching editor values.
 *
 */
public interface MatchSupporting<T> {

    ValueEngineerAspectType<MatchSupporting<?>> TYPE = new ValueEngineerAspectType<MatchSupporting<?>>() {
    };

    List<? extends Match> getMatches(Request request, T value);

}
