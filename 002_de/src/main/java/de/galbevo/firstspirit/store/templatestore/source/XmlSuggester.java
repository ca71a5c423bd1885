package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XML Autovervollständigung.
 * Funktioniert im Zusammenspiel mit einem {@link CompletionModel}, welcher Wissen über
 * das verfügbare Template-Modell besitzt und entsprechende Vorschläge liefern kann.
 */
public class XmlSuggester extends XmlSuggestionsTokenizer implements Suggester {
  private final CompletionModel _model;

  /**
   * Erzeugt einen XmlSuggester für das angegebene {@link CompletionModel}.
   *
   * @param model Model, welches Wissen über die verfügbaren XML-Strukturen besitzt.
   */
  XmlSuggester(final CompletionModel model) {
    _model = model;
  }

  protected CompletionModel getModel() {
    return _model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Suggestion> suggest(final String text, final int caret) {

    // Comments are blanked to spaces before tokenizing, so offsets still match caret. Null means
    // the caret is in no tag; no suggestions are made unless the innermost node is still being
    // typed.
    XmlNode position = getCurrentPosition(text, caret);
    if (position != null && position.typing) {

      List<Suggestion> suggestions = new ArrayList<Suggestion>();

      // Checked in order: a tag the model knows gets attribute suggestions, even if it is a
      // closing tag. Otherwise a closing tag gets its end suggestion. Otherwise element names are
      // offered only when the caret sits right after the name.
      if (_model.isKnown(position)) {
        // Tag Attribute vorschlagen
        suggestions.addAll(getAttributeSuggestions(caret, position));
      } else if (position.ending) {
        // Schließendes Element vorschlagen
        Suggestion endSuggestion = getEndSuggestion(position);
        if (endSuggestion != null) {
          suggestions.add(endSuggestion);
        }
      } else if (caret == position.start + 1 + position.name.length()) {
        // Element Name vorschlagen
        suggestions.addAll(getElementSuggestions(text, position));
      }
      // An empty result always maps to the shared immutable empty list, never to a fresh list.
      if (!suggestions.isEmpty()) {
        Collections.sort(suggestions, new Suggestion.SortByName());
        return suggestions;
      }
    }

    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReferenceString findReference(final String line, final int position) {
    // !!! Keine Funktion durch Referenzen für XML !!!
    return null;
  }

  /**
   * Walks outward from the nearest ancestor and returns the first one whose name starts with the
   * typed text, ignoring case. Returns null if no ancestor fits.
   */
  private Suggestion getEndSuggestion(final XmlNode position) {
    for (XmlNode parent = position.parent; parent != null; parent = parent.parent) {
      String name = parent.name;
      if (StringUtil.startsWithIgnoreCase(name, position.name)) {
        SuggestionContent completion = new SuggestionContent();
        // The negative offset means the typed name is replaced, not appended to. Example: typed
        // "sec" under parent "section" gives relative -3 plus "section>".
        completion.setRelative(-position.name.length());
        completion.append(name);
        completion.append(">");
        return Suggestion.builder().label("<b>" + name + "</b>").search(name).content(completion).create();
      }
    }
    return null;
  }

  /**
   * Only suggested when the parent is known to the model. A root element with no parent gets no
   * suggestions.
   */
  private List<Suggestion> getElementSuggestions(String text, XmlNode position) {
    List<Suggestion> suggestions = new ArrayList<Suggestion>();

    // gültige Unterknoten vorschlagen
    if (position.parent != null && _model.isKnown(position.parent)) {
      for (final CompletionModel.ElementSuggestion entry : _model.getElementSuggestions(position.parent, position.name)) {
        // Einrückung des neuen Tags der Einrückung entsprechen lassen
        String substring = text.substring(text.lastIndexOf('\n', position.start) + 1, position.start);
        String indentation = "";
        if (substring.matches("\\s*")) {
          indentation = substring;
        }
        suggestions.add(Suggestion.builder()
            .label("<b>" + entry.getName() + "</b>")
            .search(entry.getName())
            .description(entry.getDescription())
            .deprecated(entry.isDeprecated())
            .content(getGomSuggestion(entry, position, indentation)).create());
      }
    }
    return suggestions;
  }

  /**
   * Builds the full insert text for one element, with mandatory attributes and mandatory children.
   */
  private SuggestionContent getGomSuggestion(final CompletionModel.ElementSuggestion entry, final XmlNode position, final String indentation) {
    SuggestionContent suggestion = new SuggestionContent();
    appendGomSuggestion(suggestion, entry, position, indentation);
    return suggestion;
  }

  /**
   * A non-null position is the element being typed, so only its name is replaced. A null position
   * is a nested mandatory child, which starts on its own indented line. Recursion has no depth
   * bound, so a model whose mandatory children form a cycle would never end.
   */
  private void appendGomSuggestion(final SuggestionContent sugg, final CompletionModel.ElementSuggestion entry, final XmlNode position, final String indentation) {
    if (position != null) {
      sugg.setRelative(-position.name.length());
      sugg.append(entry.getName());
    } else {
      sugg.append('\n');
      sugg.append(indentation);
      sugg.append('<');
      sugg.append(entry.getName());
    }
    for (final CompletionModel.AttributeSuggestion attr : entry.getAttributes()) {
      // Only mandatory attributes, or ones with an implied value, are written out. The value used
      // is the default if non-empty, then the implied value, then a cursor mark telling the two
      // kinds apart.
      if (attr.isMandatory() || attr.getImpliedValue() != null) {
        sugg.append(' ');
        sugg.append(attr.getName());
        sugg.append("=\"");
        if (attr.getDefaultValue() != null && !attr.getDefaultValue().isEmpty()) {
          sugg.append(attr.getDefaultValue());
        } else if (attr.getImpliedValue() != null && !attr.getImpliedValue().isEmpty()) {
          sugg.append(attr.getImpliedValue());
        } else if (attr.isMandatory()) {
          sugg.addCursor(SuggestionContent.CursorType.MANDATORY);
        } else {
          sugg.addCursor(SuggestionContent.CursorType.IMPLIED_BUT_EMPTY);
        }
        sugg.append('"');
      }
    }
    final List<CompletionModel.ElementSuggestion> children = entry.getChildren();
    // An element with no children and no embedded content is closed as " />".
    if (children.isEmpty() && !entry.hasEmbeddedXml() && !entry.hasEmbeddedText()) {
      sugg.append(" />");
    } else {
      sugg.append('>');
      boolean childAppended = false;
      for (final CompletionModel.ElementSuggestion child : children) {
        if (child.isMandatory()) {
          childAppended = true;
          appendGomSuggestion(sugg, child, null, indentation + "  ");
        }
      }
      // Without a mandatory child, the cursor goes between the start and end tags.
      if (!childAppended) {
        sugg.addCursor(SuggestionContent.CursorType.CHILD_NODE);
      }
      // The end tag goes on its own line only when there can be child content. Text-only elements
      // keep the end tag on the same line.
      if (!children.isEmpty() || entry.hasEmbeddedXml()) {
        sugg.append('\n');
        sugg.append(indentation);
      }
      sugg.append("</");
      sugg.append(entry.getName());
      sugg.append('>');
    }
  }

  /**
   * invoid is true when the caret is past the tag name and on no attribute. Then all attributes
   * are offered. Only the first attribute span holding the caret is looked at.
   */
  private List<Suggestion> getAttributeSuggestions(int caret, final XmlNode position) {
    List<Suggestion> suggestions;
    suggestions = new ArrayList<Suggestion>();
    boolean invoid = caret > position.start + 1 + position.name.length();
    for (final XmlAttribute attr : position.attributes) {
      if (caret >= attr.start && caret <= attr.end) {
        invoid = false;
        // The caret is right after a name that has no "=" value yet, so the attribute name is
        // completed.
        if (caret == attr.start + attr.name.length() && attr.value == null) {
          // Attributnamen vervollständigen
          suggestions.addAll(getAttributeSuggestions(position, attr.name));
        } else if (attr.value != null && caret == attr.end - 1) {
          CompletionModel.AttributeSuggestion attribute = _model.getAttribute(position, attr.name);
          if (attribute != null) {
            List<CompletionModel.AttributeValueSuggestion> values = attribute.getValues();
            if (values != null) {
              for (final CompletionModel.AttributeValueSuggestion value : values) {
                if (StringUtil.startsWithIgnoreCase(value.getName(), attr.value)) {
                  SuggestionContent completion = new SuggestionContent();
                  // Replaces the value typed so far, matched by prefix with case ignored.
                  completion.setRelative(-attr.value.length());
                  completion.append(value.getName());

                  suggestions.add(Suggestion.builder()
                      .label("<b>" + value.getName() + "</b>")
                      .search(value.getName())
                      .description(value.getDescription())
                      .deprecated(value.isDeprecated())
                      .content(completion).create());

                }
              }
            }
          }
        }
        break;
      }
    }
    if (invoid) {
      suggestions.addAll(getAttributeSuggestions(position, null));
    }
    return suggestions;
  }

  /**
   * A null startsWithName asks the model for all attributes and inserts with no replacement.
   */
  private List<Suggestion> getAttributeSuggestions(final XmlNode position, String startsWithName) {
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    for (CompletionModel.AttributeSuggestion attribute : _model.getAttributeSuggestions(position, startsWithName)) {
      SuggestionContent completion = new SuggestionContent();
      if (startsWithName != null) {
        completion.setRelative(-startsWithName.length());
      }
      completion.append(attribute.getName() + "=\"");
      // Attributes with a fixed value list get a cursor, not their default, so the value list can
      // be offered next.
      if (attribute.getValues() != null) {
        completion.addCursor();
      } else if (attribute.getDefaultValue() != null && !attribute.getDefaultValue().isEmpty()) {
        completion.append(attribute.getDefaultValue());
      } else {
        completion.addCursor();
      }
      completion.append('"');

      suggestions.add(Suggestion.builder()
          .label("<b>" + attribute.getName() + "</b>")
          .search(attribute.getName())
          .description(attribute.getDescription())
          .deprecated(attribute.isDeprecated())
          .content(completion).create());

    }
    return suggestions;
  }

  /**
   * Interface für ein Modul, das Wissen über die verfügbaren XML-Strukturen besitzt.
   */
  public interface CompletionModel {

    /**
     * Liefert true, wenn der übergebene {@link XmlNode} bekannt ist.
     * Beim Autovervollständigen wird gecheckt, ob es sich bei dem parent-Objekt (Vater)
     * um einen bekannten {@link XmlNode} handelt:
     * Bei gültigen Vätern werden dann Unterknoten vorgeschlagen, bei bekannten Knoten Attribute u.ä.
     *
     * @param node Der Knoten, der zu prüfen ist.
     *
     * @return true, wenn der Knoten bekannt ist.
     */
    boolean isKnown(XmlNode node);

    /**
     * Liefert eine Liste von Unterknoten für den angegebenen Vater, die den bisher getippten Namen annehmen können.
     *
     * @param parent Der Vater, dessen Unterknoten zurückgeliefert werden sollen.
     * @param prefix Der bisher eingetragene Name des Unterknoten.
     *
     * @return Liste der Unterknotenvorschläge, die dafür geeignet wären.
     */
    List<ElementSuggestion> getElementSuggestions(XmlNode parent, String prefix);

    /**
     * Liefert den Attributvorschlag für den dazugehörigen Elternknoten.
     *
     * @param parent Der Knoten, dessen Attributvorschlag zurückgeliefert werden soll.
     * @param name   Der Name des Attributes.
     *
     * @return Der Attributvorschlag oder null.
     */
    AttributeSuggestion getAttribute(XmlNode parent, String name);

    /**
     * Liefert eine Liste von Attributvorschlägen für den dazugehörigen Elternknoten.
     *
     * @param parent Der Knoten, dessen Attributvorschlage zurückgeliefert werden sollen.
     * @param prefix Der bisher eingetragene Name des Attributes.
     *
     * @return Liste der Attributvorschläge, die dafür geeignet wären.
     */
    List<AttributeSuggestion> getAttributeSuggestions(XmlNode parent, String prefix);

    /**
     * Basis-Interface für XML-Attribute oder Elemente.
     */
    interface XmlSuggestion {
      /**
       * Name des Attributes oder Elements.
       *
       * @return XML-Name
       */
      String getName();

      /**
       * Beschreibung des jeweiligen Objektes.
       *
       * @return Beschreibung oder null.
       */
      String getDescription();

      /**
       * Signalisiert, ob das Objekt deprecated ist, also nicht mehr verwendet werden sollte.
       *
       * @return true, wenn das Objekt deprecated ist.
       */
      boolean isDeprecated();
    }

    interface AttributeSuggestion extends XmlSuggestion {
      /**
       * Falls das Attribut auf eine bestimmte Liste an Werten festgelegt ist,
       * wird diese zurückgeliefert.
       *
       * @return Gültige Attribut-Werte
       */
      List<AttributeValueSuggestion> getValues();

      /**
       * Falls für das Attribut ein Standard-Wert definiert ist, wird dieser zurückgeliefert.
       *
       * @return Default-Wert des Attributes oder null.
       */
      String getDefaultValue();

      /**
       * Falls im XML-Schema ein expliziter Fest-Wert definiert ist, wird dieser zurückgeliefert.
       *
       * @return Müssender Wert des Attributes oder null.
       */
      String getImpliedValue();

      /**
       * @return true, wenn das Attribut zwingend angegeben werden muss.
       */
      boolean isMandatory();
    }

    interface AttributeValueSuggestion extends XmlSuggestion {
    }

    interface ElementSuggestion extends XmlSuggestion {
      /**
       * @return Liste der verfügbaren Attribute.
       */
      List<AttributeSuggestion> getAttributes();

      /**
       * @return Liste aller erlaubten (gekapselten) Unterknoten.
       */
      List<ElementSuggestion> getChildren();

      /**
       * @return true, wenn es sich hier um einen String-Container handelt, in welchem XML-Daten entnommen werden.
       */
      boolean hasEmbeddedXml();

      /**
       * @return true, wenn es sich hier um einen String-Container handelt, in welchem reiner Text steht.
       */
      boolean hasEmbeddedText();

      /**
       * Gibt an, ob das Element zwingend innerhalb des parent-Knotens vorkommen muss.
       * Zwingende Unterknoten werden beim Vorschlag des Vaters direkt mit erzeugt.
       *
       * @return true, wenn das Element zwingend vorkommen muss.
       */
      boolean isMandatory();
    }
  }
}
