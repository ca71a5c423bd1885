<p>Schedules run from $CMS_VALUE(fromDate.format("yyyy-MM-dd HH:mm"))$ to $CMS_VALUE(toDate.format("yyyy-MM-dd HH:mm"))$</p>
$CMS_FOR(project, projects)$<h3>$CMS_VALUE(stringUtil.getProjectName(project))$</h3>
$CMS_SET(history, scheduleHistory[project.id])$$CMS_IF(history.isNull || history.isEmpty)$<p>No schedules have run.</p>
$CMS_ELSE$<table border="1">
<tr><th>Schedule</th><th>Started</th><th>Finished</th><th>State</th></tr>
$CMS_FOR(control, history)$<tr><td>$CMS_VALUE(control.scheduleEntry.name, default:"")$</td><td>$CMS_IF(!control.startTime.isNull)$$CMS_VALUE(control.startTime.format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td><td>$CMS_IF(!control.finishTime.isNull)$$CMS_VALUE(control.finishTime.format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td><td>$CMS_IF(!control.state.isNull)$$CMS_VALUE(control.state.state, default:"")$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_IF$$CMS_END_FOR$$CMS_IF(projects.isEmpty)$<p>No projects.</p>
$CMS_END_IF$
