/*
 * Swing tree that shows a store element and its descendants for a revision comparison, and marks
 * how the selected node differs between two revisions. setComparisonView builds a root node from a
 * GuiStoreElement, installs a new DefaultTreeModel, expands every path and selects the root.
 * updateElementsModel rebuilds the nodes against the root element as found in another revision,
 * and select moves the selection to a descendant by ID. The cell renderer gets the shared
 * selection filter and a highlighter that compares each selected node's element between the
 * navigator's ORIGINAL and REFERENCE revisions, caching results per element and revision pair,
 * then sets a tooltip and an overlay icon.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.NoSuchChildParsingError;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.StoreElementMutableNode;
import de.galbevo.firstspirit.client.gui.tree.renderer.StoreElementTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StructureChange;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ComparisonTree extends JTree {

    private static final String GUI_TEST_IDENTIFIER = "comparison.tree";
    /**
     * Host whose navigator supplies the ORIGINAL and REFERENCE revisions read by the highlighter.
     */
    private final ComparisonHost _host;
    /**
     * Created lazily by getSelectionFilter; the constructor calls that getter, so the field is set
     * from construction on and the renderer and findNode use the same instance.
     */
    private Filter<StoreElementMutableNode> _selectionFilter;
    /**
     * Cache filled lazily by the highlighter, one ElementContrasts per rendered element, so
     * contrasts are not recomputed on every repaint.
     */
    private Map<IDProvider, ElementContrasts> _elementContrasts = new HashMap<IDProvider, ElementContrasts>();

    /**
     * Model of the current view; null when no element is shown, which makes updateElementsModel do
     * nothing.
     */
    private DefaultTreeModel _model;

    public ComparisonTree(final ComparisonHost host) {
        _host = host;
        // A JTree shows renderer tooltips only when registered with the ToolTipManager; without
        // this the tooltips set by ChangeAwareNodeHighlighter would never appear.
        ToolTipManager.sharedInstance().registerComponent(this);

        final StoreElementTreeCellRenderer storeElementTreeCellRenderer = new StoreElementTreeCellRenderer();
        storeElementTreeCellRenderer.setSelectFilter(getSelectionFilter());
        storeElementTreeCellRenderer.addNodeHighlighter(new StoreElementTreeCellRenderer.SelectableNodeHighlighter());
        storeElementTreeCellRenderer.addNodeHighlighter(new ChangeAwareNodeHighlighter());

        setCellRenderer(storeElementTreeCellRenderer);

        setName("StoreElementTree");

        setShowsRootHandles(false);

        GuiUtil.setGuiTestName(this, GUI_TEST_IDENTIFIER);
    }

    void setComparisonView(GuiStoreElement element) {
        if (element != null) {
            final IDProvider storeElement = element.getStoreElement();

            // The root node has no parent node and is built from the element's store element and
            // the GuiStoreElement's host.
            final StoreElementMutableNode root = new StoreElementMutableNode(null, storeElement, false, element.getHost());
            // The node is expanded before the model wraps it; expandAll(rootPath) below is a
            // separate step that expands the JTree's paths by walking the node's children.
            root.expandAll();

            _model = new DefaultTreeModel(root);
            setModel(_model);

            final TreePath rootPath = new TreePath(root);
            expandAll(rootPath);
            setSelectionPath(rootPath);
        } else {
            // With no element, _model is cleared and an empty model with a null root is installed.
            _model = null;
            setModel(new DefaultTreeModel(null));
        }
    }

    /**
     * Looks up the root element in the given revision and, only when it is found and expandOn
     * reports true, reloads the model. DefaultTreeModel.reload fires a structure change from the
     * root, which collapses the JTree, so every path is expanded again afterwards.
     */
    protected void updateElementsModel(Revision revision) {
        if (_model != null) {
            StoreElementMutableNode root = (StoreElementMutableNode) _model.getRoot();
            IDProvider temporaryRoot = ComparisonHelper.getInRevision(root.getElement(), revision);
            if (temporaryRoot != null && root.expandOn(temporaryRoot)) {
                _model.reload();
                expandAll(new TreePath(root));
            }
        }
    }

    /**
     * Finds the descendant with the element's ID and selects its path, but only if findNode also
     * accepts it through the selection filter; setSelectionPath is skipped when that path is
     * already selected.
     */
    public void select(final GuiStoreElement rootViewElement) {
        final StoreElementMutableNode root = (StoreElementMutableNode) getModel().getRoot();
        final StoreElementMutableNode childToSelect = root.find(rootViewElement.getId());
        if (childToSelect != null) {
            final TreePath path = findNode(childToSelect);
            if (path != null) {
                if (!path.equals(getSelectionPath())) {
                    setSelectionPath(path);
                }
            }
        }
    }

    /**
     * Searches for the node equal to queriedNode that the selection filter also accepts, so a node
     * the filter rejects yields null and select leaves the selection alone.
     */
    private TreePath findNode(final StoreElementMutableNode queriedNode) {
        return findNode(new UnaryFunction<Boolean, StoreElementMutableNode>() {
            @Override
            public Boolean invoke(StoreElementMutableNode node) {
                return (_selectionFilter == null || _selectionFilter.accept(node)) && node.equals(queriedNode);
            }
        });
    }

    private TreePath findNode(final UnaryFunction<Boolean, StoreElementMutableNode> condition) {
        final StoreElementMutableNode root = (StoreElementMutableNode) getModel().getRoot();
        return findNode(root, new TreePath(root), condition);
    }

    /**
     * Pre-order depth-first search that returns the first matching path. Example: root R with
     * children A (which has child C) and B, and a condition matching C: R and A are tested, then C
     * matches and [R, A, C] is returned without visiting B.
     */
    private TreePath findNode(final StoreElementMutableNode node, final TreePath path,
                              final UnaryFunction<Boolean, StoreElementMutableNode> condition) {

        if (condition.invoke(node)) {
            return path;
        }

        for (StoreElementMutableNode child : node) {
            final TreePath foundPath = findNode(child, path.pathByAddingChild(child), condition);
            if (foundPath != null) {
                return foundPath;
            }
        }

        return null;
    }

    /**
     * Expands children before their parent, walking down the node's children rather than the JTree
     * model. JTree.expandPath has no effect when the last path element is a leaf, so calling it
     * for every node is harmless.
     */
    private void expandAll(TreePath treePath) {
        final StoreElementMutableNode node = (StoreElementMutableNode) treePath.getLastPathComponent();

        if (node.hasChildren()) {
            for (StoreElementMutableNode child : node) {
                expandAll(treePath.pathByAddingChild(child));
            }
        }

        expandPath(treePath);
    }

    final Filter<StoreElementMutableNode> getSelectionFilter() {
        if (_selectionFilter == null) {
            _selectionFilter = new SelectionFilter();
        }
        return _selectionFilter;
    }


    /**
     * Accepts a node only if its element is a page store DataProvider other than a Content2Section
     * or SectionReference, and only if the element carries no permissions or those permissions
     * allow changes; a null node is rejected. The fully qualified name is needed because the
     * DataProvider interface of this package would otherwise shadow it.
     */
    private static class SelectionFilter implements Filter<StoreElementMutableNode> {

        private static final long serialVersionUID = 0L;

        @Override public boolean accept(StoreElementMutableNode node) {
            if (node == null) {
                return false;
            }

            final StoreElement element = node.getElement();
            return element instanceof de.galbevo.firstspirit.access.store.pagestore.DataProvider
                && !(element instanceof Content2Section || element instanceof SectionReference)
                && (!element.hasPermissions() || element.getPermission().canChange());
        }

    }

    /**
     * Renderer highlighter that marks how the element of a selected node differs between the
     * ORIGINAL and REFERENCE revisions; when the navigator has no reference revision, or the node
     * is not selected, the label is left as it is.
     */
    class ChangeAwareNodeHighlighter implements StoreElementTreeCellRenderer.NodeHighlighter {
        public void highlight(final JLabel component,
                              final StoreElementMutableNode node, boolean selected, boolean focused) {

            final Revision reference = _host.getNavigator().get(Aspect.REFERENCE);
            if (reference != null && selected) {
                final Revision original = _host.getNavigator().get(Aspect.ORIGINAL);
                ElementContrasts elementContrasts = _elementContrasts.get(node.getElement());
                if (elementContrasts == null) {
                    elementContrasts = new ElementContrasts(node.getElement());
                    _elementContrasts.put(node.getElement(), elementContrasts);
                }
                // May return null when either revision is null; that case, like an empty set,
                // clears the tooltip.
                final Set<Contrast> contrasts = elementContrasts.determineContrasts(original, reference);
                if (contrasts == null || contrasts.isEmpty()) {
                    component.setToolTipText(null);
                } else {
                    // Every contrast adds its type to the tooltip, sorted by enum declaration
                    // order and joined with ", ", so two contrasts of the same type T give "T, T".
                    // The same loop folds the set down to the single most important contrast.
                    final List<Contrast.Type> types = new ArrayList<Contrast.Type>();
                    Contrast mostImportant = null;
                    for (Contrast contrast : contrasts) {
                        mostImportant = mostImportant(mostImportant, contrast);
                        types.add(contrast.getType());
                    }
                    Collections.sort(types);
                    final StringBuilder tooltip = new StringBuilder();
                    for (Contrast.Type type : types) {
                        if (tooltip.length() > 0) {
                            tooltip.append(", ");
                        }
                        tooltip.append(type);
                    }
                    component.setToolTipText(tooltip.toString());

                    // A STRUCTURE contrast of ADDED or REMOVED gets the new or deleted overlay,
                    // VOID only lightens the text, and any other structure change gets no overlay.
                    // A TYPE contrast whose info is ElementNotFoundException.class gets the error
                    // overlay; everything else, including the other exception classes recorded by
                    // ElementContrasts, gets the changed overlay.
                    Icon overlay = null;
                    if (mostImportant != null && mostImportant.getType() == Contrast.Type.STRUCTURE) {
                        StructureChange change = (StructureChange) mostImportant.getInfo();
                        switch (change) {
                            case ADDED:
                                overlay = new OverlayIcon(component.getIcon(), IconLibrary.diffOverlayNew);
                                break;
                            case REMOVED:
                                overlay = new OverlayIcon(component.getIcon(), IconLibrary.diffOverlayDeleted);
                                break;
                            case VOID:
                                component.setForeground(new Color(0xEECCCC));
                                break;
                        }
                    } else if (mostImportant != null && mostImportant.getType() == Contrast.Type.TYPE
                        && ElementNotFoundException.class == mostImportant.getInfo()) {
                        overlay = new OverlayIcon(component.getIcon(), IconLibrary.diffOverlayError);
                    } else {
                        overlay = new OverlayIcon(component.getIcon(), IconLibrary.diffOverlayChanged);
                    }

                    if (overlay != null) {
                        component.setIcon(overlay);
                    }
                }
            }
        }

        /**
         * Picks between two contrasts: a null side yields the other, and a STRUCTURE contrast wins
         * over any other type. Between two STRUCTURE contrasts the second wins only if the first
         * is CHILDREN. Otherwise the first is kept. Folding [CHILDREN, ADDED] or [ADDED, CHILDREN]
         * both give ADDED, and [TYPE, CHILDREN] gives CHILDREN. When neither rule applies, the
         * result depends on the set's iteration order.
         */
        private Contrast mostImportant(Contrast contrast1, Contrast contrast2) {
            if (contrast1 == null) {
                return contrast2;
            }
            if (contrast2 == null) {
                return contrast1;
            }

            switch (contrast1.getType()) {
                case STRUCTURE:
                    if (contrast2.getType() == Contrast.Type.STRUCTURE && contrast1.getInfo() == StructureChange.CHILDREN) {
                        return contrast2;
                    }
                    return contrast1;
                default:
                    if (contrast2.getType() == Contrast.Type.STRUCTURE) {
                        return contrast2;
                    }
                    return contrast1;
            }
        }

    }


    /**
     * Per-element cache of contrast sets, keyed by the pair of original and reference revisions.
     */
    private static class ElementContrasts {
        private final IDProvider _element;
        private final Map<Pair<Revision, Revision>, Set<Contrast>> _contrasts
            = new HashMap<Pair<Revision, Revision>, Set<Contrast>>();

        ElementContrasts(IDProvider element) {
            _element = element;
        }

        /**
         * Returns the cached set for the revision pair, and computes one only when none is cached
         * and both revisions are non-null; otherwise the result may be null. If the element is
         * missing in the original revision, the result is VOID when it is also missing in the
         * reference revision and REMOVED when it is not. Otherwise the original element is
         * contrasted with the reference element.
         */
        private Set<Contrast> determineContrasts(Revision original, Revision reference) {
            final Pair<Revision, Revision> key = Pair.create(original, reference);
            Set<Contrast> contrasts = _contrasts.get(key);
            if (contrasts == null && original != null && reference != null) {
                try {
                    final IDProvider originalElement = _element.getInRevision(original);
                    final IDProvider referenzElement = _element.getInRevision(reference);
                    if (originalElement == null) {
                        if (referenzElement == null) {
                            contrasts = Collections.singleton(new Contrast(Contrast.Type.STRUCTURE, StructureChange.VOID));
                        } else {
                            contrasts = Collections.singleton(new Contrast(Contrast.Type.STRUCTURE, StructureChange.REMOVED));
                        }
                        _contrasts.put(key, contrasts);
                    } else {
                        contrasts = originalElement.contrastWith(referenzElement);
                        _contrasts.put(key, contrasts);
                    }
                } catch (ReferenceNotFoundException e) {
                    contrasts = Collections.singleton(new Contrast(Contrast.Type.TYPE, e.getClass()));
                    _contrasts.put(key, contrasts);
                } catch (NoSuchChildParsingError e) {
                    contrasts = Collections.singleton(new Contrast(Contrast.Type.TYPE, e.getClass()));
                    _contrasts.put(key, contrasts);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof ElementNotFoundException) {
                        contrasts = Collections.singleton(new Contrast(Contrast.Type.TYPE, ElementNotFoundException.class));
                        _contrasts.put(key, contrasts);
                    } else {
                        throw e;
                    }
                }
            }
            return contrasts;
        }
    }

}
