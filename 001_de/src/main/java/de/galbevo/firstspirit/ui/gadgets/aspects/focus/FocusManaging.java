package de.galbevo.firstspirit.ui.gadgets.aspects.focus;

import de.galbevo.firstspirit.aspects.AspectType;

/** Implemented either by PartFactory or agnostic Gadget components (ChildFormsView)
 *  with focus management capability, for receiving and accepting/refusing
 *  FocusRequests.
 */
public interface FocusManaging
{
    /**
     * Aspect token for components that take part in focus management.
     */
    public static final AspectType<FocusManaging> TYPE = new AspectType<FocusManaging>() {};

    /** Processes a FocusRequest and takes it,
     *  iif determined to have the necessary context
     *  for honoring it (view currently active).
     *  <p>
     *  When the Manager host decides to take a FocusRequest,
     *  it must reply to the same by at least calling its
     *  take() method.
     *  
     *  @return Returns true, if the observed FocusRequest
     *          will be taken by this Manager, false otherwise.
     */
    boolean processFocus(FocusRequest request);
    /** @return Returns true if the underlying host is
     *          currently provided with open focus,
     *          false otherwise.
     */
    boolean isFocused();
}
