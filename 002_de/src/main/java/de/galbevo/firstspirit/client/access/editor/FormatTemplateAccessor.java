/*
 * Lists the format templates an editor may offer, filtered and ordered by an optional format
 * provider, and builds model references for the provider's format names. Store access goes through
 * a StoreAgent taken from the broker at construction, and the release flag picks which template
 * store variant is read. The template list is computed on the first call and then cached for the
 * object's lifetime.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.FormatTemplateAccess;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormatProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormatTemplateAccessor implements FormatTemplateAccess {

    private final StoreAgent _storeAgent;
    private final GomFormatProvider _formatProvider;
    private final boolean _release;
    /**
     * Null until the first getFormatTemplates call; afterwards that same list instance is returned
     * every time.
     */
    private List<FormatTemplate> _formatTemplates;

    public FormatTemplateAccessor( final UserService userService, final GomFormatProvider formatProvider, final boolean release ) {
        // Wraps the user service as a specialists broker and hands off to the broker constructor.
        this( UserServiceDelegatingSpecialistsBroker.from( userService ), formatProvider, release );
    }

    public FormatTemplateAccessor( final SpecialistsBroker broker, final GomFormatProvider formatProvider, final boolean release ) {
        _storeAgent = broker.requireSpecialist( StoreAgent.TYPE );
        _formatProvider = formatProvider;
        _release = release;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormatTemplate> getFormatTemplates() throws IOException {
        if ( _formatTemplates == null ) {
            _formatTemplates = new ArrayList<FormatTemplate>();
            final List<String> allowedFormats = _formatProvider == null ? null : _formatProvider.formats();
            final Map<String, FormatTemplate> templates =
                    allowedFormats != null && !allowedFormats.isEmpty() ? new HashMap<String, FormatTemplate>() : null;
            final FormatTemplates formatTemplates = getFormatTemplatesProvider();
            for ( final FormatTemplate formatTemplate : formatTemplates.getChildren( FormatTemplate.class, true ) ) {
                if ( formatTemplate.isVisible() ) {
                    if ( templates == null ) {
                        // Without filtering, visible templates keep the order in which getChildren
                        // returns them.
                        _formatTemplates.add( formatTemplate );
                    } else {
                        if ( allowedFormats.contains( formatTemplate.getFormatTag() ) ) {
                            // If two visible templates share a format tag, the one met later
                            // replaces the earlier one.
                            templates.put( formatTemplate.getFormatTag(), formatTemplate );
                        }
                    }
                }
            }
            if ( templates != null ) {
                // Output order follows the allowed list: allowed ["b","a","z"] with visible tags
                // a, b, c yields the templates for b then a; z has no match and is skipped.
                for ( final String tag : allowedFormats ) {
                    final FormatTemplate formatTemplate = templates.get( tag );
                    if ( formatTemplate != null ) {
                        _formatTemplates.add( formatTemplate );
                    }
                }
            }
        }
        return _formatTemplates;
    }

    public FormatTemplates getFormatTemplatesProvider() {
        // The release flag chooses between the two template store variants, and the result is cast
        // to TemplateStoreRoot.
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) _storeAgent.getStore( Store.Type.TEMPLATESTORE, _release );
        return templateStore.getFormatTemplates();
    }

    public Collection<? extends Reference> collectModelReferences() {
        final List<Reference> references = new LinkedList<Reference>();
        // Calls formats() directly, so this method needs a non-null format provider.
        final List<String> formats = _formatProvider.formats();
        for ( final String name : formats ) {
            // One reference per listed format name, typed by FormatTemplate.UID_TYPE; repeated
            // names give repeated references, and names are not checked against the store here.
            final ModelElementReference reference = new ModelElementReference( name, FormatTemplate.UID_TYPE, "rendertemplate", _storeAgent );
            references.add( reference );
        }
        return references;
    }
}
