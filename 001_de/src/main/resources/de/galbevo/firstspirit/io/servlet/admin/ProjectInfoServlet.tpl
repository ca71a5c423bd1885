<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Projects</title></head>
<body>
<h1>Projects</h1>
<form method="get" action="do.ProjectInfoServlet">
<input type="hidden" name="order" value="$CMS_VALUE(order.name)$">
<label><input type="checkbox" name="onlyActive" value="1"$CMS_IF(onlyActive)$ checked$CMS_END_IF$> Active projects only</label>
<input type="submit" value="Show">
</form>
$CMS_SET(query)$do.ProjectInfoServlet?onlyActive=$CMS_IF(onlyActive)$1$CMS_ELSE$0$CMS_END_IF$&amp;order=$CMS_END_SET$
<table border="1">
<tr><th><a href="$CMS_VALUE(query)$id">ID</a></th><th><a href="$CMS_VALUE(query)$name">Name</a></th><th>Description</th><th><a href="$CMS_VALUE(query)$active">Active</a></th><th><a href="$CMS_VALUE(query)$users">Users</a></th><th>Running schedules</th><th></th></tr>
$CMS_FOR(project, projects)$
<tr><td>$CMS_VALUE(project.id)$</td><td><a href="do.ProjectInfoServlet?use=detail&amp;id=$CMS_VALUE(project.id)$">$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</a></td><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectDescription(project)))$</td><td>$CMS_VALUE(project.active)$</td><td>$CMS_VALUE(project.users.size)$</td><td>$CMS_VALUE(stringUtil.normalize(idToStatus.get(project.id)))$</td>
<td><a href="do.ProjectInfoServlet?use=schedule&amp;id=$CMS_VALUE(project.id)$">Schedules</a>
<form method="post" action="do.ProjectInfoServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="id" value="$CMS_VALUE(project.id)$"><button name="use" value="ProjectReset">Reset stores</button> <button name="use" value="KillProjectSession">End sessions and reset</button></form></td></tr>
$CMS_END_FOR$
</table>
<form method="post" action="do.ProjectInfoServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="use" value="refresh">
<input type="submit" value="Refresh project list">
</form>
</body>
</html>
