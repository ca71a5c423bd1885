<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread dump</title></head>
<body>
<h1>Thread dump</h1>
<p><a href="do.ThreadsServlet?use=listcontrol">Threads</a></p>
<div id="dumps">
<div id="dump$CMS_VALUE(tabIndex)$">
<h2>Thread dump $CMS_VALUE(tabIndex + 1)$</h2>
$CMS_FOR(dump, threadDumpList)$<p>$CMS_VALUE(dump.getHeadline().xmlEscape, default:"")$</p>
<table border="1">
<tr><th>Thread</th><th>State</th><th>Top of stack</th></tr>
$CMS_FOR(thread, dump.getThreads())$<tr><td>$CMS_VALUE(thread.getName().xmlEscape, default:"")$</td><td>$CMS_VALUE(thread.getState(), default:"")$</td><td>$CMS_IF(!thread.getStackTrace().isEmpty())$$CMS_VALUE(thread.getStackTrace().get(0).xmlEscape)$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_FOR$<pre>$CMS_VALUE(threadDump.xmlEscape)$</pre>
</div>
</div>
$CMS_IF(dumpCount > 1)$<script>
for (var i = 1; i < $CMS_VALUE(dumpCount)$; i++) {
  setTimeout(function (tab) {
    var request = new XMLHttpRequest();
    request.open("POST", "do.ThreadsServlet");
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    request.onload = function () { document.getElementById("dumps").insertAdjacentHTML("beforeend", request.responseText); };
    request.send("use=dump&response=ajax&tab=" + tab + "$CMS_VALUE(xsrfTokenParam)$");
  }, i * $CMS_VALUE(dumpInterval)$ * 1000, i);
}
</script>
$CMS_END_IF$</body>
</html>
