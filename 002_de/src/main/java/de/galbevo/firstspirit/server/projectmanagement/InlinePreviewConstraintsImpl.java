/*
 * Exposes a project's inline preview settings by delegating every getter and setter to one
 * InlinePreviewConstraintsDTO held for the object's lifetime. Each getter returns the DTO's value
 * directly. Each setter first asks the PublicAccess to check the CHANGE_PROJECT action and only
 * then writes to the DTO. The DTO is shared rather than copied: the constructor keeps the
 * reference it was given and getDTO hands back the same instance, so writes made here are visible
 * to anyone else holding that DTO. No locking or change notification happens in this class.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.access.project.GraphicsEngineType;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.OfficeEngineType;
import de.galbevo.firstspirit.client.io.PublicAccess;

/**
 * Implementation of the interface {@link InlinePreviewConstraints}.
 */
public class InlinePreviewConstraintsImpl implements InlinePreviewConstraints {

  /**
   * Performs the CHANGE_PROJECT permission check that guards every setter; reads never consult it.
   */
  private final PublicAccess _access;
  /**
   * Backing store for all settings; every accessor reads or writes this instance and nothing is
   * cached locally.
   */
  private final InlinePreviewConstraintsDTO _dto;

  /**
   * Both arguments are stored as given, without null checks, so a null DTO only surfaces as a
   * NullPointerException on the first accessor call.
   */
  public InlinePreviewConstraintsImpl(PublicAccess access, InlinePreviewConstraintsDTO dto) {
    _access = access;
    _dto = dto;
  }

  /**
   * Returns the inline preview constraints DTO.
   *
   * @return The DTO of this inline preview constraints implementation.
   */
  protected InlinePreviewConstraintsDTO getDTO() {
    // Returns the live backing DTO, not a copy, so changes made directly to it do not pass through
    // the access check done by the setters.
    return _dto;
  }

  @Override
  public boolean isInlinePreviewEnabled() {
    return _dto.isInlinePreviewEnabled();
  }

  @Override
  public void setInlinePreviewEnabled(boolean enable) {
    // The check runs before the write, so a check that fails by throwing leaves the stored flag
    // unchanged; this check-then-write order is repeated in every setter below.
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setInlinePreviewEnabled(enable);
  }

  @Override
  public boolean isInlineMediaPreviewEnabled() {
    return _dto.isInlineMediaPreviewEnabled();
  }

