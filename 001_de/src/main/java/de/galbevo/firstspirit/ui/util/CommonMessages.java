package de.galbevo.firstspirit.ui.util;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.util.Objects;

public final class CommonMessages {
  private CommonMessages() {}

  /**
   * Shows a simple error dialog.
   *
   * @param titleKey The key of the title message.
   * @param textKey The key of the dialog message.
   * @param broker The {@code SpecialistsBroker}
   */
  public static void showErrorDialog(final String titleKey, final String textKey, final SpecialistsBroker broker) {
    showDialog(RequestOperation.Kind.ERROR, titleKey, textKey, broker);
  }

  /**
   * Shows a simple question dialog.
   *
   * @param titleKey The key of the title message.
   * @param textKey The key of the dialog message.
   * @param broker The {@code SpecialistsBroker}
   * @return The selected option.
   */
  public static RequestOperation.Answer showQuestionDialog(final String titleKey, final String textKey, final SpecialistsBroker broker) {
    return showDialog(RequestOperation.Kind.QUESTION, titleKey, textKey, broker);
  }

  /**
   * Shows a simple info dialog.
   *
   * @param titleKey The key of the title message.
   * @param textKey The key of the dialog message.
   * @param broker The {@code SpecialistsBroker}
   */
  public static void showInfoDialog(final String titleKey, final String textKey, final SpecialistsBroker broker) {
    showDialog(RequestOperation.Kind.INFO, titleKey, textKey, broker);
  }

  private static RequestOperation.Answer showDialog(final RequestOperation.Kind dialogKind, final String titleKey,
                                                    final String textKey, final SpecialistsBroker broker) {
    // requireSpecialist is used for both agents; only the operation itself is null-checked
    // explicitly, failing fast with a NullPointerException.
    final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
    final RequestOperation requestOperation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));

    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    // A shared helper for all three kinds; the answer is only meaningful for QUESTION, and callers
    // of the error and info variants discard it.
    requestOperation.setKind(dialogKind);
    // Both keys are resolved through the localization agent, so callers pass message keys, not
    // display text.
    requestOperation.setTitle(localizationAgent.getMessage(titleKey));
    return requestOperation.perform(localizationAgent.getMessage(textKey));
  }
}
