package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;

/** Supports function that must occur in the course of committing ChildForm instances.
 *  <p>
 *  It is not necessary to support this Aspect,
 *  even with Gadgets that do contain instances of ChildForms.
 *  Even if committing is supported at this generic level,
 *  only ChildForm instances with autonomous == true
 *  can be committed outside a specific transaction context.
 *  Specific transaction contexts are established and
 *  ended by StoreProvider instances.
 *  
 *  @see ChildForm
 */
public interface ChildFormCommitting
{
    /**
     * Aspect token under which a Gadget publishes this committing support; the anonymous subclass
     * keeps the generic type available at runtime.
     */
    public static final AspectType<ChildFormCommitting> TYPE = new AspectType<ChildFormCommitting>() {};

    /**
     * Whether a commit comment must be given, may be asked for, or is not asked for at all.
     */
    public enum CommentMode
    {
        REQUIRE,
        REQUEST,
        NONE;
    }

    CommentMode getCommentMode();

    /** ChildForm instances with autonomous = true will be committed,
     *  regardless if a transaction is active or not.
     *  
     *  @param comment This comment will be assigned to the commit,
     *         if this feature is supported by the application,
     *         e.g. by a versioning store.
     */
    public void commitAll(String comment);

    /**
     * Discards pending changes of all ChildForms this aspect handles.
     */
    public void rollbackAll();

    /**
     * Commits only the ChildForm with the given identifier, as returned by
     * ChildForm.getIdentifier().
     */
    public void commit(Serializable identifier, String comment);
    public void rollback(Serializable identifier);
}
