package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Swing view that shows the sub forms of a list entry and keeps them in sync with the list data.
 */
public interface FsListViewport extends Viewport {
  JComponent getComponent();

  boolean isModified();

  void setEnabled(boolean enable);

  int getViewCount();

  boolean swap(int src, int dst);

  void setSelectedIndex(int index);

  /**
   * @param token The token of the sub form.
   * @param uid   The structure guid.
   * @param form  The swing form.
   */
  @Override
  void setView(String token, Serializable uid, JComponent form);

  void addMouseListener(MouseListener mouseListener);

  DetachedFormView detachViewAt(int viewIndex);

  void loadSubForm(Long id);

  void addFormData(IdProvidingFormData formData);

  void remove(IdProvidingFormData formData, int index);

  void remove(Long id);

  void addLoadingListener(FsListViewport.SubFormLoadingListener loadingListener);

  void removeLoadingListener(FsListViewport.SubFormLoadingListener loadingListener);

  void updateView(Long uid);

  void processSynchronization(SynchronizeSubForm synchronization);

  JComponent getView(Serializable uid);

  void setProblems(Map<Integer, StatefulProblem> problems);

  void onIdentifierModification(Long oldUid, Long newUid);

  /**
   * Tells whether no sub form loads are still pending.
   */
  boolean queueEmpty();


  /**
   * Callback for when an asynchronously loaded sub form has been inserted into the component.
   */
  interface SubFormLoadingListener {
    /**
     * The sub form was loaded and inserted into the component.
     *
     * @param dataId The id of the form data for which this form was loaded.
     */
    void loadingDone(Long dataId);
  }

  /**
   * A sub form view taken out of the viewport; attach puts it back.
   */
  interface DetachedFormView {
    Component getComponent();

    String getTitle();

    void attach();
  }
}
