/*
 * Text node of the parsed template tree, holding one piece of content and its run formatting. The
 * formatting covers font family and size, font and highlight colours, bold, italic, strike-through
 * and underline flags, vertical alignment, field instruction text and bookmark keys.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析文本节点
 *
 */
public class WordTextNode extends WordNode implements Serializable {

	protected String fontFamily;
	protected double fontSize;
	protected String fontColor;
	protected String hightlightColor;
	protected boolean bold;
	protected boolean italic;
	protected boolean strikeThrough;
	protected boolean underline;
	protected String verticalAlignment;
	protected String content;
	protected String instrText;// 域指令文本
	protected List<String> bookMarkKeys; // 书签

	public WordTextNode() {
		// The defaults give plain text: empty strings for font, colours and content, size 0.0,
		// every flag false, vertical alignment baseline, and an empty mutable bookmark list. Only
		// instrText is left null, so callers must check it before use.
		this.type = WordConstants.WordNodeType.Text.getType();
		this.fontFamily = "";
		this.fontSize = 0.0D;
		this.fontColor = "";
		this.hightlightColor = "";
		this.bold = false;
		this.italic = false;
		this.strikeThrough = false;
		this.underline = false;
		this.verticalAlignment = "baseline";
		this.content = "";
		this.bookMarkKeys = new ArrayList<>(2);
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontFamily() {
		return this.fontFamily;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public double getFontSize() {
		return this.fontSize;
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

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean getBold() {
		return this.bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean getItalic() {
		return this.italic;
	}

	public void setStrikeThrough(boolean strikeThrough) {
		this.strikeThrough = strikeThrough;
	}

	public boolean getStrikeThrough() {
		return this.strikeThrough;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public boolean getUnderline() {
		return this.underline;
	}

	public void setVerticalAlignment(String verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public String getVerticalAlignment() {
		return this.verticalAlignment;
	}

	/**
	 * No null check is made here, so content can become null even though the constructor starts it
	 * as an empty string.
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void setInstrText(String instrText) {
		this.instrText = instrText;
	}

	public String getInstrText() {
		return this.instrText;
	}

	/**
	 * Replaces the list by reference, so later changes to the caller's list show through
	 * getBookMarkKeys. A null argument is stored as given.
	 */
	public void setBookMarkKeys(List<String> bookMarkKeys) {
		this.bookMarkKeys = bookMarkKeys;
	}

	public List<String> getBookMarkKeys() {
		return this.bookMarkKeys;
	}
}
