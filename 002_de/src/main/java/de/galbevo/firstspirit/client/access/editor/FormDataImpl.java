/*
 * Exposes a store Data object as form data by handing fields, form, modified flag and release flag
 * to a DataWrappingFormData that is rebuilt on each setData call. The template is known either as
 * a Template object or, when that is null, as a plain UID string. An optional Long id is held
 * separately, and saving runs the save hooks of the wrapped data.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.util.Objects;

public class FormDataImpl implements IdProvidingFormData, IdModifiable, SaveHook {
    /**
     * Form data without fields: every get call throws NoSuchFormFieldException, and getForm
     * returns a new empty GomModule on each call.
     */
    public static final FormData EMPTY_FORMDATA = new FormData() {
        @Override
        public GomEditorProvider getForm() {
            return new GomModule();
        }

        @Override
        public FormField<?> get( final Language language, final String fieldName ) throws NoSuchFormFieldException {
            throw new NoSuchFormFieldException( fieldName );
        }
    };

    private Long _longId;
    private Template _template;
    private String _templateUid;
    private DataWrappingFormData _delegate;

    /**
     * Only the UID is kept here and the template stays null, so getTemplate returns null and
     * refresh throws until setTemplate is called. A warning is logged on every use of this
     * constructor.
     */
    public FormDataImpl( final Data data, final String templateUid ) {
        _templateUid = templateUid;
        this.setData( data );

        Logging.logWarning( "Created form data with invalid template uid='" + _templateUid + "'", FormDataImpl.class );
    }

    public FormDataImpl( final Data data, final Template template ) {
        this.setData( data );
        // A null template throws NullPointerException with this message; the data has already been
        // wrapped by then.
        _template = Objects.requireNonNull( template, "'template' should never be null." );
    }

    @Override
    public Template getTemplate() {
        return _template;
    }

    public void setTemplate( final Template template ) {
        _template = template;
    }

    /**
     * A set template takes precedence: the stored UID string is returned only while _template is
     * null, including after setTemplate(null).
     */
    public String getTemplateUid() {
        if ( _template == null ) {
            return _templateUid;
        } else {
            return _template.getUid();
        }
    }

    @Override
    public GomEditorProvider getForm() {
        return _delegate.getForm();
    }

    protected FormField<?> createFormField( final Language language, final String fieldName, final EditorValue<?> editor ) {
        // The delegate expects the field name first and the language last, unlike this method's
        // parameter order.
        return _delegate.createFormField( fieldName, editor, language );
    }

    public Data getData() {
        return _delegate.getData();
    }

    @Override
    public void onSave() {
        // The data is read through the current delegate, so hooks run on whatever Data the last
        // setData or refresh supplied.
        SaveHooks.callSaveHooks( getData() );
    }

    public boolean isModified() {
        return _delegate.isModified();
    }

    public void setModified( final boolean modified ) {
        _delegate.setModified( modified );
    }

    /**
     * Constructors call this method; being final, it cannot be overridden to run subclass code
     * during construction. Each call replaces the delegate, so the old wrapper's modified state is
     * not carried over.
     */
    protected final void setData( final Data data ) {
        _delegate = new DataWrappingFormData( data );
    }

    public void refresh( final Data data ) {
        // A template is required here even though only the data is replaced; objects built from a
        // UID alone cannot be refreshed.
        final Template template = getTemplate();
        if ( template == null ) {
            throw new IllegalStateException( "Refresh failed. Expected not null Template." );
        }
        this.setData( data );
    }

    @Override
    public FormField<?> get( final Language language, final String fieldName ) throws NoSuchFormFieldException {
        return _delegate.get( language, fieldName );
    }

    @Override
    public Long getId() {
        return _longId;
    }

    @Override
    public void setId( final Long longId ) {
        _longId = longId;
    }

    /**
     * Equal only for the exact same runtime class with matching ids, matching template UIDs as
     * resolved by getTemplateUid, and equal delegates.
     */
    @Override
    public boolean equals( final Object o ) {
        if ( this == o )
            return true;
        if ( o == null || o.getClass() != this.getClass() )
            return false;

        final FormDataImpl formData = (FormDataImpl) o;

        if ( !de.galbevo.common.util.Objects.equal( _longId, formData._longId ) )
            return false;
        if ( !de.galbevo.common.util.Objects.equal( this.getTemplateUid(), formData.getTemplateUid() ) )
            return false;
        return _delegate.equals( formData._delegate );
    }

    @Override
    public int hashCode() {
        // Combines the template's hash and the stored UID string with factor 31; for example a
        // null template and UID "x" gives 31 * 0 + "x".hashCode().
        int result = _template != null ? _template.hashCode() : 0;
        result = 31 * result + (_templateUid != null ? _templateUid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append( "FormDataImpl" );
        sb.append( "{_longId=" ).append( _longId );
        sb.append( ", _template=" ).append( _template );
        sb.append( ", _templateUid='" ).append( _templateUid ).append( '\'' );
        sb.append( ", _delegate=" ).append( _delegate );
        sb.append( '}' );
        return sb.toString();
    }

    public boolean isRelease() {
        return _delegate.isRelease();
    }

}
