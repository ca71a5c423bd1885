package de.galbevo.firstspirit.ui.common.graph;

import org.jgraph.graph.CellHandle;
import org.jgraph.graph.GraphContext;
import org.jgraph.plaf.basic.BasicGraphUI;

public class DefaultGraphUI extends BasicGraphUI
{
    private static final long serialVersionUID = 1L;

    @Override
    public CellHandle createHandle(final GraphContext context)
    {
        // A handle is created only for a non-empty selection in an enabled graph. Otherwise no
        // handle is returned.
        if (context != null && !context.isEmpty() && graph.isEnabled())
        {
            // no handle if creating it fails with a NullPointerException
            try
            {
                return new RootHandle(context);
            }
            catch (NullPointerException ex)
            {
                return null;
            }
        }
        return null;
    }

    /*
    Root handle that drops the cached bounds computed by the super constructor and
    recomputes the temporary context views and the initial location instead.
     */
    private class RootHandle extends BasicGraphUI.RootHandle
    {
        private static final long serialVersionUID = 1L;

        RootHandle(final GraphContext context)
        {
            super(context);

            // Only when the super constructor filled cachedBounds is the cache dropped. The
            // context views and the initial location are then rebuilt from the context instead.
            if (cachedBounds != null)
            {
                cachedBounds = null;
                contextViews = context.createTemporaryContextViews();
                // The initial location is converted from graph coordinates to screen coordinates.
                initialLocation = graph.toScreen(getInitialLocation(context.getCells()));
            }
        }
    }
}
