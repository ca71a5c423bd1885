package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.factory.ElementSelectImpl;
import de.galbevo.firstspirit.search.query.factory.TaskSelectImpl;
import de.galbevo.firstspirit.search.query.factory.UserSelectImpl;

/**
 * Visitor interface to process element, user and task selects on type basis.
 */
public interface SelectVisitor {

    /**
     * One overload per concrete select type, so callers dispatch without instanceof checks.
     */
    public void visit(ElementSelectImpl select);
    
    public void visit(UserSelectImpl select);
    
    public void visit(TaskSelectImpl select);

}
