/*
 * Read-only list cell renderer that shows a date field as text, formatted for the display language
 * of the UI context. On the first setValue with form data, it finds the date editor definition by
 * field name through the form data's GOM provider. It builds a DateFormat from that definition's
 * per-language format string, or from the mode's default for the locale. The format is cached and
 * reused for later rows. The formatted text is kept for getStringValue and shown in this class's
 * own borderless text field, which getRendererComponent returns.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDateLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JComponent;

public class GomDateFormDataRenderer extends FormDataValueRenderer<GomDate> {
    private final String _fieldName;
    private String _stringValue;
    /**
     * This is a different component from the inherited one: super.setValue writes to the inherited
     * component, and the formatted date goes into this one.
     */
    private final FsTextField _component;
    private DateFormat _dateFormat;

    private final GadgetActionEvent.GadgetUIContext _uiContext;

    public GomDateFormDataRenderer(GadgetActionEvent.GadgetUIContext uiContext, String fieldName) {
        // Passing false as the editable flag also keeps the base class from reporting the cell as
        // editable.
        super(fieldName, false/*nur lesend*/, GomDate.class);
        this._component = new FsTextField(false);
        this._component.setBorder(null);
        this._component.setAlignmentY(Component.BOTTOM_ALIGNMENT);

        this._fieldName = fieldName;

        _uiContext = uiContext;
    }

    @Override
    public JComponent getRendererComponent(FormData formData, boolean isSelected, boolean hasFocus, int row,
                                           int rowHeight, int column, int columnWidth, Language language) {
        // die Standardvariante
        if (formData == null) {
            return _component;
        }

        return _component;
    }

    @Override
    public boolean isEditable() {
        return false; // immer nur lesender Zugriff, ohne Editor
    }

    @Override
    public JComponent getEditorComponent(FormData value) {
        throw new UnsupportedOperationException("Not an editor");
    }

    @Override
    public Class<GomDate> getType() {
        return GomDate.class;
    }

    @Override
    public String getStringValue() {
        return _stringValue;
    }

    @Override
    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public void setValue(FormData value, Language language) {
        if (value != null) {

            // The base logic records the typed GomDate for getValue before the formatted text is
            // built.
            super.setValue(value, language);
            /* Wir brauchen für das korrekte Datumsformat den GomDate aus dem GomProvider.
            * Nur das Datum selbst bekommen wir aus dem aktuellen FormData */
            if (_dateFormat == null) {
                // The cast needs the form data to be a FormDataImpl. If no date editor is found,
                // the format stays null and the lookup is tried again on the next call.
                final GomEditorProvider gomProvider = ((FormDataImpl) value).getData().getGomProvider();
                final GomDate gomDate = (GomDate) gomProvider.findEditor(_fieldName);
                if (gomDate != null) {
                    _dateFormat = getDateFormat(gomDate);
                }
            }
            _stringValue = getTextFrom(value, language);
            _component.setText(_stringValue);
        }
    }

    /**
     * A non-empty format string from the language info matching the display language's
     * abbreviation takes precedence. For example, dd.MM.yyyy gives a SimpleDateFormat for that
     * locale. A missing info or an empty string falls back to the mode's default format for the
     * locale.
     */
    private DateFormat getDateFormat(GomDate gomDate) {
        final Language displayLanguage = _uiContext.getDisplayLanguage();
        if (displayLanguage == null) {
            // Stops with a message when the UI context has no display language.
            throw new NullPointerException("Expected not null display language.");
        }
        GomDateLangInfo langInfo = gomDate.getLangInfos().resolve(displayLanguage.getAbbreviation());
        final String formatString = langInfo != null ? langInfo.getFormat() : null;

        final Locale locale = displayLanguage.getLocale();
        final DateFormat dateFormat;
        if (formatString == null || formatString.length() == 0) {
            dateFormat = gomDate.mode().getDefaultFormat(locale);
        } else {
            dateFormat = new SimpleDateFormat(formatString, locale);
        }
        return dateFormat;
    }

    private String getTextFrom(final FormData value, final Language language) {
        final FormField<?> ff = value.get(language, _fieldName);
        final Object dateObj = ff.get();

        // An empty field gives null text, which clears the field and is also what getStringValue
        // then returns.
        if(dateObj == null) {
            return null;
        }

        // Uses the cached format, so the field must hold a value that DateFormat can format, such
        // as a Date.
        return _dateFormat.format(dateObj);
    }

}
