/*
 * Provides syntax support for template source: a syntax kit for highlighting, and a check that
 * parses the source in strict mode. A parse error is turned into a Veto whose runnable, when run,
 * works out the error's position, builds a localized message and passes both to the error handler.
 * The broker, template and template set are kept only to build the lexer and to look up messages.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.EditorKit;

import jsyntaxpane.SyntaxKit;
import jsyntaxpane.TemplateLexer;

/**
 * Syntax implementation for templates.
 */
public class TemplateSyntax implements Syntax {

    /**
     * Used both for the lexer in getKit and to fetch the LocalizationAgent when an error message
     * is built.
     */
    private final SpecialistsBroker _broker;
    private final GomSourceProvider _template;
    private final TemplateSet _templateSet;

    /**
     * Creates a template syntax.
     * @param broker The SpecialistsBroker used to obtain other agents.
     * @param template the template to list the rendering types
     * @param templateSet template set to list the rendering types
     */
    public TemplateSyntax(final SpecialistsBroker broker, final GomSourceProvider template, final TemplateSet templateSet) {
        _broker = broker;
        _template = template;
        _templateSet = templateSet;
    }

    /**
     * {@inheritDoc}
     */
    public EditorKit getKit() {
        // Builds a new kit and lexer on every call, each bound to the template and template set
        // given to the constructor.
        return new SyntaxKit(new TemplateLexer(_broker, _template, _templateSet));
    }

    /**
     * {@inheritDoc}
     */
    public void check(final String source, final View view, final ErrorHandler errorHandler) {
        // submits the current source to the template parser
        // any errors the parser recognizes are reported to the error handler via a veto
        try {
            // Nothing is returned on success; any ParsingError is thrown as a Veto for the view,
            // and reporting to the error handler is deferred to the Veto's runnable.
            ParserUtil.parseTemplateInStrictMode(source);
        } catch (final ParsingError e) {
            throw new Veto(view, new Runnable() {
                public void run() {
                    handleParsingError(e, source, errorHandler);
                }
            });
        }
    }

    /**
     * Converts the error's line and column into a character index; -1 gives a null range,
     * otherwise a zero-width range at that index, widened to the error pattern's first match found
     * from the index (group 1 if the pattern has groups, else the whole match). With pattern
     * "a(b)" and "ab" at index 10, the range is 11 to 12. The message is a localized header, a
     * newline, the error text and a trailing period.
     */
    private void handleParsingError(final ParsingError e, final String source, final ErrorHandler errorHandler) {
        final int line = e.getLine();
        final int column = e.getColumn();
        final int index = StringUtil.computeIndexFromLineAndColumn(source, line, column);

        Range range;
        if (index == -1) {
            range = null;
        } else {
            range = new Range(index, index);
            String pattern = e.getPattern();
            if (pattern != null) {
                final Matcher matcher = Pattern.compile(pattern).matcher(source);
                // If the pattern has no match at or after the index, the zero-width range at the
                // index is kept.
                if (matcher.find(index)) {
                    if (matcher.groupCount() > 0) {
                        range = new Range(matcher.start(1), matcher.end(1));
                    } else {
                        range = new Range(matcher.start(), matcher.end());
                    }
                }
            }
        }

        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        final StringBuilder message = new StringBuilder();
        message.append(
            localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.SnippetViewComponent_InvalidSyntax")).append('\n');
        // A localizable error has its message built from its error code and context; any other
        // error falls back to its plain message.
        if (e instanceof LocalizableError) {
            final LocalizableError de = (LocalizableError) e;
            message.append(localizationAgent.parseMessage(de.getErrorCode(), de.getContext()));
        } else {
            message.append(e.getMessage());
        }
        message.append('.');
        errorHandler.handle(message.toString(), range);
    }

}
