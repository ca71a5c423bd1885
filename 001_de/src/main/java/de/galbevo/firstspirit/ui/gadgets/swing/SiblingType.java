package de.galbevo.firstspirit.ui.gadgets.swing;

/**
 * Types of siblings that can be linked with a gadget. The flags indicate
 * the type of synchronization that is carried out.
 *
 * @see de.galbevo.firstspirit.ui.gadgets.swing.SiblingBinding
 */
public enum SiblingType
{
  /**
   * LANGUAGE siblings synchronize both values and settings.
   */
  LANGUAGE   ( true, true ),
  /**
   * COMPARISON siblings share only settings, so their values stay independent.
   */
  COMPARISON ( false, true );

  private boolean _handleValueSynchronization;
  private boolean _handleSettingsSynchronization;

  SiblingType( final boolean handleValueSynchronization, final boolean handleSettingsSynchronization )
  {
    this._handleValueSynchronization = handleValueSynchronization;
    this._handleSettingsSynchronization = handleSettingsSynchronization;
  }

  /**
   * Specifies if values are synchronized with specified sibling.
   *
   * @return True if values are synchronized.
   */
  public boolean handleValueSynchronization()
  {
    return _handleValueSynchronization;
  }

  /**
   * Specifies if settings like "editable" and "modificationEnabled" are synchronized with specified sibling.
   *
   * @return True if settings are synchronized.
   */
  public boolean handleSettingsSynchronization()
  {
    return _handleSettingsSynchronization;
  }
}
