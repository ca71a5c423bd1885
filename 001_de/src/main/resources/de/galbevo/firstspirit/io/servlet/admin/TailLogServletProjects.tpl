<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Choose a project</title></head>
<body>
<h1>Choose a project</h1>
<table border="1">
<tr><th>Project</th><th>Description</th></tr>
$CMS_FOR(project, projects)$<tr><td><a href="?pid=$CMS_VALUE(project.getId())$$CMS_IF(requestParameter.get("live") != null)$&amp;live=$CMS_VALUE(requestParameter.get("live").urlEncode())$$CMS_END_IF$">$CMS_VALUE(project.getName().xmlEscape)$</a></td><td>$CMS_VALUE(project.getDescription().xmlEscape, default:"")$</td></tr>
$CMS_END_FOR$$CMS_IF(projects.isEmpty)$<tr><td colspan="2">No projects.</td></tr>
$CMS_END_IF$</table>
</body>
</html>
