/*
 * Base node of a tree built from a parsed Word template. Each node carries an integer kind from
 * WordConstants.WordNodeType, an id, a data-module id and result code, an untyped user tag, and a
 * list of child nodes. Subclasses overwrite the kind in their own constructors after this
 * constructor has set it to Root.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word模板解析节点基类
 *
 */
public class WordNode implements Serializable {

	protected int type;
	protected String id;
	protected String dataModeuleId;
	protected String dataModeuleResultCode;
	protected Object userTag;
	protected List<WordNode> childs;

	public WordNode() {
		this.type = WordConstants.WordNodeType.Root.getType();
		// Starts with an empty mutable list, so children can be added through getChilds. setChilds
		// replaces the list by reference and will also store null.
		this.childs = new ArrayList<>(2);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setChilds(List<WordNode> childs) {
		this.childs = childs;
	}

	public List<WordNode> getChilds() {
		return this.childs;
	}

	public void setDataModeuleId(String dataModeuleId) {
		this.dataModeuleId = dataModeuleId;
	}

	public String getDataModeuleId() {
		return this.dataModeuleId;
	}

	public void setDataModeuleResultCode(String dataModeuleResultCode) {
		this.dataModeuleResultCode = dataModeuleResultCode;
	}

	public String getDataModeuleResultCode() {
		return this.dataModeuleResultCode;
	}

	public void setUserFlag(Object userTag) {
		this.userTag = userTag;
	}

	public Object getUserFlag() {
		return this.userTag;
	}

}
