// Stand-in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: bill numbers <yyyyMMdd of the bill's
// createtime (or today)><6-digit serial>, the serial going on after the highest number handed out or stored in the entity (when it
// has a number: a rule may number bills of another entity, e.g. the eliminations numbered by the worksheet's rule).
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        Date date = data != null && data.containsProperty("createtime") && data.getDate("createtime") != null ? data.getDate("createtime") : new Date();
        String prefix = new SimpleDateFormat("yyyyMMdd").format(date);
        long last = LAST.getOrDefault(entity + prefix, 0L);
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null)
            for (DynamicObject row : OrmEngine.query(entity, "number", new QFilter[]{new QFilter("number", "like", prefix + "%")}, null, -1)) {
                String tail = row.getString("number").substring(prefix.length());
                if (tail.matches("\\d{1,18}")) last = Math.max(last, Long.parseLong(tail));
            }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) numbers[i] = prefix + String.format("%06d", ++last);
        LAST.put(entity + prefix, last);
        return numbers;
    }
}
