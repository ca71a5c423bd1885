<h2>Project access</h2>
<table border="1">
<tr><th><a href="do.ProjectStatisticServlet?mode=access&amp;order=name">Project</a></th><th><a href="do.ProjectStatisticServlet?mode=access&amp;order=lastaccessed">Last accessed</a></th><th><a href="do.ProjectStatisticServlet?mode=access&amp;order=lastmodified">Last modified</a></th><th><a href="do.ProjectStatisticServlet?mode=access&amp;order=maxsessions">Max. sessions</a></th><th>Last users</th></tr>
$CMS_FOR(project, projects)$
$CMS_SET(statistic, projectStatistics[#for.index])$
<tr><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</td><td>$CMS_VALUE(statistic.lastAccessed.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(statistic.lastModified.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(statistic.maxSessions)$</td><td>$CMS_FOR(user, statistic.lastUsers)$$CMS_VALUE(stringUtil.normalize(user))$<br>$CMS_END_FOR$</td></tr>
$CMS_END_FOR$
</table>
