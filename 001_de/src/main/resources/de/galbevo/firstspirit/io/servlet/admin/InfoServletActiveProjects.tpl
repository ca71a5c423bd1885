<table border="1">
<tr><th>Project</th><th>Description</th><th>Project sessions</th><th>User sessions</th></tr>
$CMS_FOR(project, projects)$<tr><td>$CMS_VALUE(stringUtil.getProjectName(project))$</td><td>$CMS_VALUE(stringUtil.getProjectDescription(project))$</td><td>$CMS_VALUE(sessionManager.getProjectSessionCount(project.id))$</td><td>$CMS_VALUE(sessionManager.getUserSessionCount(project.id))$</td></tr>
$CMS_END_FOR$$CMS_IF(projects.isEmpty)$<tr><td colspan="4">No active projects.</td></tr>
$CMS_END_IF$</table>
