package kd.fi.bcm.spread.domain.view;

import com.alibaba.fastjson.JSON;

/** Reads and writes the stored report spreadsheet (rptdata JSON). */
public class JsonSerializerUtil {

    /** The manager of the stored JSON; an empty text gives a manager with one empty sheet. */
    public static SpreadManager toSpreadManager(String json) {
        if (json == null || json.trim().isEmpty()) {
            // Blank text gives one empty sheet named Sheet1 and the default empty filter.
            return new SpreadManager("Sheet1", null);
        }
        return JSON.parseObject(json, SpreadManager.class);
    }
}
