<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Schedule runs</title></head>
<body>
<h1>Schedule runs</h1>
<p>Runs from $CMS_VALUE(toDate.format("yyyy-MM-dd HH:mm:ss"))$ to $CMS_VALUE(fromDate.format("yyyy-MM-dd HH:mm:ss"))$, at most $CMS_VALUE(maxCount)$ per project. <a href="do.TailScheduleLogServlet?live=1">Live log of a project</a></p>
<form method="get" action="do.TailScheduleLogServlet">
<input type="hidden" name="select" value="1">
Runs per project: <input name="maxCount" size="5" value="$CMS_VALUE(maxCount)$"> <input type="submit" value="Show">
</form>
$CMS_FOR(project, projects)$$CMS_SET(runs, scheduleEntries[#for.index])$<h2>$CMS_VALUE(project.getName().xmlEscape)$</h2>
<table border="1">
<tr><th>Schedule</th><th>Start</th><th>Finish</th><th>State</th><th>Log</th><th>Log file</th></tr>
$CMS_FOR(run, runs)$$CMS_SET(query, "pid=" + project.getId() + "&amp;sid=" + run.getId() + "&amp;sstart=" + run.getStartTime().milliseconds + "&amp;sfinish=" + run.getStartTime().milliseconds)$$CMS_SET(file, "fs-schedule." + run.getScheduleEntry().getId() + "." + run.getId() + ".log")$<tr><td>$CMS_VALUE(run.getScheduleEntry().getName().xmlEscape)$</td><td>$CMS_VALUE(run.getStartTime().format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_IF(run.getFinishTime() != null)$$CMS_VALUE(run.getFinishTime().format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td><td>$CMS_IF(run.isRunning())$running$CMS_ELSE$$CMS_VALUE(run.getState().getState(), default:"")$$CMS_END_IF$</td><td><a href="do.TailScheduleLogServlet?forceselection=true&amp;$CMS_VALUE(query)$">all</a>$CMS_FOR(result, run.getState().getTaskResults())$ <a href="do.TailScheduleLogServlet?forceselection=true&amp;$CMS_VALUE(query)$&amp;tname=$CMS_VALUE(result.getTask().getName().urlEncode())$">$CMS_VALUE(result.getTask().getName().xmlEscape)$</a>$CMS_END_FOR$</td><td>$CMS_IF(fileSizes != null && fileSizes.get(file) != null)$<a href="do.TailScheduleLogServlet?download=true&amp;project=$CMS_VALUE(project.getId())$&amp;schedule=$CMS_VALUE(run.getScheduleEntry().getId())$&amp;control=$CMS_VALUE(run.getId())$">$CMS_VALUE(file)$</a> ($CMS_VALUE(fileSizes.get(file))$)$CMS_END_IF$</td></tr>
$CMS_END_FOR$$CMS_IF(runs.isEmpty)$<tr><td colspan="6">No runs.</td></tr>
$CMS_END_IF$</table>
$CMS_END_FOR$$CMS_IF(projects.isEmpty)$<p>No projects.</p>
$CMS_END_IF$</body>
</html>
