package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析表格行节点
 *
 */
public class WordTableRowNode extends WordNode implements Serializable {

	protected double width;
	protected double height;

	public WordTableRowNode() {
		this.type = WordConstants.WordNodeType.TableRow.getType();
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

	public double getHtmlHeight() {
		return this.height / WordConstants.TableHeightUnit;
	}
}
