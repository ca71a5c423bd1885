package de.galbevo.common.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unveränderliche Wert-Klasse zur Speicherung von abzubildenden Werten inklusive deren textueller
 * Bedeutung.
 * <p>
 * Beispiel für die Verwendung zur textuellen Haltung von Status-Informationen, wobei die statische
 * <code>DEFAULT_VALUES</code>-Liste der überladenen <code>values()</code>-Methode entspricht:
 *
 * <pre>
 * public enum Status {
 *
 *   PLANNED (0, &quot;Erstellt&quot;), OPEN (1, &quot;Geöffnet&quot;), CLOSED (2, &quot;Geschlossen&quot;), IGNORED (3, &quot;Igoriert&quot;),
 *   EXECUTED (5, &quot;Bearbeitet&quot;);
 *
 *   public static final List&lt;AnnotatedValue&lt;Status&gt;&gt; DEFAULT_VALUES;
 *   static {
 *     List&lt;AnnotatedValue&lt;Status&gt;&gt; values = new ArrayList&lt;AnnotatedValue&lt;Status&gt;&gt;();
 *
 *     for (Status value : Status.values()) {
 *       values.add(value.getAnnotatedValue());
 *     }
 *
 *     DEFAULT_VALUES = Collections.unmodifiableList(values);
 *   }
 *
 *   private final int _code;
 *   private final String _text;
 *   private final AnnotatedValue&lt;Status&gt; _annotatedValue;
 *
 *   private Status(int code, String text) {
 *     _code = code;
 *     _text = text;
 *
 *     _annotatedValue = new AnnotatedValue&lt;Status&gt;(this, text);
 *   }
 *
 *   public int getCode() {
 *     return _code;
 *   }
 *
 *   public String getText() {
 *     return _text;
 *   }
 *
 *   /**
 *    * Liefert von diesem Wert abgeleiteten Repräsentation mit seiner textuellen Bedeutung
 *    * zurück.
 *    *&#47;
 *   public AnnotatedValue&lt;Status&gt; getAnnotatedValue() {
 *     return _annotatedValue;
 *   }
 * }
 * </pre>
 *
 * Beispiel für die Verwendung innerhalb eines Rahmenwerks, welches Status-Informationen standardmäßig
 * mit ihrer Bedeutung abfragt und korrekt anzeigt:
 *
 * <pre>
 * public interface Vorgang {
 *   List&lt;AnnotatedValue&lt;Status&gt;&gt; getSupportedValues();
 *
 *   Status getStatus();
 *   void setStatus(Status status);
 * }
 * </pre>
 *
 * Beispiel für die Implementierung des hypothetischen Vorgangs mit einer beliebigen Anzahl von
 * Status:
 *
 * <pre>
 * public class Akte extends Vorgang {
 *
 *   private static final List&lt;AnnotatedValue&lt;Status&gt;&gt; SUPPORTED_STATUS;
 *   static {
 *     List&lt;AnnotatedValue&lt;Status&gt;&gt; values = new ArrayList&lt;AnnotatedValue&lt;Status&gt;&gt;();
 *
 *     values.add(new AnnotatedValue&lt;Status&gt;(Status.PLANNED, &quot;Erstellt&quot;));
 *     values.add(new AnnotatedValue&lt;Status&gt;(Status.OPEN, &quot;Geöffnet&quot;));
 *     values.add(new AnnotatedValue&lt;Status&gt;(Status.EXECUTED, &quot;Bearbeitet&quot;));
 *     values.add(new AnnotatedValue&lt;Status&gt;(Status.CLOSED, &quot;Geschlossen&quot;));
 *
 *     SUPPORTED_STATUS = Collections.unmodifiableList(values);
 *   }
 *
 *   private Status _status;
 *
 *   public List&lt;AnnotatedValue&lt;Status&gt;&gt; getSupportedValues() {
 *     return SUPPORTED_STATUS;
 *   }
 *
 *   public Status getStatus() {
 *     return _status;
 *   }
 *
 *   public void setStatus(Status status) {
 *     if (!SUPPORTED_STATUS.contains(status.getAnnotatedValue())) {
 *       // use UnsupportedOperationException to indicate that status is not supported by this Akte
 *       throw new UnsupportedOperationException(&quot;Not supported status &quot; + status);
 *     }
 *
 *     _status = status;
 *   }
 * }
 * </pre>
 *
 * Beispiel für die Verwendung in einer Edit-Maske:
 *
 * <pre>
 * public class VorgangEditParts {
 *
 *   private VorgangEditParts() {
 *     // Objekt darf nicht instanziiert werden
 *   }
 *
 *   public static WCombobox statusEdit(Vorgang vorgang) {
 *     WCombobox statusCombobox = new WCombobox(...);
 *     // benutze die AnnotatedValue des Vorgangs für die Status-Auswahl
 *     statusCombobox.getDatamodel().addAll(vorgang.getSupportedValues());
 *
 *     // spezielle Selection-Verwaltung für AnnotatedValue-basiertes Combobox-Model
 *     statusCombobox.setModel(new AnnotatedValueSelectionManager&lt;Status&gt;(vorgang) ...);
 *
 *     return statusCombobox;
 *   }
 * }
 * </pre>
 *
 * @param <T>
 *          Der darzustellende Datentyp
 */
public class AnnotatedValue<T extends Comparable<T>> implements Comparable<AnnotatedValue<T>> {

  /**
   * Equality, hash code and ordering all use this value alone; two instances with the same value
   * but different annotations are equal.
   */
  private final T              _value;
  private final List<String> _annotations;

  /**
   * Erzeugt einen neuen annotierten Wert durch Angabe des darzustellenden Wertes und dessen Annotationen.
   *
   * @param value
   *          Wert
   * @param annotations
   *          Annotierungen des Wertes
   */
  public AnnotatedValue(final T value, final String ... annotations) {
    _value = value;
    // A null varargs array becomes an empty list. Arrays.asList is backed by the caller's array,
    // so later changes to that array show through.
    _annotations = annotations == null ? Collections.<String>emptyList() : Arrays.asList(annotations);
  }

  /**
   * Darzustellender Wert
   *
   * @return Wert
   */
  public T getValue() {
    return _value;
  }

  /**
   * Annotationen
   *
   * @return Annotationen
   */
  public List<String> getAnnotations() {
    // Wraps on each call, so callers cannot change the list through the getter, though the backing
    // array still can.
    return Collections.unmodifiableList(_annotations);
  }

  /**
   * Vergleich anhand des ummantelten Wertes
   *
   * @param o
   *          zu vergleichendes Objekt
   *
   * @return Vergleich
   */
  @Override
  public int compareTo(final AnnotatedValue<T> o) {
    // Throws NullPointerException when either wrapped value is null.
    return _value.compareTo(o.getValue());
  }

  /**
   * Gleichheit anhand des ummantelten Wertes
   *
   * @param obj
   *          zu vergleichendes Objekt
   *
   * @return <code>true</code> bei Gleichheit, <code>false</code> sonst
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    else if (obj instanceof AnnotatedValue<?>) {
      final AnnotatedValue<?> other = (AnnotatedValue<?>) obj;

      // Compares only the wrapped values, so an instance may equal one whose value has another
      // type parameter.
      return _value.equals(other .getValue());
    }
    else {
      return false;
    }
  }

  /**
   * HashCode
   */
  @Override
  public int hashCode() {
    // Adding 17 keeps this consistent with equals, because it depends only on the value; it throws
    // on a null value.
    return _value.hashCode() + 17;
  }

  /**
   * String-Darstellung
   *
   * @return Annotations-String
   */
  @Override
  public String toString() {
    // Without annotations the result is just the value's own text, with no parentheses.
    if (_annotations.size() == 0) {
      return _value.toString();
    }

    final StringBuilder builder = new StringBuilder();

    builder.append(_value).append(" (");
    String delimiter = "";

    for (String annotation : _annotations) {
      builder.append(delimiter).append(annotation);

      // The separator is written as space then comma, so "A" with "x","y" gives "A (x ,y)".
      delimiter = " ,";
    }

    builder.append(")");

    return builder.toString();
  }
}
