$CMS_FOR(pool, memoryPools)$<h3>$CMS_VALUE(pool.getName().xmlEscape)$ ($CMS_VALUE(pool.getUsageFormatted())$)</h3>
<img src="do.ShowStatisticServlet?data=memorypool&amp;time=day&amp;size=small&amp;beanName=$CMS_VALUE(memoryPoolBeanNames[#for.index].urlEncode())$&amp;t=$CMS_VALUE(timestamp)$" alt="$CMS_VALUE(pool.getName().xmlEscape)$">
$CMS_END_FOR$
