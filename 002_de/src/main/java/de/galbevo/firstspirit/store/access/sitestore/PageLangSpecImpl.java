/*
 * Holds the language-dependent settings of a site store page reference as string attributes on its
 * store node. Flags are stored as "1" when set and removed or null when cleared. The "useurl"
 * attribute encodes the link mode: absent or "0" means internal, "1" external URL and "2" related
 * project. The sitemap picture and the scheduled alternative page references are resolved lazily
 * from the media and page stores and cached in the external attribute map; saveExternalAttributes
 * writes the cached scheduled list back to its attribute. A remote project configuration is stored
 * by symbolic name and resolved through the project.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.ExternalAttributeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Language dependent data of a page reference from the site store (e.g. sitemap label).
 */
public class PageLangSpecImpl extends BasicStoreElement implements PageLangSpec {
    /**
     * Class used as the logging category for the Logging calls.
     */
    private static final Class<?> LOGGER = PageLangSpecImpl.class;

    static final String TAG_NAME = "PAGE_LANG_SPEC";

    static final String ATTRIBUTE_SHOW_IN_PAGEGROUP    = "showinpagegrp";
    static final String ATTRIBUTE_KEYWORDS             = "keywords";
    static final String ATTRIBUTE_SHOW_IN_SITEMAP      = "showinsitemap";
    static final String ATTRIBUTE_SITEMAPLABEL         = "sitemaplabel";
    static final String ATTRIUBTE_ALTTEMPLATE          = "alttemplate";
    static final String ATTRIBUTE_MAPPING_NAME         = "mappingname";
    static final String ATTRIBUTE_SITEMAP_PICTURE      = "sitemappicture";
    static final String ATTRIBUTE_USEURL               = "useurl";
    static final String ATTRIBUTE_ALTPAGEREF           = "altpageref";
    static final String ATTRIBUTE_URL                  = "url";
    static final String ATTRIBUTE_REMOTE_PROJECT       = "remoteProject";
    static final String ATTRIBUTE_LANGUAGE             = "language";
    static final String ATTRIBUTE_NAME                 = "name";

    /**
     * DTO-Konstruktor.
     *
     * @param store      Der Store dem das Node angehört.
     * @param parent     Der Parent des Nodes.
     * @param attributes Attribute des Nodes.
     */
    PageLangSpecImpl(Store store, StoreElement parent, Map<String, String> attributes) {
        super(store, parent, attributes);
        // An "htmlname" attribute is dropped whenever a node is built, so it is never kept on this
        // element.
        removeAttribute("htmlname");
    }

    @Override
    public String getTagName() {
        return TAG_NAME;
    }

    @Override
    public String getName() {
        return getAttribute(ATTRIBUTE_NAME);
    }

    @Override
    public void setName(String name) {
        setAttribute(ATTRIBUTE_NAME, name);
    }

    @Override
    public Language getLanguage() {
        // The stored value is a language abbreviation, resolved through the project.
        String langAbbr = getAttribute(ATTRIBUTE_LANGUAGE);
        return getProject().getLanguage(langAbbr);
    }

    @Override
    public boolean getShowInPageGroup() {
        // Only the value "1" counts as true, because setShowInPageGroup(false) stores null.
        return "1".equals(getAttribute(ATTRIBUTE_SHOW_IN_PAGEGROUP));
    }

    @Override
    public void setShowInPageGroup(boolean show) {
        setAttribute(ATTRIBUTE_SHOW_IN_PAGEGROUP, show ? "1" : null);
    }

    @Override
    public String getKeywords() {
        // Never returns null: a missing attribute reads as the empty string, matching setKeywords,
        // which removes the attribute for empty input.
        final String keywords = getAttribute(ATTRIBUTE_KEYWORDS);
        if (keywords != null) {
            return keywords;
        } else {
            return "";
        }
    }

    @Override
    public void setKeywords(String keywords) {
        if (keywords == null || keywords.length() == 0) {
            removeAttribute(ATTRIBUTE_KEYWORDS);
        } else {
            setAttribute(ATTRIBUTE_KEYWORDS, keywords);
        }
    }

    @Override
    public boolean getShowInSiteMap() {
        return "1".equals(getAttribute(ATTRIBUTE_SHOW_IN_SITEMAP));
    }

    @Override
    public void setShowInSiteMap(boolean show) {
        setAttribute(ATTRIBUTE_SHOW_IN_SITEMAP, show ? "1" : null);
    }

