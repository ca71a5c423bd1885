<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Profiling</title></head>
<body>
<h1>Profiling</h1>
<p>Server start: $CMS_VALUE(startTimeServer.format("yyyy-MM-dd HH:mm:ss"), default:"-")$<br>
Manager start: $CMS_VALUE(startTimeManager.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</p>
<table border="1">
<tr><th><a href="do.ProfilingInfoServlet?type=name">Method</a></th><th><a href="do.ProfilingInfoServlet?type=request">Requests</a></th><th><a href="do.ProfilingInfoServlet?type=averageTime">Average (ms)</a></th><th><a href="do.ProfilingInfoServlet?type=reset">Total (ms)</a></th><th><a href="do.ProfilingInfoServlet?type=minTime">Min. (ms)</a></th><th><a href="do.ProfilingInfoServlet?type=maxTime">Max. (ms)</a></th></tr>
$CMS_FOR(statistic, methodStatistics)$
<tr><td>$CMS_VALUE(stringUtil.normalize(statistic.name))$</td><td>$CMS_VALUE(statistic.requests)$</td><td>$CMS_VALUE(statistic.averageDuration)$</td><td>$CMS_VALUE(statistic.totalDuration)$</td><td>$CMS_VALUE(statistic.minDuration)$</td><td>$CMS_VALUE(statistic.maxDuration)$</td></tr>
$CMS_END_FOR$
</table>
</body>
</html>
