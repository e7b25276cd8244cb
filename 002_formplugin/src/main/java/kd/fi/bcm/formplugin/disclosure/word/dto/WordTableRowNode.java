/*
 * Holds a parsed table row with its height inherited from WordSizedNode. The constructor sets the
 * TableRow node type.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析表格行节点
 *
 */
public class WordTableRowNode extends WordSizedNode implements Serializable {

	public WordTableRowNode() {
		this.type = WordConstants.WordNodeType.TableRow.getType();
	}

	/**
	 * Divides the height by WordConstants.TableHeightUnit, which is a separate constant from the
	 * width unit.
	 */
	public double getHtmlHeight() {
		return this.height / WordConstants.TableHeightUnit;
	}
}
