/*
 * Static helpers that chart builders inherit to read a module's properties JSON: the data map, the
 * result code and the message under dataResult, and the specialMap object. Each getter walks the
 * path one level at a time and stops at the first missing level. The two map getters then return
 * null, and the code and message getters return a fixed default string.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 多数据模块poi抽象图形基类 
 *
 */
public class AbstractPoi {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractPoi.class);
	
	/**
	 * Casts dataResult.data to a raw Map. A value there that is not a Map fails with
	 * ClassCastException.
	 */
	protected static Map getData(JSONObject moduleProperties) {
		if (moduleProperties == null) {
			return null;
		}
		if (moduleProperties.getJSONObject("dataResult") == null) {
			return null;
		}
		if (moduleProperties.getJSONObject("dataResult").get("data") == null) {
			return null;
		}
		return (Map) moduleProperties.getJSONObject("dataResult").get("data");
	}

	protected static String getDataCode(JSONObject moduleProperties) {
		String code = "0000";
		if (moduleProperties == null) {
			return code;
		}
		if (moduleProperties.getJSONObject("dataResult") == null) {
			return code;
		}
		if (moduleProperties.getJSONObject("dataResult").get("code") == null) {
			return code;
		}
		return moduleProperties.getJSONObject("dataResult").get("code").toString();
	}

	/**
	 * 预览的业务提示内容
	 */
	protected static String getDataMessage(JSONObject moduleProperties) {
		// Uses the same default as getDataCode when no message exists, so a caller cannot tell a
		// missing message from a message equal to that code.
		String code = "0000";
		if (moduleProperties == null) {
			return code;
		}
		if (moduleProperties.getJSONObject("dataResult") == null) {
			return code;
		}
		if (moduleProperties.getJSONObject("dataResult").get("message") == null) {
			return code;
		}
		return moduleProperties.getJSONObject("dataResult").get("message").toString();
	}

	protected static JSONObject getSpecialMap(JSONObject moduleProperties) {
		if (moduleProperties == null) {
			return null;
		}
		if (moduleProperties.getJSONObject("specialMap") == null) {
			return null;
		}
		return moduleProperties.getJSONObject("specialMap");
	}
}
