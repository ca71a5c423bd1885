<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server log</title></head>
<body>
<h1>Server log</h1>
<form method="get" action="do.TailServerLogServlet">
Level: <select name="logLevel">$CMS_FOR(level, ["TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"])$<option$CMS_IF(level == logLevel.name())$ selected$CMS_END_IF$>$CMS_VALUE(level)$</option>$CMS_END_FOR$</select>
Lines: <input name="logLines" size="5" value="$CMS_VALUE(logLines)$">
<input type="submit" value="Show">
</form>
<form method="get" action="do.TailServerLogServlet">
<input type="hidden" name="type" value="search"><input type="hidden" name="searchPattern" value="1"><input type="hidden" name="from" value="-1">
Search (last 24 hours): <input name="pattern"> <input type="submit" value="Search">
</form>
<p>Entries from $CMS_VALUE(lastEntry.format("yyyy-MM-dd HH:mm:ss"))$ to $CMS_VALUE(logDate.format("yyyy-MM-dd HH:mm:ss"))$:
<a href="do.TailServerLogServlet?type=history&amp;from=$CMS_VALUE(lastEntry.milliseconds)$">older</a>
<a href="do.TailServerLogServlet?type=history&amp;to=$CMS_VALUE(logDateLong)$">newer</a>
<a href="do.TailServerLogServlet">latest</a></p>
<table border="1">
<tr><th>Time</th><th>Level</th><th>Message</th></tr>
<tbody id="logLines">
$CMS_FOR(line, linesFull)$<tr$CMS_IF(centerLogLinePos != null && centerLogLinePos == #for.index)$ id="center"$CMS_END_IF$><td>$CMS_VALUE(logMessageTime[#for.index].format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_VALUE(levels[#for.index])$</td><td>$CMS_VALUE(line)$</td></tr>
$CMS_END_FOR$</tbody>
</table>
$CMS_IF(linesFull.isEmpty)$<p>No log entries found.</p>
$CMS_END_IF$$CMS_IF(requestParameter.get("type") == null)$<script>
setInterval(function () {
  var request = new XMLHttpRequest();
  request.open("GET", "do.AjaxServlet?content=logGlobal");
  request.onload = function () {
    var code = request.responseXML && request.responseXML.getElementsByTagName("code")[0];
    if (code) document.getElementById("logLines").insertAdjacentHTML("afterbegin", code.textContent);
  };
  request.send();
}, 5000);
</script>
$CMS_END_IF$</body>
</html>
