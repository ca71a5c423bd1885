package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.or.query.Select;

import javax.swing.JComponent;

/**
 * A query definition edited either as XML text or through the wizard; getType reports which, and
 * NONE while empty or initializing.
 */
public interface SelectDefinitionView {
  /**
   * Die Mögliche Zustände dieser Komponente
   */
  enum Mode {

    /**
     * Kein Modus wurde ausgewählt, die Komponente wird nach wie vor initialisiert oder ist leer.
     */
    NONE,

    /**
     * Die Query wird textuell beschrieben
     */
    XML,

    /**
     * Die Query wird mit dem visuellen Assistenten gebaut
     */
    WIZARD
  }

  /**
   * Liefert den aktuellen Modus der Komponente.
   *
   * @return der aktuelle Modus.
   *
   * @see Mode
   */
  Mode getType();

  /**
   * Setzt die gegebene Select-Anfrage als darunterliegende Query.
   *
   * @param query un+veränderlicher Parameter.
   */
  void setSelectStatement(Select query);

  /**
   * Liefert die Select-Anfrage.
   *
   * @return die Anfrage.
   *
   * @throws InvalidDefinitionException falls die Anfrage nicht gültig ist.
   */
  Select getSelectStatement() throws InvalidDefinitionException;

  /**
   * Teil der GUI-Komponenten-Schnittstelle.
   *
   * @return Die Haupt-GUI-Komponente.
   */
  JComponent getComponent();

  /**
   * Teil der GUI-Komponenten-Schnittstelle.
   *
   * @param enabled un+veränderlicher Parameter.
   */
  void setEnabled(boolean enabled);

  /**
   * Teil der GUI-Komponenten-Schnittstelle.
   *
   * @param listener un+veränderlicher Parameter.
   */
  void addChangeListener(SignalListener listener);

  /**
   * Teil der GUI-Komponenten-Schnittstelle.
   *
   * @param listener un+veränderlicher Parameter.
   */
  void removeChangeListener(SignalListener listener);

  /**
   * Teil der GUI-Komponenten-Schnittstelle.
   */
  void beUnchanged();

  /**
   * Eine Exception, die geworfen wird, wenn die Select-Anfrage nicht gültig ist. Die Textmeldung enthält
   * dann die Fehlermeldung.
   */
  class InvalidDefinitionException extends Exception {

    /**
     * Changing this value makes previously serialized instances incompatible.
     */
    private static final long serialVersionUID = 0x00000002;

    /**
     * Erzeugt eine neue Exception mit dem Grund und evtl. der Ursache des Fehlers.
     *
     * @param message un+veränderlicher Parameter.
     * @param cause   un+veränderlicher Parameter.
     */
    InvalidDefinitionException(String message, Throwable cause) {
      // Package-private, so only classes in this package create it.
      super(message, cause);
    }
  }
}
