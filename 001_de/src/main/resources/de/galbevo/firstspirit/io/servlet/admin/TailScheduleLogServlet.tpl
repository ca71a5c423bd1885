<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Schedule log</title></head>
<body>
$CMS_IF(live != null)$<h1>Schedule log (live): $CMS_VALUE(selectedProject)$</h1>
<p><a href="do.TailScheduleLogServlet?live=$CMS_VALUE(live.urlEncode())$&amp;select=1">Choose another project</a> <a href="do.TailScheduleLogServlet?select=1">Schedule runs</a></p>
$CMS_ELSE$<h1>Schedule log: $CMS_VALUE(selectedScheduleEntry, default:"")$</h1>
<p><a href="do.TailScheduleLogServlet?select=1">Schedule runs</a></p>
$CMS_END_IF$<form method="get" action="do.TailScheduleLogServlet">
$CMS_IF(live != null)$<input type="hidden" name="live" value="$CMS_VALUE(live.xmlEscape)$">
$CMS_END_IF$Level: <select name="logLevel">$CMS_FOR(level, ["TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"])$<option$CMS_IF(level == logLevel.name())$ selected$CMS_END_IF$>$CMS_VALUE(level)$</option>$CMS_END_FOR$</select>
Lines: <input name="logLines" size="5" value="$CMS_VALUE(logLines)$">
<input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Time</th><th>Level</th><th>Message</th></tr>
<tbody id="logLines">
$CMS_FOR(line, linesFull)$<tr$CMS_IF(centerLogLinePos != null && centerLogLinePos == #for.index)$ id="center"$CMS_END_IF$><td>$CMS_VALUE(logMessageTime[#for.index].format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_VALUE(levels[#for.index])$</td><td>$CMS_VALUE(line)$</td></tr>
$CMS_END_FOR$</tbody>
</table>
$CMS_IF(live != null)$<script>
setInterval(function () {
  var request = new XMLHttpRequest();
  request.open("GET", "do.AjaxServlet?content=logSchedule");
  request.onload = function () {
    var code = request.responseXML && request.responseXML.getElementsByTagName("code")[0];
    if (code) document.getElementById("logLines").insertAdjacentHTML("afterbegin", code.textContent);
  };
  request.send();
}, 5000);
</script>
$CMS_ELSE$$CMS_IF(linesFull.isEmpty)$<p>No log entries found.</p>
$CMS_END_IF$$CMS_END_IF$</body>
</html>
