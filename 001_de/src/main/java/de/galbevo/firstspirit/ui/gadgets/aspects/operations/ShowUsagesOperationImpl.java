/*
 * Lists the elements that refer to a given element. perform reads the element's incoming
 * references and wraps each one as a list entry resolved in the UI display language. If the
 * element's store has no release support, it merges entries that
 * ReferenceUtil.equalIgnoringRelease matches, then sorts them. It shows an info message when the
 * list is empty and opens a StoreElementListDialog otherwise. The broker supplies the
 * localization, UI and operation specialists on each call.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.dialog.StoreElementCarrier;
import de.galbevo.firstspirit.client.dialog.StoreElementListDialog;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class ShowUsagesOperationImpl implements ShowUsagesOperation {

  private final SpecialistsBroker _broker;
  private final GuiHost _host;

  public ShowUsagesOperationImpl(SpecialistsBroker broker, GuiHost host) {
    _broker = broker;
    _host = host;
  }

  @Override
  public void perform(IDProvider element) {
    final List<ReferenceEntry> usingReferences = Arrays.asList(element.getIncomingReferences());
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    // Taken from the element's own store; it controls both merging in filterDuplicates and the
    // last-but-one dialog argument.
    final boolean doesNotSupportRelease = !element.getStore().getType().isReleaseSupported();
    final List<? extends StoreElementCarrier> entries = filterDuplicates(usingReferences, uiAgent.getDisplayLanguage(), doesNotSupportRelease);
    // No usages produces an INFO request with a localized title and message instead of an empty
    // dialog.
    if (entries.isEmpty()) {
      final de.galbevo.firstspirit.ui.operations.RequestOperation requestOperation = requireOperation(de.galbevo.firstspirit.ui.operations.RequestOperation.TYPE);
      requestOperation.setKind(de.galbevo.firstspirit.ui.operations.RequestOperation.Kind.INFO);
      requestOperation.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client_ShowUsagesMsg"));
      requestOperation.perform(localizationAgent.getMessage("fs.client.gui.tree.store_NoUsagesFound"));
    }
    else {
      final String title = localizationAgent.getMessage("global_Usages");
      new StoreElementListDialog(uiAgent.getApplicationWindow(), _host, title, null, entries, false, doesNotSupportRelease, false);
    }
  }

  private <O> O requireOperation(OperationType<O> type) {
    // Throws NullPointerException when the operation agent returns no operation for this type.
    return Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(type));
  }

  /**
   * Builds the entries in reference order, merging only when the source store and a non-null
   * target store both lack release support. Matches are found with indexOf, which calls equals and
   * so ignores release. A later non-release entry replaces a match, and a later release entry is
   * dropped. For example, references A(release) then A(current) leave one A(current), and
   * A(current) then A(release) also leave A(current). The result is then sorted by ReferenceEntry
   * order.
   */
  private static List<? extends StoreElementCarrier> filterDuplicates(List<ReferenceEntry> references, Language language, boolean doesNotSupportRelease) {
    final ArrayList<ReferenceWrappingStoreElementCarrier> result = new ArrayList<>();
    for (ReferenceEntry reference : references) {
      final ReferenceWrappingStoreElementCarrier elementEntry = new ReferenceWrappingStoreElementCarrier(reference, language);
      if (doesNotSupportRelease) {
        final Store.Type targetStoreType = reference.getStoreType();
        // A reference without a store type is always added, even if an equal entry exists.
        if (targetStoreType != null && !targetStoreType.isReleaseSupported()) {
          final int index = result.indexOf(elementEntry);
          if (index >= 0) {
            if (!elementEntry.isRelease()) {
              result.set(index, elementEntry);
            }
            continue;
          }
        }
      }
      result.add(elementEntry);
    }
    Collections.sort(result);
    return result;
  }

  private static class ReferenceWrappingStoreElementCarrier implements StoreElementCarrier, Comparable<ReferenceWrappingStoreElementCarrier> {
    private final ReferenceEntry _reference;
    private final Language _language;
    /**
     * Null until the first getElement call. The wrapper lets a lookup that returned null count as
     * done, so it is not looked up again.
     */
    private AtomicReference<IDProvider> _element;

    ReferenceWrappingStoreElementCarrier(ReferenceEntry reference, Language language) {
      _reference = reference;
      _language = language;
    }

    @Override
    public int compareTo(ReferenceWrappingStoreElementCarrier other) {
      // Sorting uses ReferenceEntry's natural ordering, not the resolved element.
      return _reference.compareTo(other._reference);
    }

    @Override
    public IDProvider getElement() {
      if (_element == null) {
        _element = new AtomicReference<>(ReferenceUtil.getReferencedElement(_reference, _language));
      }
      return _element.get();
    }

    @Override
    public boolean isRelease() {
      return _reference.getRelease();
    }

    @Override
    public Long getId() {
      final IDProvider element = getElement();
      // Gives -1 when the reference cannot be resolved to an element in this language.
      return element != null ? element.getLongID() : -1L;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other instanceof ReferenceWrappingStoreElementCarrier) {
        final ReferenceEntry otherReference = ((ReferenceWrappingStoreElementCarrier)other)._reference;
        return ReferenceUtil.equalIgnoringRelease(_reference, otherReference);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return _reference.hashCode();
    }
  }
}