  @Override
  public void setInlineMediaPreviewEnabled(boolean enable) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setInlineMediaPreviewEnabled(enable);
  }

  @Override
  public boolean isZoomFactorAdjustable() {
    return _dto.isZoomFactorAdjustable();
  }

  @Override
  public void setZoomFactorAdjustable(boolean adjustable) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setZoomFactorAdjustable(adjustable);
  }

  @Override
  public float getZoomFactor() {
    return _dto.getZoomFactor();
  }

  @Override
  public void setZoomFactor(float zoomFactor) {
    // No range check happens here; whatever float arrives, including zero, negative values or NaN,
    // is passed to the DTO as is.
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setZoomFactor(zoomFactor);
  }

  @Override
  public boolean isInlinePreviewControlAdjustable() {
    return _dto.isInlinePreviewControlAdjustable();
  }

  @Override
  public void setInlinePreviewControlAdjustable(boolean adjustable) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setInlinePreviewControlAdjustable(adjustable);
  }

  @Override
  public InlinePreviewControlOption getInlinePreviewControlOption() {
    return _dto.getInlinePreviewControlOption();
  }

  @Override
  public void setInlinePreviewControlOption(InlinePreviewControlOption option) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    // The option, null included, goes to the DTO unchanged; this class does not validate it.
    _dto.setInlinePreviewControlOption(option);
  }

  @Override
  public boolean isBrowserEngineControlAdjustable() {
    return _dto.isBrowserEngineControlAdjustable();
  }

  @Override
  public void setBrowserEngineControlAdjustable(boolean adjustable) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setBrowserEngineControlAdjustable(adjustable);
  }

  @Override
  public boolean isBrowserEngineActive() {
    return _dto.isBrowserEngineActive();
  }

  @Override
  public void setBrowserEngineActive(boolean active) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setBrowserEngineActive(active);
  }

  /**
   * The extensions are kept as one string that this class neither splits nor validates, and the
   * same holds for the browser, text editor, media player and graphics engine extension setters.
   */
  @Override
  public void setOfficeEngineFileExtensions(String fileExtensions) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setOfficeEngineFileExtensions(fileExtensions);
  }

  @Override
  public String getOfficeEngineFileExtensions() {
    return _dto.getOfficeEngineFileExtensions();
  }

  @Override
  public void setBrowserEngineFileExtensions(String fileExtensions) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setBrowserEngineFileExtensions(fileExtensions);
  }

  @Override
  public String getBrowserEngineFileExtensions() {
    return _dto.getBrowserEngineFileExtensions();
  }

  @Override
  public void setTextEditorFileExtensions(String fileExtensions) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setTextEditorFileExtensions(fileExtensions);
  }

  @Override
  public String getTextEditorFileExtensions() {
    return _dto.getTextEditorFileExtensions();
  }

  @Override
  public void setMediaPlayerFileExtensions(String fileExtensions) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setMediaPlayerFileExtensions(fileExtensions);
  }

  @Override
  public String getMediaPlayerFileExtensions() {
    return _dto.getMediaPlayerFileExtensions();
  }

  @Override
  public void setGraphicsEngineFileExtensions(String fileExtensions) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setGraphicsEngineFileExtensions(fileExtensions);
  }

  @Override
  public String getGraphicsEngineFileExtensions() {
    return _dto.getGraphicsEngineFileExtensions();
  }

  /**
   * The browser engine type is a plain String, while the office and graphics engine types use enum
   * types, so no set of allowed values is enforced here.
   */
  @Override
  public void setBrowserEngineType(String type) {
    _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT);
    _dto.setBrowserEngineType(type);
  }

  @Override
  public String getBrowserEngineType() {
    return _dto.getBrowserEngineType();
  }


  @Override
  public boolean isOfficeEngineActive() { return _dto.isOfficeEngineActive();}

  @Override
  public boolean isOfficeEngineControlAdjustable() { return _dto.isOfficeEngineControlAdjustable();}

  @Override
  public OfficeEngineType getOfficeEngineType() { return _dto.getOfficeEngineType();}

  /**
   * The one-line setters keep the same order as the longer ones: access check first, then the DTO
   * write.
   */
  @Override
  public void setOfficeEngineActive(boolean activate) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setOfficeEngineActive(activate);}

  @Override
  public void setOfficeEngineType(OfficeEngineType engineType) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setOfficeEngineType(engineType);}

  @Override
  public void setOfficeEngineControlAdjustable(boolean adjustable) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setOfficeEngineControlAdjustable(adjustable);}

  /**
   * The credential pair is handed to the DTO as given, and the getter below returns whatever the
   * DTO returns.
   */
  @Override
  public void setGDataApiCredentials(Pair<String, String> credentials) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setGDataApiCredentials(credentials);}

  @Override
  public Pair<String, String> getGDataAPiCredentials() { return _dto.getGDataApiCredentials();}

  @Override
  public boolean isGraphicsEngineActive() { return _dto.isGraphicsEngineActive();}

  @Override
  public boolean isGraphicsEngineControlAdjustable() { return _dto.isGraphicsEngineControlAdjustable();}

  @Override
  public GraphicsEngineType getGraphicsEngineType() { return _dto.getGraphicsEngineType();}

  @Override
  public void setGraphicsEngineActive(boolean activate) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setGraphicsEngineActive(activate);}

  @Override
  public void setGraphicsEngineType(GraphicsEngineType engineType) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setGraphicsEngineType(engineType);}

  @Override
  public void setGraphicsEngineControlAdjustable(boolean adjustable) { _access.checkAccess(SecurityManager.Action.CHANGE_PROJECT); _dto.setGraphicsEngineControlAdjustable(adjustable);}
}
