/*
 * Holds one table-of-contents entry and the jsoup element it came from. The constructor sets the
 * Toc node type.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

import org.jsoup.nodes.Element;

/**
 * 
 * word解析目录节点: 一个标题及其层级
 *
 */
public class WordTocNode extends WordNode implements Serializable {

	protected int level;
	protected String title;
	/**
	 * The element is left out of Java serialization (transient) and of fastjson (the JSONField
	 * flags on its accessors). A copy restored from either form therefore has a null element.
	 */
	protected transient Element element;

	public WordTocNode() {
		this.type = WordConstants.WordNodeType.Toc.getType();
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return this.level;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	@JSONField(serialize = false, deserialize = false)
	public void setElement(Element element) {
		this.element = element;
	}

	@JSONField(serialize = false, deserialize = false)
	public Element getElement() {
		return this.element;
	}
}
