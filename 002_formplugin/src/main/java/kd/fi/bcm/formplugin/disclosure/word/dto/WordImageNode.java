/*
 * Holds a parsed Word image: its name, description and raw bytes, with the width and height
 * inherited from WordSizedNode. The constructor sets the Image node type. The html size is the
 * stored size multiplied by WordConstants.ImageUnit, whereas the table nodes divide by their unit.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析图片节点, 宽高以磅保存
 *
 */
public class WordImageNode extends WordSizedNode implements Serializable {

	protected String name;
	protected String description;
	protected byte[] data;

	public WordImageNode() {
		this.type = WordConstants.WordNodeType.Image.getType();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public double getHtmlWidth() {
		return this.width * WordConstants.ImageUnit;
	}

	public double getHtmlHeight() {
		return this.height * WordConstants.ImageUnit;
	}
}
