package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.util.HashSet;
import java.util.Set;

/**
 * After a section moves, renames it if its name clashes with another section on the target page.
 */
public class SectionMoveValidator extends AbstractValidator {

  private static final String NAME_ATTR = "name";
  private static final Class<SectionMoveValidator> LOGGER = SectionMoveValidator.class;

  @Override
  public void afterMove(final StoreElementDTO oldParent, final StoreElementDTO newParent,
                        final StoreElementDTO moveElement, final long revisionId) {
    if (isSectionNode(moveElement)) {
      final String oldName = moveElement.getNode().getAttribute(NAME_ATTR);
      try {
        // On a clash the node is renamed and written back in the same revision. An unchanged name
        // is never rewritten.
        final String unifiedName = calculateUnifiedNameAndPostfix(newParent, moveElement, revisionId);
        if (!Objects.equal(oldName, unifiedName)) {
          moveElement.getNode().setAttribute(NAME_ATTR, unifiedName);
          getStore().setElement(revisionId, moveElement, false);
        }
      } catch (ElementNotFoundException e) {
        // the name is left unchanged, the problem is only logged
        Logging.logError("could not unify name of section node '" + moveElement.getId()
                + "' after move -> " + e.getMessage()
                + " - projec=" + this.getStore().getProjectId()
                + ", store=" + this.getStore().getStoreType(), LOGGER);
      }
    }
  }

  private boolean isSectionNode(final StoreElementDTO moveElement) {
    final String tag = moveElement.getNode().getTag();
    return "SECTION".equals(tag)
            || "GCA_SECTION".equals(tag);
  }

  public String calculateUnifiedNameAndPostfix(final StoreElementDTO body,
                                               final StoreElementDTO moveElement,
                                               final long revisionId) throws ElementNotFoundException {
    final String name = moveElement.getNode().getAttribute(NAME_ATTR);
    final Set<String> forbiddenNames = new HashSet<String>();
    // The sections are collected from the parent of the new body, so that every body on the page
    // counts.
    final StoreElementDTO pageDto = this.getStore().getElement(revisionId, body.getParent(), false);
    collectForbiddenNames(pageDto, moveElement.getId(), forbiddenNames);

    return AccessImplUtil.createUniqueSectionName(name, forbiddenNames);
  }

  /**
   * Collects all names of sections, but without the given section id!
   *
   * @param dto          the current dto (to walk from)
   * @param sectionId the section id to exclude.
   * @param forbiddenNames a set of forbidden names. sections with the id sectionId are excluded.
   * @return returns true if and only if the section with the id sectionId is somewhere in the DTO
   * @throws ElementNotFoundException if an element could not be loaded.
   */
  private boolean collectForbiddenNames(final StoreElementDTO dto,
                                        final long sectionId,
                                        final Set<String> forbiddenNames) throws ElementNotFoundException {
    // Non-section children are searched recursively. Sections are not searched below, and the
    // moved section itself is skipped, so its own name is never treated as forbidden.
    boolean sectionIsChild = false;
    for (final Long idChild : dto.getIdChildren()) {
      final StoreElementDTO element = this.getStore().getElement((long) idChild, false);
      // Children that cannot be loaded are skipped.
      if (element != null) {
        final boolean isMoveSection = element.getId() == sectionId;
        sectionIsChild |= isMoveSection;


        if (!isMoveSection) {
          if (isSectionNode(element)) {
            forbiddenNames.add(element.getNode().getAttribute(NAME_ATTR));
          } else {
            sectionIsChild |= collectForbiddenNames(element, sectionId, forbiddenNames);
          }
        }
      }
    }
    return sectionIsChild;
  }

}
