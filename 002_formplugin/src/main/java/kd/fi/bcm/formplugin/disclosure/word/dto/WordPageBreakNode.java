/*
 * Node that marks a page break in the parsed template. It adds no data and only changes the kind
 * set by the WordNode constructor.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word模板解析分页节点
 *
 */
public class WordPageBreakNode extends WordNode implements Serializable {

	public WordPageBreakNode() {
		super.type = WordConstants.WordNodeType.PageBreak.getType();
	}
}