    @Override
    public void setSiteMapLabel(String label) {
        if (label == null || label.length() == 0) {
            removeAttribute(ATTRIBUTE_SITEMAPLABEL);
        } else {
            setAttribute(ATTRIBUTE_SITEMAPLABEL, label);
        }
    }

    @Override
    public String getSiteMapLabel() {
        return getAttribute(ATTRIBUTE_SITEMAPLABEL);
    }

    @Override
    public String getSiteMapPictureRef() {
        return getAttribute(ATTRIBUTE_SITEMAP_PICTURE);
    }

    @Override
    public boolean hasSiteMapPictureRef() {
        // True for any non-empty reference, without checking that it resolves to a picture.
        final String ref = getSiteMapPictureRef();
        return ref != null && ref.length() > 0;
    }

    @Override
    protected void saveExternalAttributes(Revision revision) throws IOException {
        // The superclass saves first; then the cached scheduled page refs are serialized into
        // their attribute.
        super.saveExternalAttributes(revision);
        saveScheduledPageRefs();
    }

    @Override
    public Picture getSiteMapPicture() {
        final ExternalAttributeMap externalAttributes = getExternalAttributeMap();
        // The cached Picture is returned if present; otherwise the reference is resolved and the
        // result cached.
        Picture result = (Picture) externalAttributes.get(ATTRIBUTE_SITEMAP_PICTURE);
        if (result != null) {
            return result;
        }
        final String pictureref = getSiteMapPictureRef();
        if (pictureref == null || pictureref.length() == 0) {
            return null;
        }
        final UserService us = getUserService();
        // Uses the media store with the same release flag as this element's store, so release and
        // current data are not mixed.
        final MediaStoreRoot mediaStore = (MediaStoreRoot) us.getStore(Store.Type.MEDIASTORE, getStore().isRelease());
        final Media m;
        // References may carry a "media:" prefix (six characters), as written by
        // setSiteMapPicture; "media:logo" and "logo" resolve the same UID.
        if (pictureref.startsWith("media:")) {
            m = mediaStore.getMediaByUid(pictureref.substring(6));
        } else {
            m = mediaStore.getMediaByUid(pictureref);
        }
        if (m == null) {
            return null;
        }
        // The media content for this element's language must be a Picture; anything else yields
        // null and nothing is cached.
        final Object mediaContent = m.getMediaContent(getLanguage());
        if (!(mediaContent instanceof Picture)) {
            return null;
        }
        result = (Picture) mediaContent;
        externalAttributes.put(ATTRIBUTE_SITEMAP_PICTURE, result);
        return result;
    }

    @Override
    public void setSiteMapPicture(Picture picture) {
        final ExternalAttributeMap externalAttributes = getExternalAttributeMap();

        if (picture == null) {
            removeAttribute(ATTRIBUTE_SITEMAP_PICTURE);
            externalAttributes.remove(ATTRIBUTE_SITEMAP_PICTURE);
        } else {
            // The picture's parent is taken to be a Media, whose UID is stored with the "media:"
            // prefix; the picture itself goes straight into the cache.
            final Media m = (Media) picture.getParent();
            setAttribute(ATTRIBUTE_SITEMAP_PICTURE, "media:" + m.getUid());
            externalAttributes.put(ATTRIBUTE_SITEMAP_PICTURE, picture, false);
        }
    }

    @Override
    public void setSiteMapPictureRef(String ref) {
        // The cached picture is dropped so that the next getSiteMapPicture resolves the new
        // reference.
        getExternalAttributeMap().remove(ATTRIBUTE_SITEMAP_PICTURE);
        if (ref != null && ref.length() > 0) {
            setAttribute(ATTRIBUTE_SITEMAP_PICTURE, ref);
        } else {
            removeAttribute(ATTRIBUTE_SITEMAP_PICTURE);
        }
    }

    @Override
    public String getUrl() {
        // A missing URL reads as the empty string, and setUrl stores null for null or empty input.
        final String result = getAttribute(ATTRIBUTE_URL);
        return result != null ? result : "";
    }

    @Override
    public void setUrl(String url) {
        setAttribute(ATTRIBUTE_URL, (url != null && url.length() > 0) ? url : null);
    }

    @Override
    public boolean useExternalUrl() {
        return "1".equals(getAttribute(ATTRIBUTE_USEURL));
    }

    @Override
    public void setUseExternalUrl(boolean value) {
        // Turning external mode off removes "useurl" entirely. That also resets a related-project
        // mode "2" to internal and clears the URL.
        if (value) {
            setAttribute(ATTRIBUTE_USEURL, "1");
        } else {
            removeAttribute(ATTRIBUTE_USEURL);
            setUrl(""); // clear url
        }
    }

