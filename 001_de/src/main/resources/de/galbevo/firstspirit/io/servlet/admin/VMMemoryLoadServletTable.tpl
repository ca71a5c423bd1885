<table border="1">
<tr><th>Memory pool</th><th>Type</th><th>Used</th><th>Committed</th><th>Initial</th><th>Max</th><th>Usage</th></tr>
$CMS_FOR(pool, memoryPools)$<tr><td>$CMS_VALUE(pool.getName().xmlEscape)$</td><td>$CMS_VALUE(pool.getType().xmlEscape, default:"")$</td><td>$CMS_VALUE(pool.getUsedFormatted())$</td><td>$CMS_VALUE(pool.getCommittedFormatted())$</td><td>$CMS_VALUE(pool.getInitFormatted())$</td><td>$CMS_VALUE(pool.getMaxFormatted())$</td><td>$CMS_VALUE(pool.getUsageFormatted())$</td></tr>
$CMS_END_FOR$</table>
