/*
 * When started, collects every script under the template store's scripts node that passes a
 * visibility check, then serves the scripts in batches. The whole list is built up front, so its
 * size is known at once and reported as the total. For the same reason the provider never reports
 * itself as running. start must run before getNext; close drops the iterator, after which getNext
 * returns null.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.LookUp;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomepageReportActionsProvider implements HomepageReportProvider<Script> {

    private Iterator<Script> _iterator;

    private int _total;

    @Override
    public void start(final BaseContext context) {
        final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);

        final TemplateStoreRoot templatestore = (TemplateStoreRoot)storeAgent.getStore(Store.Type.TEMPLATESTORE);
        final Scripts scripts = templatestore.getScripts();
        final List<Script> list = new ArrayList<Script>();
        for (final Script script : scripts.getChildren(Script.class, true)) {
            // The generator builds a GUI script context only when evaluateVisibility asks for one,
            // using the GuiHost that is current at that time.
            if (ScriptUtil.evaluateVisibility(script, new Generator<ScriptContext>() {
                @Override
                public ScriptContext invoke() {
                    @SuppressWarnings("ConstantConditions")
                    final GuiHost guiHost = LookUp.getNotNull(GuiHost.class);

                    return GuiScriptContextImpl.createContext(guiHost, script, null);
                }
            }, new int[] {4})) {
                list.add(script);
            }
        }
        // The total is the full visible count, fixed before any batch is read.
        _total = list.size();
        _iterator = list.iterator();
    }

    @Override
    public List<Script> getNext(final int count) {
        // Null, not an empty list, signals that nothing was started or the list is used up; for
        // example, with 5 scripts and count 3, the calls return 3 scripts, then 2, then null.
        if (_iterator == null || !_iterator.hasNext()) {
            return null;
        }
        final List<Script> result = new ArrayList<Script>();
        while (_iterator.hasNext() && result.size() < count) {
            result.add(_iterator.next());
        }
        return result;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public int getTotal() {
        return _total;
    }

    @Override
    public void close() {
        _iterator = null;
    }

}
