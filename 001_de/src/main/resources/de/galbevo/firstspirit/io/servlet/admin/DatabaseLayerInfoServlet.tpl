<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Database layers</title></head>
<body>
<h1>Database layers</h1>
<p><a href="do.DatabaseLayerInfoServlet?mode=status">Layers per project</a></p>
$CMS_IF(databaseLayers.isEmpty)$
<p>No database layers.</p>
$CMS_END_IF$
$CMS_FOR(layer, databaseLayers)$<h2>$CMS_VALUE(layer.name)$</h2>
<table border="1">
<tr><th>Parameter</th><th>Value</th></tr>
$CMS_FOR(key, layer.parameterNames)$<tr><td>$CMS_VALUE(key)$</td><td>$CMS_VALUE(layer.getParameter(key).xmlEscape, default:"")$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_FOR$
</body>
</html>
