/*
 * Holds a parsed table with its width and horizontal alignment. The constructor sets the Table
 * node type.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析表格节点, 宽度以Word单位保存
 *
 */
public class WordTableNode extends WordNode implements Serializable {

	protected double width;
	// 1 左对齐, 2 居中, 3 右对齐
	protected int alignment = 1;

	public WordTableNode() {
		this.type = WordConstants.WordNodeType.Table.getType();
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return this.width;
	}

	/**
	 * Divides the stored width by WordConstants.TableUnit. A width that was never set gives 0.
	 */
	public double getHtmlWidth() {
		return this.width / WordConstants.TableUnit;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return this.alignment;
	}
}
