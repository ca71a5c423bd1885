package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.common.HideJavaDoc;

import java.awt.datatransfer.DataFlavor;

/**
 * Selbstbeschreibung eines Datentyps für den Datenaustausch zwischen Komponenten / Providern und {@link TransferHandler}.
 *
 * @param <T> Der erlaubte Datentyp
 */
public abstract class TransferType<T>
{
  /** @exclude */
  @HideJavaDoc
  TransferType()
  {
  }

  /**
   * Liefert den erwarteten Datentyp dieser Instanz.
   *
   * @return der Typ
   */
  public abstract Class<T> getType();

  /**
   * Verwendeter Deskriptor.
   *
   * @return der Deskriptor
   */
  public abstract String getDescriptor();

  /**
   * Verwendete {@link DataFlavor} dieser Instanz.
   *
   * @return der Flavor
   */
  @SuppressWarnings("UnusedDeclaration")
  public abstract DataFlavor getDataFlavor();
}
