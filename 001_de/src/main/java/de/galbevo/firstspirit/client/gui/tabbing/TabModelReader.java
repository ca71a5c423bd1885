/*
 * Read-only access to a tab model: its size, the selected tab, and an in-order walk over the tabs
 * whose configuration has a given type. Util.traverse performs this walk over any Iterable. It
 * casts each matching configuration for the evaluator and stops as soon as evaluate returns false.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

public interface TabModelReader {

    int getSize();
    
    TabContext getSelectedTab();

    <C> void traverse(Class<C> configurationType, TabContextEvaluator<C> evaluator);

    public static final class Util {

        private Util() { throw new UnsupportedOperationException(); }

        public static <C> void traverse(Iterable<TabContext> iterable, Class<C> configurationType, TabContextEvaluator<C> evaluator) {
            for (TabContext tab : iterable) {
                if (configurationType.isInstance(tab.getConfig())) {
                    if(!evaluator.evaluate(tab, configurationType.cast(tab.getConfig()))) {
                        break;
                    }
                }
            }
        }
        
    }


    public static interface TabContextEvaluator<C> {
        boolean evaluate(TabContext tabContext, C configuration);
    }

}
