/*
 * Maintains a BodyTemplates info entry that maps template ids to uids for the templates used by a
 * template's bodies. Export parses any existing entry and adds the body templates not yet listed,
 * looking up their uids in the template store. It then writes the merged list back. Import
 * delegates to the template's adjustAttributes with the id map, info map and parent.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.TemplateBodyImpl;
import de.galbevo.firstspirit.store.access.templatestore.TemplateImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TemplateHandler implements ElementAttributeHandler<TemplateImpl> {
  public static final String INFO_PREVIEW_PAGE_REF = "PageRef_";

  @Override
  public Class<TemplateImpl> getTargetClass() {
    return TemplateImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, TemplateImpl tpl) {
    Map<Long, String> allParts;

    String parts = info.get("BodyTemplates");
    allParts = new HashMap<Long, String>();

    if (parts != null) {
      // The entry holds comma-separated id=uid pairs: "12=a,15=b" yields 12→a and 15→b. Each token
      // is split at its first '=', so a uid containing '=' stays whole.
      StringTokenizer st = new StringTokenizer(parts, ",");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        int j = token.indexOf('=');
        Long id = new Long(token.substring(0, j));
        String name = token.substring(j + 1);
        allParts.put(id, name);
      }
    }

    List<TemplateBodyImpl> l = tpl.getBodies(false);
    // When the template has no bodies, the existing BodyTemplates entry is not rewritten.
    if (l != null && !l.isEmpty()) {
      Template t;
      Long tId;
      TemplateStoreRoot ts = (TemplateStoreRoot) tpl.getStore();

      for (TemplateBodyImpl tb : l) {
        if (tb.hasTemplateId()) {
          tId = tb.getTemplateId();
          // Ids already in the entry keep their existing uid. Only new ids are looked up, and any
          // the store cannot find are left out.
          if (!allParts.containsKey(tId)) {
            t = ts.getTemplateById(tb.getTemplateId());
            if (t != null) {
              allParts.put(tId, t.getUid());
            }
          }
        }
      }

      StringBuilder infoEntry = new StringBuilder();

      if (!allParts.isEmpty()) {
        // Joins the pairs with commas and no trailing separator, in HashMap order. The isEmpty
        // guard is required because the loop calls next() before checking hasNext().
        for (Iterator<Map.Entry<Long, String>> iter = allParts.entrySet().iterator(); ; ) {
          Map.Entry<Long, String> current = iter.next();
          infoEntry.append(current.getKey()).append('=').append(current.getValue());
          if (iter.hasNext()) {
            infoEntry.append(',');
          } else {
            break;
          }
        }
      }

      info.put("BodyTemplates", infoEntry.toString());
    }
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, TemplateImpl tpl, StoreElement parent) throws IOException {
    tpl.adjustAttributes(idMap, info, parent);
  }
}
