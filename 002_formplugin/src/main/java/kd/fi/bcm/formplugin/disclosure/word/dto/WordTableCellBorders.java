/*
 * Groups the four borders of a table cell. The constructor creates each one as a new
 * WordTableCellBorder, so none is null unless a setter stores null.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

/**
 * 
 * word表格单元格边框
 *
 */
public class WordTableCellBorders implements Serializable {

	protected WordTableCellBorder left;
	protected WordTableCellBorder right;
	protected WordTableCellBorder top;
	protected WordTableCellBorder bottom;

	public WordTableCellBorders() {
		this.left = new WordTableCellBorder();
		this.right = new WordTableCellBorder();
		this.top = new WordTableCellBorder();
		this.bottom = new WordTableCellBorder();
	}

	public void setLeft(WordTableCellBorder left) {
		this.left = left;
	}

	public WordTableCellBorder getLeft() {
		return this.left;
	}

	public void setRight(WordTableCellBorder right) {
		this.right = right;
	}

	public WordTableCellBorder getRight() {
		return this.right;
	}

	public void setTop(WordTableCellBorder top) {
		this.top = top;
	}

	public WordTableCellBorder getTop() {
		return this.top;
	}

	public void setBottom(WordTableCellBorder bottom) {
		this.bottom = bottom;
	}

	public WordTableCellBorder getBottom() {
		return this.bottom;
	}

	/**
	 * True only when all four borders report default. It calls isDefault on each border, so all
	 * four must be non-null when this runs.
	 */
	public boolean isDefault() {
		return this.left.isDefault() && this.right.isDefault() && this.top.isDefault() && this.bottom.isDefault();
	}
}
