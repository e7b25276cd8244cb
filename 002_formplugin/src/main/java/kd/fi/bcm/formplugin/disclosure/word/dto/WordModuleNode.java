/*
 * Holds a data module found in a parsed Word document: its size, inherited from WordSizedNode, and
 * its properties as a fastjson object. The constructor sets the Module node type.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析数据模块节点
 *
 */
public class WordModuleNode extends WordSizedNode implements Serializable {

	protected JSONObject moduleProperties;

	public WordModuleNode() {
		this.type = WordConstants.WordNodeType.Module.getType();
	}

	public void setModuleProperties(JSONObject moduleProperties) {
		this.moduleProperties = moduleProperties;
	}

	public JSONObject getModuleProperties() {
		return this.moduleProperties;
	}
}
