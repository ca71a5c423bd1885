/*
 * Serves as an auxiliary control for a group of child form models. It exposes a DataProcessing
 * aspect that passes each lifecycle call on to every registered ChildForms, and a Modifiable
 * aspect that reports whether any of them is modified. The multimap maps a parent model to the
 * ChildForms below it, with the null key holding the top level; a DependentChildForms entry leads
 * further down through its controls' models. The lifecycle calls walk only what is reachable from
 * the null key, while isModified scans every key.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.views.AuxiliaryControl;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.swing.ModificationMediator;

import java.util.Collection;

class ChildFormsAuxiliaryControl implements AuxiliaryControl {
    /**
     * Keyed by parent model; the null key lists the top-level ChildForms.
     */
    private final HashedMultiMap<ChildFormModel, ChildForms> _childForms;

    private final AspectMap _aspects;

    ChildFormsAuxiliaryControl(final HashedMultiMap<ChildFormModel, ChildForms> childForms) {
        _childForms = childForms;

        // Only these two aspects are put into the map, and getAspect answers from it.
        _aspects = new AspectMap();
        _aspects.put(DataProcessing.TYPE, new DataProcessing() {
            @Override
            public void setEnabled(final boolean enable) {
                ChildFormsAuxiliaryControl.this.setEnabled(enable);
            }

            @Override
            public void reload() {
                ChildFormsAuxiliaryControl.this.reload(null);
            }

            @Override
            public void invalidate() {
                ChildFormsAuxiliaryControl.this.invalidate();
            }

            @Override
            public void revalidate() {
                ChildFormsAuxiliaryControl.this.revalidate();
            }

            @Override
            public void onFinishEditing() {
                ChildFormsAuxiliaryControl.this.onFinishEditing();
            }

            @Override
            public void onBeforeStore() throws Veto {
                ChildFormsAuxiliaryControl.this.onBeforeStore();
            }

            @Override
            public void store() {
                ChildFormsAuxiliaryControl.this.store();
            }

            @Override
            public void onAfterStore() {
                ChildFormsAuxiliaryControl.this.onAfterStore();
            }

            @Override
            public void onBeforeLockRemoval() {
                ChildFormsAuxiliaryControl.this.onBeforeLockRemoval();
            }
        });
        _aspects.put(Modifiable.TYPE, new ModificationMediator(new ModificationMediator.Host() {
            @Override
            public boolean isModified() {
                return ChildFormsAuxiliaryControl.this.isModified();
            }
        }));
    }

    private void setEnabled(final boolean enable) {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.setEnabled(enable);
            }
        });
    }

    /**
     * Walks parent first: each ChildForms is reloaded before those registered under its controls'
     * models, the reverse of traverse. Example: null→[A], A is dependent with a control whose
     * model is m, m→[B]: reload visits A then B, while traverse visits B then A.
     */
    private void reload(final ChildFormModel parent) {
        final Collection<ChildForms> collection = _childForms.get(parent);
        // A model with nothing registered ends the recursion.
        if (collection == null) {
            return;
        }
        for (ChildForms childForms : collection) {
            childForms.reload();
            if (childForms instanceof DependentChildForms) {
                for (ChildFormControl control : ((DependentChildForms) childForms).getControls()) {
                    reload(control.getModel());
                }
            }
        }
    }

    private void invalidate() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.invalidate();
            }
        });
    }

    private void revalidate() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.revalidate();
            }
        });
    }

    private void onFinishEditing() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.onFinishEditing();
            }
        });
    }

    /**
     * Because evaluate declares no exception, Veto must be unchecked; a veto from any ChildForms
     * stops the walk, leaves the remaining entries untouched and propagates to the caller.
     */
    private void onBeforeStore() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.onBeforeStore();
            }
        });
    }

    private void store() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.store();
            }
        });
    }

    private void onAfterStore() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.onAfterStore();
            }
        });
    }

    private void onBeforeLockRemoval() {
        traverse(new ChildFormsEvaluator() {
            @Override
            public void evaluate(final ChildForms childForms) {
                childForms.onBeforeLockRemoval();
            }
        });
    }

    /**
     * Returns true at the first modified entry; a key whose lookup yields null is skipped.
     */
    private boolean isModified() {
        for (ChildFormModel model : _childForms.keys()) {
            final Collection<ChildForms> collection = _childForms.get(model);
            if (collection == null) {
                continue;
            }
            for (ChildForms childForms : collection) {
                if (childForms.isModified()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every lifecycle walk starts at the top level, stored under the null key.
     */
    private void traverse(final ChildFormsEvaluator evaluator) {
        traverse(null, evaluator);
    }

    /**
     * Depth-first with children first: the ChildForms below a DependentChildForms are evaluated
     * before it, so, for example, nested forms are stored before the form that contains them.
     */
    private void traverse(final ChildFormModel parent, final ChildFormsEvaluator evaluator) {
        final Collection<ChildForms> collection = _childForms.get(parent);
        if (collection == null) {
            return;
        }
        for (ChildForms childForms : collection) {
            if (childForms instanceof DependentChildForms) {
                for (ChildFormControl control : ((DependentChildForms) childForms).getControls()) {
                    traverse(control.getModel(), evaluator);
                }
            }
            evaluator.evaluate(childForms);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAspect(final AspectType<T> aspect) {
        return _aspects.get(aspect);
    }

    private interface ChildFormsEvaluator {
        void evaluate(ChildForms childForms);
    }
}
