/*
 * Lists the field names of the user-defined properties allowed for a dimension, cached per
 * dimension number. There are ten default names, and the DefinedPropertyLimit JSON parameter can
 * extend them for a given dimension.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 部分维度自定义属性新加限制
 */
public class DefinedPropertyUtil {
	
	public static List<String> getDefinedProperty(String dimNum) {
		// The list is built inside the cache loader under the key getDefinedProperty# plus the
		// dimension number. An empty dimension number or a missing parameter yields the ten
		// defaults, and every result is wrapped as unmodifiable.
		return (List<String>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("getDefinedProperty#"+dimNum,()->{
			List<String> defaultProperty = Lists.newArrayList("dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5",
					"dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10");
			if (StringUtils.isEmpty(dimNum)) {
				return Collections.unmodifiableList(defaultProperty);
			}
			String jsonStr = ConfigServiceHelper.getStringParamNoModel("DefinedPropertyLimit");
			if (StringUtils.isEmpty(jsonStr)) {
				return  Collections.unmodifiableList(defaultProperty);
			}
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			if (jsonObject != null) {
				if (jsonObject.containsKey(dimNum)) {
					int limit = jsonObject.getInteger(dimNum);
					// Numbering continues from 11 up to the configured limit, e.g. {"X":12} for
					// dimension X adds dpropertyid11 and dpropertyid12. A limit of 10 or less adds
					// nothing, so the defaults are never shortened.
					for (int i = 11; i <= limit; i++) {
						defaultProperty.add("dpropertyid" + i);
					}
				}
			}
			return  Collections.unmodifiableList(defaultProperty);
		});
	}
}
