<div id="dump$CMS_VALUE(tabIndex)$">
<h2>Thread dump $CMS_VALUE(tabIndex + 1)$</h2>
$CMS_FOR(dump, threadDumpList)$<p>$CMS_VALUE(dump.getHeadline().xmlEscape, default:"")$</p>
<table border="1">
<tr><th>Thread</th><th>State</th><th>Top of stack</th></tr>
$CMS_FOR(thread, dump.getThreads())$<tr><td>$CMS_VALUE(thread.getName().xmlEscape, default:"")$</td><td>$CMS_VALUE(thread.getState(), default:"")$</td><td>$CMS_IF(!thread.getStackTrace().isEmpty())$$CMS_VALUE(thread.getStackTrace().get(0).xmlEscape)$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_FOR$<pre>$CMS_VALUE(threadDump.xmlEscape)$</pre>
</div>