    @Override
    public boolean useInternalUrl() {
        final String attributeValue = getAttribute(ATTRIBUTE_USEURL);
        // Internal is the default: either no attribute or "0".
        return attributeValue == null || "0".equals(attributeValue);
    }

    @Override
    public boolean useRelatedProjectUrl() {
        return "2".equals(getAttribute(ATTRIBUTE_USEURL));
    }

    @Override
    public void setUseRelatedProjectUrl(final boolean value) {
        // As with setUseExternalUrl, false resets any mode, including external, to internal and
        // clears the URL.
        if (value) {
            setAttribute(ATTRIBUTE_USEURL, "2");
        } else {
            removeAttribute(ATTRIBUTE_USEURL);
            setUrl(""); // clear url
        }
    }

    @Override
    public AltPageRefImpl createScheduledPageRef(Page page, Date validFrom) {
        // The new ref is added to the cached list from getScheduledPageRefs, so it is written to
        // the attribute on the next save.
        final AltPageRefImpl pageRef = new AltPageRefImpl(page, validFrom);
        getScheduledPageRefs().add(pageRef);
        return pageRef;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AltPageRef> getScheduledPageRefs() {
        final ExternalAttributeMap externalAttributes = getExternalAttributeMap();
        // The returned list is the cached instance itself, and changes callers make to it are what
        // saveScheduledPageRefs writes.
        List<AltPageRef> result = (List<AltPageRef>) externalAttributes.get(ATTRIBUTE_ALTPAGEREF);
        if (result != null) {
            return result;
        }
        result = new ArrayList<AltPageRef>();
        final String attributeValue = getAttribute(ATTRIBUTE_ALTPAGEREF);
        if (attributeValue != null && attributeValue.length() > 0) {
            final UserService us = getUserService();
            final PageStoreRoot ps = (PageStoreRoot) us.getStore(Store.Type.PAGESTORE, getStore().isRelease());
            // Comma-separated tokens are trimmed, and each becomes an AltPageRefImpl resolved
            // against the page store with this store's release flag. A missing or empty attribute
            // yields an empty list, which is cached as well.
            for (final String token : attributeValue.split(",")) {
                result.add(new AltPageRefImpl(ps, token.trim()));
            }
        }
        externalAttributes.put(ATTRIBUTE_ALTPAGEREF, result, true);
        return result;
    }

    @SuppressWarnings("unchecked")
    private void saveScheduledPageRefs() {
        final ExternalAttributeMap externalAttributes = getExternalAttributeMap();
        final List<AltPageRef> refs = (List<AltPageRef>) externalAttributes.get(ATTRIBUTE_ALTPAGEREF);
        // Nothing is written unless the list was loaded. An empty list removes both the cache
        // entry and the attribute; otherwise StringUtil joins the refs with commas.
        if (refs != null) {
            if (refs.isEmpty()) {
                externalAttributes.remove(ATTRIBUTE_ALTPAGEREF);
                removeAttribute(ATTRIBUTE_ALTPAGEREF);
            } else {
                setAttribute(ATTRIBUTE_ALTPAGEREF, StringUtil.toString(",", refs));
            }
        }
    }

    @Override
    public RemoteProjectConfiguration getRemoteProjectConfiguration() {
        // The attribute holds a symbolic name. A name unknown to the project returns null and,
        // when warnings are enabled, logs the project and the parent page reference, whose type
        // must be PageRefImpl.
        final String name = getAttribute(ATTRIBUTE_REMOTE_PROJECT);
        if (name != null) {
            Project project = getProject();
            final RemoteProjectConfiguration configuration = project.getRemoteProjectConfiguration(name);
            if (configuration == null && Logging.isWarnEnabled(LOGGER)) {
                final PageRefImpl pageRef = (PageRefImpl) getParent();
                Logging.logWarning("remote project configuration '" + name + "' not found" +
                                " in project '" + project.getName() + "' (id=" + project.getId() + ")" +
                                " - used from node pageref:\"" + pageRef.getUid() + "\" (id=" + pageRef.getId() + ')',
                        LOGGER);
            }
            return configuration;
        }
        return null;
    }

    @Override
    public void setRemoteProjectConfiguration(RemoteProjectConfiguration configuration) {
        // Null removes the attribute, so getRemoteProjectConfiguration then returns null without a
        // lookup or a warning.
        if (configuration != null) {
            setAttribute(ATTRIBUTE_REMOTE_PROJECT, configuration.getSymbolicName());
        } else {
            removeAttribute(ATTRIBUTE_REMOTE_PROJECT);
        }
    }

}
