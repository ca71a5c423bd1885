<h2>Executed schedules</h2>
<table border="1">
<tr><th>ID</th><th><a href="do.SchedulerServlet?filter=arranged&amp;sort=name">Name</a></th><th><a href="do.SchedulerServlet?filter=arranged&amp;sort=project">Project</a></th><th><a href="do.SchedulerServlet?filter=arranged">Start</a></th><th>End</th><th>State</th><th>User</th></tr>
$CMS_FOR(control, scheduleHistory)$
<tr><td>$CMS_VALUE(control.id)$</td><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(control.scheduleEntry.id)$">$CMS_VALUE(stringUtil.normalize(control.scheduleEntry.name))$</a></td><td>$CMS_IF(!control.scheduleEntry.project.isNull)$$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(control.scheduleEntry.project)))$$CMS_END_IF$</td><td>$CMS_VALUE(control.startTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(control.finishTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(control.state.state, default:"-")$</td><td>$CMS_VALUE(stringUtil.normalize(control.user.loginName))$</td></tr>
$CMS_END_FOR$
</table>
<p>$CMS_IF(prevSite != false)$<a href="do.SchedulerServlet?filter=arranged&amp;sort=$CMS_VALUE(stringUtil.normalize(requestParameter.sort))$&amp;site=$CMS_VALUE(prevSite)$">Previous</a> $CMS_END_IF$
Page $CMS_VALUE(siteIndex)$
$CMS_IF(nextSite != false)$ <a href="do.SchedulerServlet?filter=arranged&amp;sort=$CMS_VALUE(stringUtil.normalize(requestParameter.sort))$&amp;site=$CMS_VALUE(nextSite)$">Next</a>$CMS_END_IF$</p>
