package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;

/**
 * Implementation des Modells für den Inhalt der Liste von {@link HomepageReportPanel}.
 *
 * @param <T> Inhalte (z.B. {@link SearchResultList}.
 */
class HomepageReportListModel<T> extends AbstractListModel implements HomepageReportList.ResultListModel<T> {

  /**
   * ID für die Serialisierung (Interface {@link Serializable}).
   */
  private static final long serialVersionUID = 1L;

  // --- Variable ---------------------------------------------------------

  private final ExecutorService _executor;
  private final HomepageReportProvider<T> _provider;
  private final List<T> _data;
  /**
   * _busy stops a second load while one is running. Once _done is true, loadMore does nothing for
   * the rest of this model's life.
   */
  private final AtomicBoolean _busy = new AtomicBoolean(false);
  private final AtomicBoolean _done = new AtomicBoolean(false);
  private final List<ModelListener> _listener;

  // --- Konstruktor ------------------------------------------------------

  /**
   * Erzeugt ein Modell.
   *
   * @param executor Executer fuer Threads
   * @param provider Suche
   */
  HomepageReportListModel(ExecutorService executor, HomepageReportProvider<T> provider) {
    _executor = executor;
    _provider = provider;
    _data = new ArrayList<T>();
    _listener = new ArrayList<HomepageReportListModel.ModelListener>();
  }

  // --- HomepageReportListModel ------------------------------------------

  /**
   * Fügt einen Listener hinzu.
   * 
   * @param listener Listener
   */
  public void addListener(ModelListener listener) {
    _listener.add(listener);
  }

  private void notifyLoading(boolean b) {
    // Listeners are iterated over a copy, so a listener may register others during notification.
    List<ModelListener> listeners = new ArrayList<ModelListener>(_listener);
    for (ModelListener listener : listeners) {
      listener.onLoading(b);
    }
  }

  /**
   * Liefert Anzahl aktuell in der Liste befindlicher Daten.
   *
   * @return Anzahl Daten in der Liste
   */
  @Override
  public int getSize() {
    return _data.size();
  }

  /**
   * Liefert Index der angeforderten Daten im Model.
   *
   * @param object zu suchendes Objekt
   * @return Index in der Liste.
   */
  public int indexOf(T object) {
    return _data.indexOf(object);
  }

  /**
   * Liefert Element unter Index.
   *
   * @param index Index des Objektes
   * @return Element oder {@code null}.
   */
  public T getElementAt(int index) {
    // An out-of-range index throws rather than returning null.
    return _data.get(index);
  }

  /**
   * Laedt weitere Elemente (asynchron), sobald alle bereits anliegenden Elemente vergeben wurden.
   *
   * @param count Anzahl anzufordernder Daten
   * @param callback Callback der ausgeführt wird, wenn alles wieder verfügbar (fertig) ist
   */
  public void loadMore(final int count, final Runnable callback) {
    // Wenn geladen wird, keine neue Transaktion anstoßen.
    if (_busy.get() || _done.get()) {
      // A call skipped here neither runs the callback nor fires loading events.
      return;
    }

    // Busy is set before submitting, so calls made while the task is still queued are also
    // rejected.
    _busy.set(true);
    notifyLoading(true);
    _executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          boolean hasMore = false;

          // There are more results if the provider is still running. Otherwise there are more only
          // if the total is known (0 or above) and exceeds the rows held. A total of -1 with a
          // stopped provider ends loading.
          int total = _provider.getTotal();
          if (_provider.isRunning()) {
            hasMore = true;
          } else if (total >= 0) {
            if (_data.size() < total) {
              hasMore = true;
            }
          }

          // Nur laden, wenn wir wirklich mehr Ergebnisse anfordern können.
          final int loaded = _data.size();
          // loaded is the first new row index. With 20 rows held and 10 results, rows 20..29 are
          // announced.
          try {
            if (hasMore) {
              final List<T> result = _provider.getNext(count);
              if (result != null && !result.isEmpty()) {
                // Rows are appended and announced on the event dispatch thread, where Swing
                // listeners expect model changes.
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    // Synchron zu GUI-Elementen arbeiten.
                    int add = result.size();
                    _data.addAll(result);
                    fireIntervalAdded(this, loaded, loaded + add - 1);
                  }
                });
              }
            }
          } finally {
            // Wenn keine weiteren Daten vorhanden, sind wir fertig.
            _done.set(!hasMore);
          }
        } catch (Throwable t) {
          // Failures are only logged; _done keeps the value set in the inner finally block.
          Logging.logError("Request failed!", t, HomepageReportListModel.class);
        } finally {
          // These run on the event dispatch thread, queued after the append of the new rows.
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              _busy.set(false);

              // Callback bei Bedarf ausführen.
              if (callback != null) {
                callback.run();
              }
              notifyLoading(false);
            }
          });
        }
      }
    });
  }

  /**
   * Schliesst diese Liste und den Provider.
   */
  public void close() {
    // The provider is closed asynchronously on the executor, not on the caller's thread.
    _executor.submit(new Runnable() {
      public void run() {
        _provider.close();
      }
    });
  }

  // --- Inner-Classes ----------------------------------------------------

  /**
   * Listener auf {@link HomepageReportListModel}.
   *
   */
  public interface ModelListener {

    /**
     * Wird gefeuert, wenn der Zustand der Ladens gewechselt hat.
     *
     * @param loading {@code true} wenn das Model gerade lädt
     */
    public void onLoading(boolean loading);
  }
}
