package de.galbevo.firstspirit.access.store.pagestore.gom.list;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A search over a section list matches the section uids. */
public class PageDataFactoryTest {

  @Test
  public void searchMatchesSectionUid() {
    // A null first argument and an empty map are enough to build a factory that only matches.
    final PageDataFactory factory = new PageDataFactory(null, Collections.<String, String>emptyMap());
    final List<IdProvidingFormData> sections = Collections.<IdProvidingFormData>singletonList(
        new PageDataFactory.SectionListFormData(null, "Introduction", "intro", true));
    final Request request = new Request();
    // The pattern is the section's uid "intro"; the single section in the list must come back as
    // exactly one match.
    request.addClause(new PatternClause("intro"));

    assertEquals(1, factory.getMatches(sections, null, null, request).size());
  }
}
