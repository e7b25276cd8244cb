package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word表格单元格单边边框
 *
 */
public class WordTableCellBorder implements Serializable {

	/**
	 * These defaults (solid, empty color, width 0) are exactly what isDefault treats as default.
	 */
	protected int type = WordConstants.WordBorderType.Solid.getType();
	protected String color = "";
	protected double width;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return this.color;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return this.width;
	}

	/**
	 * A border is default while it is still a solid line with no color and no width of its own.
	 */
	public boolean isDefault() {
		// A null color counts as empty, and the width must be exactly 0.
		return this.type == WordConstants.WordBorderType.Solid.getType() && (this.color == null || this.color.isEmpty())
				&& this.width == 0;
	}
}
