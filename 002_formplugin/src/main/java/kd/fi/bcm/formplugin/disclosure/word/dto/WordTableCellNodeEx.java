/*
 * Text node that keeps the WordTableCellNode it was built from together with the bing string. Both
 * are fixed at construction, since neither has a setter.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

/**
 * 
 * word表格单元格对象
 *
 */
public class WordTableCellNodeEx extends WordTextNode implements Serializable {

	protected WordTableCellNode source;
	protected String bing;

	public WordTableCellNodeEx(WordTableCellNode source, String bing) {
		this.source = source;
		this.bing = bing;
	}

	public WordTableCellNode getSource() {
		return this.source;
	}

	public String getBing() {
		return this.bing;
	}
}
