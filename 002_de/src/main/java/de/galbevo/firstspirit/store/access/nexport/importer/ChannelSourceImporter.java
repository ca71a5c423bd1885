/*
 * Sets the channel source text on a ChannelSourceProvider target. It does this for each of the
 * element's files whose name starts with "ChannelSource". targetImport walks the files and asks
 * getTemplateSet which template set a file name belongs to. A map local to one targetImport call
 * records the sets already matched. An alias match therefore cannot give a second file to a set
 * already claimed.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports the channel source file.
 */
public class ChannelSourceImporter extends AbstractImporter {

    @Override
    public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
        final IDProvider targetElement = importElement.getTargetElement();

        // Targets of any other type are left untouched.
        if (targetElement instanceof ChannelSourceProvider) {
            // Lives for this call only and is shared across its files, so alias matching skips
            // template sets that an earlier file already claimed.
            final Map<TemplateSet, String> processedChannelSources = new HashMap<TemplateSet, String>();
            final List<FileHandle> fileHandles = importElement.getFiles();

            for (FileHandle fileHandle : fileHandles) {
                if (fileHandle.getName().startsWith("ChannelSource")) {
                    final TemplateSet templateSet = getTemplateSet(context, processedChannelSources, fileHandle);
                    // Files whose name matches no template set are skipped.
                    if (templateSet != null) {
                        final ChannelSourceProvider channelSourceProvider = (ChannelSourceProvider)targetElement;
                        final String channelSource = ExportUtil.getStringFileContent(context, importElement, false,
                                fileHandle.getName(), false);
                        // A null result leaves the existing channel source of that template set
                        // unchanged.
                        if (channelSource != null) {
                            channelSourceProvider.setChannelSource(templateSet, channelSource);
                        }
                    }
                }
            }
        }
    }

    /**
     * Trace: "ChannelSource_html.txt" is cut to "ChannelSource_html." and then to "_html.", which
     * a set with uid "html" matches by its ending "_html."; "ChannelSource_HTML_x.txt" becomes
     * "_HTML_x." and matches by alias a set whose cleaned channel name is "HTML".
     */
    private TemplateSet getTemplateSet(final ImportContext context,
                                       final Map<TemplateSet, String> processedChannelSources,
                                       final FileHandle fileHandle) {
        String name = fileHandle.getName();
        int i = name.lastIndexOf('.');
        if (i != -1) {
            // Keeps the dot so the uid test can require "_uid." at the end; "_xhtml." therefore
            // does not match uid "html".
            name = name.substring(0, i + 1);
        }

        i = name.indexOf('_');
        if (i != -1) {
            // Without an underscore the name keeps its whole prefix, and neither loop can match
            // because both patterns begin with '_'.
            name = name.substring(i);
        }

        // The uid match is tried on all sets first and wins even if the set was already claimed by
        // an alias match.
        for (final TemplateSet ts : context.getProject().getTemplateSets()) {
            final String nameEnding = '_' + ts.getUid() + '.';
            if (name.endsWith(nameEnding)) {
                processedChannelSources.put(ts, name);
                return ts;
            }
        }

        // Alias matching is the fallback and only assigns sets not yet recorded in
        // processedChannelSources.
        for (final TemplateSet ts : context.getProject().getTemplateSets()) {
            final String aliasStarting = '_' + FilenameCleaner.makeCleanWithoutCaseChange(ts.getPresentationChannelName()) + '_';
            if (name.startsWith(aliasStarting) && !processedChannelSources.containsKey(ts)) {
                processedChannelSources.put(ts, name);
                return ts;
            }
        }

        return null;
    }

}
