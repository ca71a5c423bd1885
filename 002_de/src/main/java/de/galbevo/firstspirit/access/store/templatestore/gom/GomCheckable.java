package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Verification and validation of GOM elements.
 */
public interface GomCheckable
{
  /**
   * Lightweight GOM verifications. Check range of values, integrity of values in different fields.
   *
   * @throws IllegalStateException with a for the user appropriate textual representation of the problem.
   */
  void verify() throws IllegalStateException;

  /**
   * heavy checks for gom validation. Usually used to perform io operation, like resolving or expensive computation.
   *
   * @param context the validation {@link Context}.
   * @throws GomValidationError with a suggestion what to change in which XML attribute in order to remove this error.
   */
  void validate(Context context) throws GomValidationError;

  /**
   * A {@link GomCheckable} validation context to get the {@link GomEditorProvider} and the {@link IDProvider}
   */
  public interface Context extends SpecialistsBroker
  {
    /**
     * @return The {@link GomEditorProvider provider}
     */
    GomEditorProvider getProvider();

    /**
     * @return The user service to access resources.
     */
    @Deprecated
    UserService getUserService();

    /**
     * @return The element to whom the {@link GomCheckable}-GOM-object belongs.
     */
    IDProvider getElement();
  }

}
