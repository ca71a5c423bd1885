package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.SectionMode;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.Optional;

/**
 * Handles {@link TargetReference TargetReferences} and constructs an JsonObject from it.
 *
 * The resulting object represents the following JSON-Structure in the most common cases:
 * <code><pre>
 * Reference {
 *      ...
 *      url:  string/url of the referenced element
 *      mediaType: string // only for media
 *      section: meta data of the referenced section, if any
 * }
 * </pre></code><br>
 *
 * @see #handle(JsonGenerationContext, TargetReference)
 */
public class JsonReferenceHandler implements JsonHandler<TargetReference> {

  private final JsonUrlCreator _urlCreator;

  /**
   * Constructs a new {@link JsonReferenceHandler}
   */
  public JsonReferenceHandler() {
    this._urlCreator = new DefaultJsonUrlCreator();
  }

  /**
   * Constructs a new {@link JsonReferenceHandler}. Allows user to define {@link JsonUrlCreator} on his own.
   *
   * @param urlCreator
   * 	Custom provided {@link JsonUrlCreator}.
   */
  JsonReferenceHandler(final JsonUrlCreator urlCreator) {
    this._urlCreator = urlCreator;
  }

  @Override
  public JsonElement<?> handle(final JsonGenerationContext context, final TargetReference reference) {
    final JsonObject jsonObject = JsonObject.create();
    // resolving the actual target element
    final IDProvider idProvider = resolveIdProvider(context, reference);
    // An unresolvable target serialises as JSON null rather than as an empty object.
    if (idProvider == null) {
      return JsonNullValue.NULL;
    }
    JsonHandlerUtils.appendElementMeta(context, idProvider, jsonObject);
    // remove the display name so that only name is set from elementMeta
    jsonObject.remove("displayName");
    jsonObject.put("url", getUrlCreator().createUrlFor(idProvider, context));
    if (idProvider instanceof Media) {
      final String mediaType = JsonHandlerUtils.getMediaTypeString((Media)idProvider);
      jsonObject.put("mediaType", JsonStringValue.of(mediaType));
    }
    // The section is looked up inside the resolved element by the reference's section name; with
    // no matching section the "section" key is omitted.
    final Section<?> referencedSection = StoreElements.resolveSection(idProvider, reference.getSectionName());
    if (referencedSection != null) {
      final JsonObject sectionObject = JsonObject.create();
      JsonHandlerUtils.appendElementMeta(context, referencedSection, sectionObject);
      jsonObject.put("section", sectionObject);
    }
    return jsonObject;
  }

  /**
   * Resolves the referenced ID provider, falling back to the page, pageref or section of the context.
   *
   * @param context
   *         Generation Context.
   * @param reference
   *         Reference, which is to be checked.
   *
   * @return ID Provider
   */
  IDProvider resolveIdProvider(final JsonGenerationContext context, final TargetReference reference) {
    // A directly referenced element always wins; the context fallbacks below apply only when the
    // reference itself holds no target.
    final IDProvider idProvider = reference.get();

    if (idProvider != null) { // we found a top-level object.
      return idProvider;
    }

    // without a resolvable target but with a section name, the target is taken from the context elements
    final String sectionName = reference.getSectionName();
    if (sectionName != null && !sectionName.isEmpty()) {

      final Optional<GomFormElement> optionalGomFormElement = context.getAttribute("CURRENT_GOM_FORM_ELEMENT");
      final Optional<Page> optionalPageFromContext = context.getAttribute("CURRENT_CONTEXT_PAGE");
      final Optional<PageRef> optionalPageRefFromContext = context.getAttribute("CURRENT_CONTEXT_PAGEREF");
      final Optional<Section<?>> optionalSectionFromContext = context.getAttribute("CURRENT_CONTEXT_SECTION");
      final boolean isElementPresent = optionalPageFromContext.isPresent()
          || optionalPageRefFromContext.isPresent()
          || optionalSectionFromContext.isPresent();


      // The fallback needs both the current form element and at least one context element;
      // otherwise the result is null.
      if (optionalGomFormElement.isPresent() && isElementPresent) {

        final GomFormElement gomFormElement = optionalGomFormElement.get();
        if (gomFormElement instanceof GomReference) {
          final GomReference gomReference = (GomReference)gomFormElement;
          // Only references configured for sections-only get the fallback; for any other section
          // mode the result is null.
          if (gomReference.sections() == SectionMode.ONLY) {
            // if the form element allows both page and pageref, the pageref is preferred
            if (optionalPageRefFromContext.isPresent()
                && (gomReference.getFilter().allows(GomFilterEntry.FilterType.PAGEREF) || gomReference.getFilter()
                .allows(GomFilterEntry.FilterType.ALL))) {
              return optionalPageRefFromContext.get();
            }

            if (optionalPageFromContext.isPresent() && (gomReference.getFilter().allows(GomFilterEntry.FilterType.PAGE) || gomReference.getFilter()
                .allows(GomFilterEntry.FilterType.ALL))) {
              return optionalPageFromContext.get();
            }

            // The section fallback ignores the filter and returns the section's owner rather than
            // the section.
            if (optionalSectionFromContext.isPresent()) {
              // orElse(null) never yields null here, since presence was just checked;
              // handleSection still guards against null.
              return handleSection(optionalSectionFromContext.orElse(null));
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Resolves the element owning the given section, i.e. the parent of the section's body.
   *
   * @param sectionFromContext
   *          Current section.
   * @return Parent of the section's parent if found or {@code null} if unable to resolve.
   */
  private IDProvider handleSection(final Section<?> sectionFromContext) {
    // The walk is two levels: section, then its body, then the body's parent; a missing link at
    // either level yields null.
    if (sectionFromContext == null) {
      return null;
    }

    final IDProvider body = sectionFromContext.getParent();
    if (body == null) {
      return null;
    } else {
      return body.getParent();
    }
  }

  @Override
  public Class<TargetReference> getSupportedClass() {
    return TargetReference.class;
  }

  /**
   * Returns the {@link JsonUrlCreator} provided by the constructor.
   *
   * @return {@link JsonUrlCreator} used to create the url of a referenced element
   */
  private JsonUrlCreator getUrlCreator() {
    return _urlCreator;
  }

  /**
   * Creates the url for a provided {@link IDProvider} instance
   */
  interface JsonUrlCreator {
    /**
     * Creates the url of an element.
     *
     * @param idProvider
     *          referenced element
     * @param jsonGenerationContext
     *          current json context.
     * @return that element url.
     */
    JsonElement<?> createUrlFor(IDProvider idProvider, JsonGenerationContext jsonGenerationContext);
  }

  /**
   * Default-implementation of {@link JsonUrlCreator}.
   */
  static class DefaultJsonUrlCreator implements JsonUrlCreator {

    /**
     * Creates the absolute url for a type that implements {@code IDProvider}.
     *
     * @return The url as {@link JsonElement}.
     */
    @Override
    public JsonElement<?> createUrlFor(final IDProvider value, final JsonGenerationContext context) {
      return JsonHandlerUtils.getAbsoluteURLValueFor(value, context);
    }
  }

}
