/*
 * Holds one parsed table cell: its width, row and column spans, font and highlight colors, and its
 * borders. The constructor sets the TableCell node type.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析表格单元格节点
 *
 */
public class WordTableCellNode extends WordNode implements Serializable {

	protected double width;
	/**
	 * Both spans start at 1, so a cell that is never merged covers exactly one row and one column.
	 */
	protected int rowSpan = 1;
	protected int columnSpan = 1;
	protected String fontColor;
	protected String hightlightColor;
	/**
	 * Each cell gets its own borders object, so getBorders returns null only after
	 * setBorders(null).
	 */
	protected WordTableCellBorders borders = new WordTableCellBorders();

	public WordTableCellNode() {
		this.type = WordConstants.WordNodeType.TableCell.getType();
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return this.width;
	}

	/**
	 * Divides the stored width by WordConstants.TableUnit, the same conversion WordTableNode
	 * applies to a table's width.
	 */
	public double getHtmlWidth() {
		return this.width / WordConstants.TableUnit;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getRowSpan() {
		return this.rowSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public int getColumnSpan() {
		return this.columnSpan;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getFontColor() {
		return this.fontColor;
	}

	public void setHightlightColor(String hightlightColor) {
		this.hightlightColor = hightlightColor;
	}

	public String getHightlightColor() {
		return this.hightlightColor;
	}

	public void setBorders(WordTableCellBorders borders) {
		this.borders = borders;
	}

	public WordTableCellBorders getBorders() {
		return this.borders;
	}
}
