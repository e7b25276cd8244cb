package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析图片节点, 宽高以磅保存
 *
 */
public class WordImageNode extends WordNode implements Serializable {

	protected String name;
	protected String description;
	protected byte[] data;
	protected double width;
	protected double height;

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

	public double getHtmlWidth() {
		return this.width * WordConstants.ImageUnit;
	}

	public double getHtmlHeight() {
		return this.height * WordConstants.ImageUnit;
	}
}
