/*
 * Maps a caret position inside template source text to the store element or form field the
 * expression under the caret refers to. The result is a ReferenceString whose index and length
 * span that expression's text. resolve cuts out the CMS expression around the caret and wraps it
 * so it parses alone. It then collects the path of parsed elements down to the caret and tries
 * them innermost first against resolvers registered per element class. Resolvers evaluate with one
 * shared GenerationContext whose URL creator builds no URLs but records the last content producer
 * or media it was asked for, so rendering a reference reveals its target.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.access.template.CmsRef;
import de.galbevo.firstspirit.access.template.CmsRender;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.access.template.Text;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.AbstractUrlCreator;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.generate.functions.EditorIdFunction;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.parser.impl.AbstractAccessible;
import de.galbevo.firstspirit.parser.impl.DottedExpression;
import de.galbevo.firstspirit.parser.impl.Identifier;
import de.galbevo.firstspirit.parser.impl.Token;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RenderDefinitionReferences {
  
  private final SpecialistsBroker _broker;
  private final GomSourceProvider _template;
  /**
   * _template may be null, in which case identifier and editor-id lookups yield nothing; a null
   * _templateSet makes the evaluator fall back to the project's first template set.
   */
  private final TemplateSet _templateSet;

  /**
   * Created once and reused by every resolve call; its URL creator keeps the recorded element
   * between calls.
   */
  private final GenerationContext _evaluator;
  /**
   * Keyed by element class; resolve tests each key with isAssignableFrom, so a resolver also
   * serves subclasses of its key.
   */
  private final Map<Class<? extends TemplateElement>, ReferencingTemplateElement<?>> _resolver;

  RenderDefinitionReferences(final SpecialistsBroker broker, final GomSourceProvider template,
                             final TemplateSet templateSet) {
    _broker = broker;
    _template = template;
    _templateSet = templateSet;

    _evaluator = createEvaluator();
    _resolver = new HashMap<Class<? extends TemplateElement>, ReferencingTemplateElement<?>>();

    register(CmsRef.class, new ReferencingTemplateElement<CmsRef>() {
      @Override
      public ReferenceString resolve(final ReferenceResolvingContext context, final CmsRef element) throws Exception {
        final GenerationContext evaluator = context.getEvaluator();
        // Clears what an earlier evaluation recorded, so a null afterwards means this reference
        // made no URL request rather than reporting a stale element.
        evaluator.resetRecentUrlCreatorElement();
        // The result is discarded; only the side effect counts, since rendering the reference asks
        // the recording URL creator for a URL and it keeps the element.
        element.eval(evaluator);
        return resolveReference(context.getTextRange(element), evaluator.getRecentUrlCreatorElement());
      }
    });

    register(CmsRender.class, new ReferencingTemplateElement<CmsRender>() {
      @Override
      public ReferenceString resolve(final ReferenceResolvingContext context, final CmsRender element) throws Exception {
        // A TemplateDocument or Reference result is unwrapped to its IDProvider by
        // resolveReference; any other value yields null.
        return resolveReference(context.getTextRange(element), element.eval(context.getEvaluator()));
      }
    });

    register(Identifier.class, new ReferencingTemplateElement<Identifier>() {
      @Override
      public ReferenceString resolve(final ReferenceResolvingContext context, final Identifier element) throws Exception {
        // The identifier's text is looked up as a form editor name in the template.
        return resolveGomReference(context.getTextRange(element), element);
      }
    });

    register(DottedExpression.class, new ReferencingTemplateElement<DottedExpression>() {
      @Override
      public ReferenceString resolve(final ReferenceResolvingContext context, final DottedExpression element) throws Exception {
        final Expression startExpression = element.getStartExpression();
        // The start is first tried as a form field; if its evaluated value is a store element,
        // that reference replaces the field reference.
        Range startRange = context.getTextRange(startExpression);
        ReferenceString reference = resolveGomReference(startRange, startExpression);
        Object value = startExpression.eval(context.getEvaluator());
        reference = nvl(resolveReference(startRange, value), reference);
        final List<AbstractAccessible> accessibles = element.getAccessibles();
        for(final AbstractAccessible accessible : accessibles) {
          // Index and caret are both relative to the same source string. Once an accessor begins
          // past the caret and something was already found, evaluation stops: for a.b.c with the
          // caret on b, the loop stops at c and returns the reference from b, or from a when b
          // yields none.
          if(indexOf(context.getSource(), accessible) > context.getCaret() && reference != null) {
            break;
          }
          // Each accessor is applied to the previous value, so the chain is evaluated step by
          // step; a null from resolveReference keeps the earlier reference.
          value = accessible.eval(value, context.getEvaluator());
          reference = nvl(resolveReference(context.getTextRange(accessible), value), reference);
        }
        if(reference != null) {
          return reference;
        }
        return null;
      }
    });

    register(EditorIdFunction.class, new ReferencingTemplateElement<EditorIdFunction>() {
      @Override
      public ReferenceString resolve(final ReferenceResolvingContext context, final EditorIdFunction element) throws Exception {
        if(_template != null) {
          // The pair's key is the provider owning the form element the editor id names, and
          // becomes the element of the reference.
          final Pair<GomSourceProvider, GomFormElement> gom = element.evalGomElement(context.getEvaluator(), _template);
          if(gom != null) {
            return createGomElementReference(context.getTextRange(element), gom.getKey(), gom.getValue());
          }
        }
        return null;
      }
    });
  }

  ReferenceString resolve(final String text, final int position) {
    // Null when the caret is not inside an expression, which makes the whole call return null.
    final ContextImpl context = prepareReferenceResolvingContext(text, position);
    if(context != null) {
      String expression = context.getSource();
      TemplateDocument document = ParserUtil.parseTemplate(expression);
      document.setSourceObject(_template);
      // Path from the document root down to the innermost element at the caret, or null when
      // nothing matches.
      List<TemplateElement> element = getElementAt(document, expression, context.getCaret());
      if(element != null) {
        try {
          // Reversed so the innermost element is tried first and the most specific reference wins.
          Collections.reverse(element);
          LOOP:
          for(final TemplateElement entry : element) {
            // Only the first key, in HashMap iteration order, that the element's class is
            // assignable to is used; if its resolver returns null, the next element outward is
            // tried.
            for(final Class<? extends TemplateElement> key : _resolver.keySet()) {
              if(key.isAssignableFrom(entry.getClass())) {
                ReferencingTemplateElement resolver = _resolver.get(key);
                ReferenceString reference = resolver.resolve(context, entry);
                if(reference != null) {
                  return reference;
                }
                continue LOOP;
              }
            }
          }
        } catch(Exception e) {
          // Any exception from a resolver ends the whole lookup with null; outer elements are not
          // tried.
          return null;
        }
      }
    }
    return null;
  }

  private ContextImpl prepareReferenceResolvingContext(final String text, final int position) {
    // Stays -1 when no open token occurs at or before the position.
    int expressionIndex = -1;
    for(final Token token : RenderDefinitionUtil.TOKEN_CMS_OPEN) {
      // lastIndexOf from the position finds the nearest occurrence at or before the caret; the
      // maximum over all open tokens picks the closest expression start.
      final int index = text.lastIndexOf(token.getText(), position);
      if(index > -1) {
        expressionIndex = Math.max(expressionIndex, index);
      }
    }

    final String closeToken = RenderDefinitionUtil.TOKEN_CMS_CLOSE.getText();
    int exprEnd = text.indexOf(closeToken, expressionIndex) + closeToken.length();
    // The caret must lie strictly after the expression start and before its exclusive end. E.g. an
    // open token at 10 and a two-character close token at 30 give exprEnd 32; position 15 passes
    // with expressionCaret 5, while position 10 fails.
    if(expressionIndex > -1 && expressionIndex < exprEnd && position > expressionIndex && position < exprEnd) {
      int expressionCaret = position - expressionIndex;
      String expression = text.substring(expressionIndex, exprEnd);
      // An elsif fragment does not parse alone, so an if with a false condition is prepended;
      // moving expressionIndex back and the caret forward by the prefix length keeps source
      // offsets mapping onto the original text.
      if(expression.startsWith(Token.TOKEN_CMS_ELSIF.getText())) {
        String prefix = Token.TOKEN_CMS_IF.getText() + Boolean.FALSE + Token.TOKEN_CLOSE.getText();
        expression = prefix + expression;
        expressionIndex -= prefix.length();
        expressionCaret += prefix.length();
      }

      // An opened if or for block gets its end token appended so the parser sees a closed block;
      // appending at the end leaves all earlier offsets unchanged.
      if(expression.startsWith(Token.TOKEN_CMS_IF.getText())) {
        expression += Token.TOKEN_CMS_END_IF.getText();
      }

      if(expression.startsWith(Token.TOKEN_CMS_FOR.getText())) {
        expression += Token.TOKEN_CMS_END_FOR.getText();
      }

      return new ContextImpl(expression, expressionIndex, expressionCaret);
    }
    return null;
  }

  private <T extends TemplateElement> void register(final Class<T> type, final ReferencingTemplateElement<T> resolver) {
    _resolver.put(type, resolver);
  }

  private ReferenceString resolveGomReference(final Range range, final TemplateElement element) {
    if(_template != null) {
      // Null when the template has no form editor named by the element's text.
      final GomFormElement gom = _template.getGomProvider().findEditor(element.toString());
      if(gom != null) {
        return createGomElementReference(range, _template, gom);
      }
    }
    return null;
  }

  private GenerationContext createEvaluator() {
    // Expressions are evaluated in the project's master language.
    final Language language = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
    final UserService userService = _broker.requireSpecialist(StoreAgent.TYPE)
        .getStore(Store.Type.TEMPLATESTORE)
        .getUserService();
    final GenerationContext evaluator = new GenerationContext(userService, false);
    // Errors written during evaluation go to a throwaway in-memory writer.
    evaluator.setErrorOut(new StringWriter());
    evaluator.setLanguage(language);
    if(_templateSet != null) {
      evaluator.setTemplateSet(_templateSet);
    } else {
      // Without a given template set, the first one the project lists is used.
      evaluator.setTemplateSet(_broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0));
    }
    return evaluator;
  }

  private static <T> T nvl(final T value, final T fallback) {
    if(value != null) {
      return value;
    }
    return fallback;
  }

  private static ReferenceString resolveReference(final Range range, Object reference) {
    // A document is reduced to its source object and a link reference to its target before the
    // check, so both can end as plain store elements.
    if(reference instanceof TemplateDocument) {
      reference = ((TemplateDocument) reference).getSourceObject();
    } else if(reference instanceof Reference) {
      reference = ((Reference) reference).getTarget();
    }
    if(reference instanceof IDProvider) {
      return createElementReference(range, (IDProvider) reference);
    }
    return null;
  }

  private static ElementReferenceString createElementReference(final Range range, final IDProvider reference) {
    // Range end is exclusive, so length is end minus start; e.g. start 12, end 17 gives index 12,
    // length 5.
    return new ElementReferenceString(range.start, range.end - range.start, reference);
  }

  private static GomElementReferenceString createGomElementReference(final Range range, final IDProvider reference,
                                                                     final GomElement gom) {
    return new GomElementReferenceString(range.start, range.end - range.start, reference, gom);
  }

  /**
   * The element's toString may lay out whitespace differently from the text, so only
   * non-whitespace characters are counted: with text "a . b" at the element and toString "a.b",
   * three are counted and endIndex stops just after b, giving length 5. textOffset shifts the
   * result into full-text coordinates; an element that cannot be located gets the whole text's
   * range.
   */
  private static Range getTextRange(final String text, final int textOffset, final TemplateElement source) {
    final int index = indexOf(text, source);
    if(index > -1) {
      final String sourceText = source.toString();
      int sourceTextChars = 0;
      for(int i = 0; i < sourceText.length(); i++) {
        if(!RenderDefinitionUtil.isWhitespaceCharacter(sourceText.charAt(i))) {
          sourceTextChars++;
        }
      }
      int endIndex = index;
      // endIndex also stops at the end of text, so a text too short yields a range ending there.
      for(int textChars = 0; endIndex < text.length() && textChars < sourceTextChars; endIndex++) {
        if(!RenderDefinitionUtil.isWhitespaceCharacter(text.charAt(endIndex))) {
          textChars++;
        }
      }
      return new Range(textOffset + index, textOffset + endIndex);
    }
    return new Range(textOffset, textOffset + text.length());
  }

  private static int indexOf(final String text, final TemplateElement entry) {
    // Source line and column are 1-based; the helper takes 0-based values.
    return indexOf(text, entry.getSourceLine() - 1, entry.getSourceColumn() - 1);
  }

  /**
   * Walks to the row-th newline and adds the column; e.g. in "ab\ncd" row 1, column 1 gives 4, the
   * d. Returns -1 when text has fewer newlines than row.
   */
  private static int indexOf(final String text, final int row, final int column) {
    if(row == 0) {
      return column;
    }

    int n = 0;
    for(int i = 0; i < row; i++) {
      n = text.indexOf('\n', n + 1);
    }

    if(n > -1) {
      return n + 1 + column;
    }
    return -1;
  }

  private static List<TemplateElement> getElementAt(final TemplateElement node, final String text,
                                                    final int position) {
    // Turns the absolute position into the 1-based row and column parsed elements carry; e.g. in
    // "ab\ncd" position 4 gives row 2, since one newline precedes it, and column 2.
    int row = 0;
    int n = 0;
    while(n > -1 && n < position) {
      row++;
      n = text.indexOf('\n', n + 1);
    }
    n = text.lastIndexOf('\n', position) + 1;
    int column = 1 + position - n;
    return getElementAt(Collections.<TemplateElement>emptyList(), node, row, column);
  }

  /**
   * Descends into the last child starting at or before the caret, relying on children being in
   * source order, and carries the path from the root. When no child starts that early the node
   * itself is checked. A null from a descent is returned unchanged, so neither a sibling nor the
   * parent is tried instead.
   */
  private static List<TemplateElement> getElementAt(final List<TemplateElement> parentPath,
                                                    final TemplateElement node,
                                                    final int row, final int col) {
    final List<TemplateElement> nodePath = new ArrayList<TemplateElement>();
    nodePath.addAll(parentPath);
    nodePath.add(node);

    int count = node.getChildCount();
    if(count > 0) {
      int index = 0;
      while(index < count) {
        TemplateElement child = node.getChildAt(index);
        if(isAfter(child, row, col)) {
          break;
        }
        index++;
      }

      if(index > 0) {
        return getElementAt(nodePath, node.getChildAt(index - 1), row, col);
      }
    }

    if(isMatch(node, row, col)) {
      return nodePath;
    }
    return null;
  }

  private static boolean isAfter(final TemplateElement node, final int row, final int col) {
    return (row < node.getSourceLine() || (row == node.getSourceLine() && col < node.getSourceColumn()));
  }

  /**
   * A node matches when it starts at or before the caret. A Text node must also contain it: its
   * text is walked to the caret's row, failing if the text has fewer lines, and the caret column
   * may not exceed the node's start column plus the characters from that line's start to the
   * text's end.
   */
  private static boolean isMatch(final TemplateElement node, int row, int col) {
    if(!isAfter(node, row, col)) {
      if(node instanceof Text) {
        final String text = node.toString();
        row -= node.getSourceLine();
        int offset = 0;
        while(row > 0) {
          offset = text.indexOf('\n', offset) + 1;
          if(offset == 0) {
            return false;
          }
          row--;
        }

        if(col > node.getSourceColumn() + text.length() - offset) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private interface ReferencingTemplateElement<T extends TemplateElement> {
    /**
     * Returns null when the element refers to nothing; thrown exceptions are absorbed by resolve.
     */
    ReferenceString resolve(final ReferenceResolvingContext context, final T element) throws Exception;

    interface ReferenceResolvingContext {
      GenerationContext getEvaluator();

      /**
       * The possibly wrapped expression text, not the whole template.
       */
      String getSource();

      /**
       * Position in the full text that index 0 of the source maps to; after an elsif prefix it
       * lies before the expression and can be negative.
       */
      int getOffset();

      /**
       * Caret position relative to the source.
       */
      int getCaret();

      Range getTextRange(TemplateElement element);
    }
  }

  /**
   * Non-static so each context hands out the enclosing instance's single evaluator.
   */
  private class ContextImpl implements ReferencingTemplateElement.ReferenceResolvingContext {
    private final String _source;
    private final int _offset;
    private final int _caret;

    private ContextImpl(final String source, final int offset, final int caret) {
      _source = source;
      _offset = offset;
      _caret = caret;
    }

    @Override
    public GenerationContext getEvaluator() {
      return _evaluator;
    }

    @Override
    public String getSource() {
      return _source;
    }

    @Override
    public int getOffset() {
      return _offset;
    }

    @Override
    public int getCaret() {
      return _caret;
    }

    @Override
    public Range getTextRange(final TemplateElement element) {
      return RenderDefinitionReferences.getTextRange(_source, _offset, element);
    }
  }

  /**
   * Evaluation context for reference lookup only: no preview, no base path, no file handles, and a
   * URL creator that records targets instead of building URLs.
   */
  private static class GenerationContext extends AbstractGenerationContext {
    private final UrlCreatorImpl _urlCreator;

    GenerationContext(UserService userService, boolean release) {
      super(userService, release);
      // The creator is kept in a field so its recorded element can be reset and read;
      // createUrlCreator returns this same instance.
      setUrlCreator(_urlCreator = new UrlCreatorImpl());
    }

    @Override
    public Object invokeMethod(final Object instance, final String methodName, final List<Object> args) throws Exception {
      // A failing method call yields null instead of aborting, so evaluation of a partly written
      // expression goes on and resolvers see a null value.
      try {
        return super.invokeMethod(instance, methodName, args);
      } catch(RuntimeException e) {
        return null;
      }
    }

    @Override
    protected UrlCreator createUrlCreator(final UserService remoteUserService,
                                          final RemoteProjectConfiguration remoteProjectConfiguration) {
      return _urlCreator;
    }

    void resetRecentUrlCreatorElement() {
      _urlCreator._recentElement = null;
    }

    IDProvider getRecentUrlCreatorElement() {
      return _urlCreator._recentElement;
    }

    @Override
    public boolean isPreview() {
      return false;
    }

    @Override
    public String getBasePath() {
      return null;
    }

    @Override
    public FileHandle getFileHandle(final String path) throws IOException {
      return null;
    }

    /**
     * Each URL or media path request records the content producer or media and returns an empty
     * string.
     */
    private static class UrlCreatorImpl extends AbstractUrlCreator {
      private IDProvider _recentElement;

      @Override
      protected String getUrl(final ContentProducer contentProducer, final int mode, final TemplateSet templateSet,
                              final Language lang, final String pageSuffix) {
        _recentElement = contentProducer;
        return "";
      }

      @Override
      protected String getRelativeUrl(final Media media, final Language lang, final Resolution res) throws IOException {
        _recentElement = media;
        return "";
      }

      @Override
      protected String getPath(final StringBuilder buffer, final Media media, final Language lang,
                               final Resolution res) throws IOException {
        _recentElement = media;
        return "";
      }

      /**
       * Does nothing, so no path text is built.
       */
      @Override
      protected void appendPath(final StringBuilder buffer, final String type, final Language language,
                                final String name, final String extension) {
      }
    }
  }
}
