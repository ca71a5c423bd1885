package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.client.io.IoStatistic;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the startup steps, the step currently shown, and the optional I/O statistic
 * that the startup dialog reads.
 */
public class ClientStartupModel
{

  private IoStatistic _stat;

  private List<StartupStep> _steps;

  private StartupStep _current;

  public List<StartupStep> getSteps()
  {
    // This returns a copy, so callers cannot change the step list through it. It throws
    // NullPointerException if no steps were set or added yet.
    return new ArrayList<StartupStep>(_steps);
  }

  /**
   * This may be null. The dialog then shows an empty label and a reset bar.
   */
  public StartupStep current()
  {
    return _current;
  }

  public IoStatistic getIoStatistic()
  {
    return _stat;
  }


  public void setIoStatistic(final IoStatistic stat)
  {
    _stat = stat;
  }

  public void setSteps(final List<StartupStep> steps)
  {
    // The given list is kept as is, not copied. Later add() calls modify the caller's list.
    _steps = steps;
  }

  public void add(final StartupStep step)
  {
    // The list is created lazily on the first add.
    if(_steps == null)
    {
      _steps = new ArrayList<StartupStep>();
    }
    _steps.add(step);
  }

  public void setCurrent(final StartupStep current)
  {
    _current = current;
  }

  public interface StartupStep
  {

    /**
     * Liefert den derzeitigen Fortschritt des Ladeprozesses (in Prozent - 0..100). Sollte dies nicht ermittelt werden
     * können, so muss {@link #isIndeterminate()} true liefern.
     *
     * @return Fortschritt des Ladeprozesses.
     * @see #isIndeterminate()
     */
    int getProgress();

    /**
     * Liefert die Information, ob der derzeitige Stand des Ladeprozesses indeterminiert ist ({@link #getProgress()}
     * kann nicht ermittelt werden und liefert 0).
     *
     * @return {@code true} wenn indeterminiert.
     */
    boolean isIndeterminate();

    /**
     * Liefert die Nachricht, welche dem Fortschritt zuzuordnen ist.
     *
     * @return Nachricht.
     */
    String getMessage();

  }

  /**
   * Startschritt mit vorgegebener Indeterminiert-Strategie.
   * <p/>
   * Es wird immer {@code true} von {@link #isIndeterminate()} geliefert, wohingegen {@link #getProgress()} 0 liefert.
   */
  public static abstract class IndeterminateStartupStep implements ClientStartupModel.StartupStep
  {

    /**
     * {@inheritDoc}
     *
     * @return 0
     */
    @Override
    public int getProgress()
    {
      // Indeterminate steps always report 0 so that the contract of StartupStep holds. The dialog
      // ignores the value anyway.
      return 0;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true}
     */
    @Override
    public boolean isIndeterminate()
    {
      return true;
    }

  }

}
