package kd.fi.bcm.formplugin.disclosure.word.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析数据模块节点
 *
 */
public class WordModuleNode extends WordNode implements Serializable {

	protected double width;
	protected double height;
	protected JSONObject moduleProperties;

	public WordModuleNode() {
		this.type = WordConstants.WordNodeType.Module.getType();
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return this.width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getHeight() {
		return this.height;
	}

	public void setModuleProperties(JSONObject moduleProperties) {
		this.moduleProperties = moduleProperties;
	}

	public JSONObject getModuleProperties() {
		return this.moduleProperties;
	}
}
