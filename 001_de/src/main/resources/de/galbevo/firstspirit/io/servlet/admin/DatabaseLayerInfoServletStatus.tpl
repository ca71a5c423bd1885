<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Database layers of the projects</title></head>
<body>
<h1>Database layers of the projects</h1>
<table border="1">
<tr><th>Project</th><th>Layers</th></tr>
$CMS_FOR(project, projects)$<tr><td>$CMS_VALUE(stringUtil.getProjectName(project))$</td><td>$CMS_FOR(layerName, project.layers)$$CMS_VALUE(layerName)$<br>$CMS_END_FOR$</td></tr>
$CMS_END_FOR$</table>
<h2>Layers</h2>
<table border="1">
<tr><th>Layer</th><th>Parameters</th></tr>
$CMS_FOR(layer, databaseLayers)$<tr><td>$CMS_VALUE(layer.name)$</td><td>$CMS_FOR(key, layer.parameterNames)$$CMS_VALUE(key)$=$CMS_VALUE(layer.getParameter(key).xmlEscape, default:"")$<br>$CMS_END_FOR$</td></tr>
$CMS_END_FOR$</table>
<p><a href="do.DatabaseLayerInfoServlet">Back</a></p>
</body>
</html>
