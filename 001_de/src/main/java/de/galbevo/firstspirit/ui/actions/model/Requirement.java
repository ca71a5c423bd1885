/*
 * A single condition that an action context either meets or does not.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.ActionContext;

interface Requirement {
    boolean isMet(ActionContext context);
}
