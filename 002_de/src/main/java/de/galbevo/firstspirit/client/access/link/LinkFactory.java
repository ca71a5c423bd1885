package de.galbevo.firstspirit.client.access.link;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates instances of {@link Link}s.
 */
public class LinkFactory {

    /**
     * Parses the given xml content as a link.
     *
     * @param linkContent the xml which is an attribute of a CMS_LINK tag.
     * @param userService the users service.
     * @param release     true, if operations on this link are to be performed on the release store,
     *                    false if operations are to be performed on the preview store.
     * @return the parsed link.
     */
    public static Link getLink(final String linkContent,
                               final UserService userService,
                               final boolean release) {
        // The parsed document root must carry a "type" attribute, otherwise the call below throws
        // IllegalArgumentException.
        final Document document = XmlUtilities.nparse(linkContent);
        // No language is passed here, so the resulting link has a null link language.
        return getLink(document.getDocumentElement(), userService, null, release);
    }

    /**
     * Returns a Link object for the given GOM node with the specified language.
     * {@code language} may be {@code null}, but this is not recommended.
     *
     * @param node        the node to be wrapped
     * @param userService the current user service
     * @param language    the language for this version of the link
     * @param release     true, if operations on this link are to be performed on the release store,
     *                    false if operations are to be performed on the preview store.
     * @return the Link
     */
    public static Link getLink(final Element node, final UserService userService,
                               final Language language, final boolean release) {
        // Fails fast with a bare NullPointerException rather than letting the link wrap a missing
        // node.
        if (node == null) {
            throw new NullPointerException();
        }
        // The "type" attribute is required to build a link; a node without it is rejected instead
        // of producing a partial link.
        if (node.hasAttribute("type")) {
            return new LinkImpl(node, userService, language, release);
        } else {
            throw new IllegalArgumentException("missing 'type'");
        }
    }

    /**
     * Returns a Link object for the given GOM node with the specified language.
     * {@code language} may be {@code null}, but this is not recommended.
     *
     * @param node        the node to be wrapped
     * @param broker the broker to get specialized instances
     * @param language    the language for this version of the link
     * @param release     true, if operations on this link are to be performed on the release store,
     *                    false if operations are to be performed on the preview store.
     * @return the Link
     */
    public static Link fromNode(final Element node, final SpecialistsBroker broker,
                                final Language language, final boolean release) {
        // Same rules as getLink, but the link is built from a broker instead of a user service.
        if (node == null) {
            throw new NullPointerException();
        }
        if (node.hasAttribute("type")) {
            return new LinkImpl(node, broker, language, release);
        } else {
            throw new IllegalArgumentException("missing 'type'");
        }
    }

    /**
     * Creates a deep copy for a link.
     *
     * @param original    The link to copy
     * @param broker The original link's agent
     * @param language    the language for this version of the link
     * @return A deep copy of {@code original}.
     */
    public static Link cloneLink(final Link original, final SpecialistsBroker broker, final Language language) {
        // Data is read before the template check because the placeholder link also keeps it.
        final Data data = original.getData();
        final LinkTemplate template = original.getTemplate();
        // Without a template no real link can be built, so a DefectLink holding only the message,
        // language and data is returned instead of failing.
        if (template == null) {
            // no template available, so return a placeholder link
            return new DefectLink("Missing template '" + original.getTemplateName() + "'!", language, data);
        }

        // The release flag comes from the original's data, so the copy works on the same store as
        // the original.
        final LinkImpl clone = new LinkImpl(template, broker, language, data.isRelease());
        // The original data instance is handed to the copy as is.
        clone.setData(data);
        return clone;
    }

    /**
     * Dummy link implementation for missing link templates. _node will have no content.
     */
    private static class DefectLink implements Link {
        /**
         * All fields are final and every setter ignores its argument, so a DefectLink never
         * changes after construction.
         */
        private final String _name;
        private final Language _language;
        private final Data _data;
        private final Element _node;

        /**
         * Create a defect link instance.
         *
         * @param name     The display name
         * @param language The link's language
         * @param data     The data
         */
        public DefectLink(final String name, final Language language, final Data data) {
            _name = name;
            _language = language;
            _data = data;
            // The node is a fresh, empty CMS_LINK element in its own document, not attached to any
            // other tree.
            _node = XmlUtilities.createDocument().createElement("CMS_LINK");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Data getData() {
            return _data;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setData(final Data data) {
            // nop
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FormData getFormData() {
            // A new form data is built on each call; since the template is always null, no
            // external url field is replaced.
            return new LinkFormData(getData(), getTemplate(), getLinkLanguage());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFormData(final FormData formData) {
            // nop
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Element getNode() {
            return _node;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTypeName() {
            // Reported as the generic link type although no template is present.
            return "genericLink";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTemplateName() {
            // Both template name and template are always null, which callers use to recognize a
            // link without template.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public LinkTemplate getTemplate() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setTemplate(final LinkTemplate linkTemplate) {
            // nop
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getText() {
            return _name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setText(final String text) {
            // nop
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setComment(final String comment) {
            // nop
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String setAttribute(final String attributeName, final Object value) {
            // nop
            return null;
        }

        /**
         * {@inheritDoc}
         * No references in link type instance in any language. Use editor data to find them.
         */
        @Override
        public List<Reference> findReferences(final Language language) {
            // A defect link never reports references in any language.
            return Collections.emptyList();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Language getLinkLanguage() {
            return _language;
        }

        /**
         * {@inheritDoc}
         * Always false, since nop methods.
         */
        @Override
        public boolean isSet(final String key) {
            // nop
            return false;
        }

        /**
         * {@inheritDoc}
         * Always null, since nop methods.
         */
        @Override
        public Object get(final String key) {
            // nop
            return null;
        }
    }
}
