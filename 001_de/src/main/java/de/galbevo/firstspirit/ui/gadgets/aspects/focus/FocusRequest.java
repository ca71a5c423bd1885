package de.galbevo.firstspirit.ui.gadgets.aspects.focus;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifierProvider;

/** Token for requestions that a gadget should gain focus.
 *  The specific request instance is passed to all observing
 *  entities, and any by-side effects of any acceptor
 *  calling the take method is undefined wrt its potential
 *  acceptors.
 */
public interface FocusRequest extends GadgetIdentifierProvider
{
    /** Called only by acceptors. Causes a special approved flag
     *  for this specific token to be set to true.
     *  For any specific request object, this flag is initialized
     *  with false.
     */
    boolean take();
    /**
     * True once an acceptor has called take() on this request, false before.
     */
    boolean isApproved();
}
