package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.MailService;

/** Zum Verschicken von E-Mails. */
@PublicManager
public interface MailManager extends MailService {
  /** Der eindeutige Name des Managers. */
  String NAME = "MailManager";
}
