/*
 * Paragraph node of the parsed template tree. It holds a paragraph's alignment, a title style
 * number, a numbering id string, two indent values, and font and highlight colours.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * 
 * word解析module段落节点
 *
 */
public class WordParagraphNode extends WordNode implements Serializable {

	protected ParagraphAlignment alignment;
	protected int titleStyle;
	protected String numIdStr;
	protected int leftChars;
	protected int left;
	protected String fontColor;
	protected String hightlightColor;

	public WordParagraphNode() {
		this.type = WordConstants.WordNodeType.Paragraph.getType();
		// Alignment defaults to left. titleStyle, leftChars and left start at zero, and numIdStr
		// and both colour strings start as null.
		this.alignment = ParagraphAlignment.LEFT;
	}

	public void setAlignment(ParagraphAlignment alignment) {
		this.alignment = alignment;
	}

	public ParagraphAlignment getAlignment() {
		return this.alignment;
	}

	public void setTitleStyle(int titleStyle) {
		this.titleStyle = titleStyle;
	}

	public int getTitleStyle() {
		return this.titleStyle;
	}

	public void setNumIdStr(String numIdStr) {
		this.numIdStr = numIdStr;
	}

	public String getNumIdStr() {
		return this.numIdStr;
	}

	public void setLeftChars(int leftChars) {
		// Negative indents are clamped to zero, so neither indent getter returns a negative value;
		// for example, setLeftChars(-200) stores 0.
		if (leftChars < 0)
			leftChars = 0;
		this.leftChars = leftChars;
	}

	public int getLeftChars() {
		return this.leftChars;
	}

	public void setLeft(int left) {
		if (left < 0)
			left = 0;
		this.left = left;
	}

	public int getLeft() {
		return this.left;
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
}
