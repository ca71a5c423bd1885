/*
 * Supplies the validation context passed to GomCheckable.validate: the editor provider, the
 * element under check and specialists taken from a wrapped broker. Instances come only from
 * create, and with sets the element on the same instance before use. The user service is fetched
 * once through the LegacyAgent specialist and then cached.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public class DefaultValidationContext extends AbstractSpecialistsBroker implements GomCheckable.Context {

  private final GomEditorProvider _provider;
  private final SpecialistsBroker _broker;
  private UserService _userService;
  private IDProvider _element;

  private DefaultValidationContext(final GomEditorProvider provider, final SpecialistsBroker broker) {
    _provider = provider;
    _broker = broker;
  }

  public static DefaultValidationContext create(final GomEditorProvider provider, final SpecialistsBroker broker) {
    return new DefaultValidationContext(provider, broker);
  }

  /**
   * Changes this instance and returns it, so a shared context reports the element set last.
   */
  public DefaultValidationContext with(IDProvider element) {
    _element = element;
    return this;
  }

  @Override
  public <S> S requestSpecialist(SpecialistType<S> type) {
    return _broker.requestSpecialist(type);
  }

  @Override
  public GomEditorProvider getProvider() {
    return _provider;
  }

  @Override
  public UserService getUserService() {
    if (_userService == null) {
      // Looked up on first call only; later calls return the cached service.
      _userService = requireSpecialist(LegacyAgent.TYPE).getUserService();
    }
    return _userService;
  }

  @Override
  public IDProvider getElement() {
    return _element;
  }
}
