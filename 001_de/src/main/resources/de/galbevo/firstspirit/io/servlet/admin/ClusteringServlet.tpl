<table border="1">
<tr><th>Name</th><th>Host</th><th>Port</th><th>Type</th><th>State</th><th>Version</th><th>CPU load</th><th>Last contact</th><th>Roles</th></tr>
$CMS_FOR(node, clusterList)$<tr><td>$CMS_VALUE(node.name, default:"")$</td><td>$CMS_VALUE(node.hostname, default:"")$</td><td>$CMS_VALUE(node.port)$</td><td>$CMS_VALUE(node.serverType, default:"")$</td><td>$CMS_VALUE(node.state, default:"")$</td><td>$CMS_VALUE(node.version, default:"")$</td><td>$CMS_VALUE(node.cpuLoad)$%</td><td>$CMS_VALUE(node.lastContact.format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_IF(node.repositoryServer)$repository $CMS_END_IF$$CMS_IF(node.generationSlave)$generation $CMS_END_IF$$CMS_IF(node.webedit)$webedit$CMS_END_IF$</td></tr>
$CMS_END_FOR$$CMS_IF(clusterList.isEmpty)$<tr><td colspan="9">No cluster nodes.</td></tr>
$CMS_END_IF$</table>
