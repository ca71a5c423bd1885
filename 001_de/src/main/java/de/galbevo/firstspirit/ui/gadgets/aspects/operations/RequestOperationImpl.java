/*
 * Shows a request as a modal dialog in the Java client and maps the clicked button back to one of
 * the configured answers. Button labels come from the answers in order, and the icon and default
 * title come from the request kind. Localized texts are resolved through the broker's localization
 * agent. An optional extra component, set through the lazily created configurator, is embedded in
 * every later dialog. A cancel click or a closed dialog yields null.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Java-client specific implementation of the RequestOperation.
 */
public class RequestOperationImpl extends AbstractRequestOperation
{

  /**
   * Set only through the configurator and reused by each perform call until replaced.
   */
  private JComponent _contentComponent;
  private JavaClientRequestConfiguratorImpl _configurator;

  public RequestOperationImpl(SpecialistsBroker specialistsBroker)
  {
    super(specialistsBroker);
  }

  @Override
  protected String getYesLabel()
  {
    return getMessage("global_Yes");
  }

  @Override
  protected String getNoLabel()
  {
    return getMessage("global_No");
  }

  @Override
  protected String getOkLabel()
  {
    return getMessage("global_OK");
  }

  @Override
  protected String getCancelLabel()
  {
    return getMessage("global_Cancel");
  }

  private String getMessage(String key)
  {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <C extends RequestOperation.ClientSpecificConfigurator> C getConfigurator(Class<C> configuratorType)
          throws IllegalArgumentException
  {
    // Any type assignable from JavaClientRequestConfigurator gets the same lazily created
    // instance; every other type throws.
    if (JavaClientRequestConfigurator.class.isAssignableFrom(configuratorType))
    {
      if (_configurator == null)
      {
        _configurator = new JavaClientRequestConfiguratorImpl();
      }

      return configuratorType.cast(_configurator);
    }
    else
    {
      throw new IllegalArgumentException("Configurator type not supported: " + configuratorType.getName());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RequestOperation.Answer perform(String question)
  {
    final List<AnswerImpl> answers = getAnswers();
    final String[] buttons = new String[answers.size()];
    // Focus defaults to the last button. For example, with answers Yes, No, Cancel and initial
    // answer No, the loop sets focus to index 1; with no initial answer among them it stays at 2.
    int focusButtonIndex = answers.size() - 1;
    int index = 0;
    for (AnswerImpl answer : answers)
    {
      buttons[index] = answer.getLabel();
      // Compared by identity, so only the exact initial answer object moves the focus.
      if (answer == getInitialAnswer())
      {
        focusButtonIndex = index;
      }
      index++;
    }
    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    final Window activeWindow = GuiUtil.getActiveWindow(uiAgent.getApplicationWindow());
    final CMSDialog dialog = new CMSDialog(activeWindow, getIcon(), getLocalizedTitle(), question, buttons, focusButtonIndex);

    // Excluding the dialog from application-modal blocking keeps it usable while another
    // application-modal dialog is open.
    dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    dialog.setStrict(true);

    if (_contentComponent != null)
    {
      GuiUtil.setGuiTestName(_contentComponent, _contentComponent.getClass().getSimpleName());
      dialog.addAdditionalComponent(_contentComponent);
    }

    // The dialog is built and configured before this call, so the extra component and focus must
    // already be in place.
    final int selectedIndex = dialog.getResult();

    // Any index outside the button range, such as a negative result from closing the dialog,
    // becomes null.
    final AnswerImpl a =
            selectedIndex >= 0 && selectedIndex < answers.size() ? answers.get(selectedIndex) : null;

    // If a is null, equals returns false and null is returned anyway.
    if (getCancelAnswer().equals(a))
    {
      // the cancel answer is reported as no answer
      return null;
    }
    else
    {
      return a;
    }
  }

  /**
   * A kind other than the four listed yields no icon.
   */
  private Icon getIcon()
  {
    switch (getKind())
    {
      case INFO:
        return UIManager.getIcon("OptionPane.informationIcon");
      case WARN:
        return UIManager.getIcon("OptionPane.warningIcon");
      case ERROR:
        return UIManager.getIcon("OptionPane.errorIcon");
      case QUESTION:
        return UIManager.getIcon("OptionPane.questionIcon");
    }
    return null;
  }

  /**
   * An explicit title always wins. Without one, an unlisted kind falls through and returns the
   * null title.
   */
  private String getLocalizedTitle()
  {
    if (getTitle() == null)
    {
      switch (getKind())
      {
        case INFO:
          return getMessage("de.galbevo.firstspirit.client_InformationMsg");
        case WARN:
          return getMessage("de.galbevo.firstspirit.client_WarningMsg");
        case ERROR:
          return getMessage("de.galbevo.firstspirit.client_ErrorMsg");
        case QUESTION:
          return getMessage("de.galbevo.firstspirit.client_QuestionMsg");
      }
    }

    return getTitle();
  }

  private class JavaClientRequestConfiguratorImpl implements JavaClientRequestConfigurator
  {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdditionalComponent(JComponent component)
    {
      _contentComponent = component;
    }
  }
}
