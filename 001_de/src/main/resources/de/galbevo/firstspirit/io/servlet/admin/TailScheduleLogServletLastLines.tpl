$CMS_FOR(line, linesFull)$<tr><td>$CMS_VALUE(logMessageTime[#for.index].format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_VALUE(levels[#for.index])$</td><td>$CMS_VALUE(line)$</td></tr>
$CMS_END_FOR$
