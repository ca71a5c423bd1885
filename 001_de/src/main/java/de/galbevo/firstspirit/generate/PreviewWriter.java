/*
 * Wraps a Writer. While the preview has template inspection on in HTML mode, it adds a
 * data-fs-template-id attribute to each opening tag, plus data-fs-source-template in the WEBEDIT
 * environment. Attributes are added only while a template or format template is the source object.
 * write scans characters one by one through BufferedCharWriter, which passes unchanged text on in
 * runs and lets attributes be inserted between characters already read. The tag state fields
 * survive across write calls, so a tag split over two writes is still recognised.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.FsTemplateIdentifier;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that adds template identification attributes to opening html tags
 * while template inspection is active in html mode of a preview production.
 */
public class PreviewWriter extends Writer {

    private final Writer _delegate;

    private final PreviewProduction _preview;

    private FsTemplateIdentifier _tagIdentifier;

    /**
     * Set on '<' and cleared once the tag name ends or scanning stops.
     */
    private boolean _tagStart;

    /**
     * True once a letter has followed '<'.
     */
    private boolean _tagValid;

    public PreviewWriter (Writer writer, PreviewProduction preview) {
        _delegate = writer;
        _preview = preview;
    }

    public Writer getDelegate () {
        return _delegate;
    }

    public void write (final char[] cbuf, final int off, final int len) throws IOException {
        BufferedCharWriter bw = new BufferedCharWriter(_delegate, cbuf, off, len);
        while (bw.hasNext()) {
            char c = bw.peek();
            if (_preview.isTemplateInspection() && _preview.isHtmlMode()) {
                if (c == '<') {
                    _tagStart = true;
                    _tagValid = false;
                    // The identifier is taken at '<', so it records the source position where the
                    // tag begins.
                    _tagIdentifier = getTemplate();
                } else if (_tagStart) {
                    // A tag name must start with a letter, and digits count only after that: "<h1"
                    // qualifies, but "<1" and "</div" do not, since '/' ends the scan.
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (_tagValid && c >= '0' && c <= '9')) {
                        _tagValid = true;
                    } else {

                        // The current character has only been peeked, so the flush inside insert
                        // stops before it: "<p>" becomes "<p data-fs-template-id=\"…\">". A name
                        // followed by a newline or '/' gets no attribute.
                        if (_tagValid && (c == ' ' || c == '>') && _tagIdentifier != null) {
                            char[] ins = (" data-fs-template-id=\"" + _tagIdentifier.getId() + '"').toCharArray();
                            bw.insert(ins, 0, ins.length);
                            if (_preview.is(BaseContext.Env.WEBEDIT)) {
                                ins = (" data-fs-source-template=\"" + _tagIdentifier.getTemplateId() + '"').toCharArray();
                                bw.insert(ins, 0, ins.length);
                            }
                        }

                        _tagStart = false;
                        _tagValid = false;
                        _tagIdentifier = null;
                    }
                }
            } else {
                // Leaving inspection or HTML mode drops any half-scanned tag.
                _tagStart = false;
                _tagValid = false;
                _tagIdentifier = null;
            }
            bw.next();
        }
        // Passes on the characters read after the last insertion.
        bw.flush();
    }

    public void flush () throws IOException {
        _delegate.flush();
    }

    public void close () throws IOException {
        _delegate.close();
    }

    private FsTemplateIdentifier getTemplate () {
        Object source = _preview.getSourceObject();
        // Other source objects yield null, and tags then get no attributes.
        if (source instanceof Template || source instanceof FormatTemplate) {
            long id = ((IDProvider) source).getId();
            long tsid = _preview.getTemplateSet().getId();
            int line = _preview.getCurrentSourceLine();
            int column = _preview.getCurrentSourceColumn();
            return new FsTemplateIdentifier(id, tsid, line, column);
        }
        return null;
    }

    /**
     * A view over the caller's array: _cbufread is the last consumed index and _cbufwritten the
     * last index handed to the writer, both starting at off - 1, meaning none yet.
     */
    private static class BufferedCharWriter {

        private final Writer _writer;

        private final char[] _cbuf;

        private int _cbufread;

        private int _cbufwritten;

        private int _cbufmax;

        BufferedCharWriter (Writer writer, char[] cbuf, int off, int len) {
            _writer = writer;
            _cbuf = cbuf;
            _cbufread = off - 1; // buffer pointer, read
            _cbufwritten = off - 1; // buffer pointer, written
            _cbufmax = off + len;
        }

        public boolean hasNext () {
            return (_cbufread + 1) < _cbufmax;
        }

        public char peek () throws IndexOutOfBoundsException {
            if ((_cbufread + 1) < _cbufmax) {
                return _cbuf[_cbufread + 1];
            }
            throw new IndexOutOfBoundsException();
        }

        public char next () throws IndexOutOfBoundsException {
            if ((_cbufread + 1) < _cbufmax) {
                return _cbuf[++_cbufread];
            }
            throw new IndexOutOfBoundsException();
        }

        public void insert (char[] cbuf, int off, int len) throws IOException {
            this.flush();
            _writer.write(cbuf, off, len);
        }

        public void flush () throws IOException {
            // write current buffer to delegate
            if (_cbufread > -1 && _cbufread > _cbufwritten) {
                // Writes the range after the last written index through the last read index: with
                // written at 1 and read at 4 it writes indices 2 to 4, length 3.
                final int fromIndex = _cbufwritten + 1;
                final int length = _cbufread - fromIndex + 1;
                _writer.write(_cbuf, fromIndex, length);
                _cbufwritten = _cbufread;
            }
        }

    }

}
