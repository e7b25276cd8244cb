/*
 * Root of a parsed template tree, tagged with a content type from WordConstants.WordContentType,
 * so one list can hold several roots of different content types.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.formplugin.disclosure.word.WordConstants;

/**
 * 
 * word解析根节点
 *
 */
public class WordRootNode extends WordNode implements Serializable {

	protected int contentType = WordConstants.WordContentType.Content.getType();

	public WordRootNode(int contentType) {
		this.type = WordConstants.WordNodeType.Root.getType();
		this.contentType = contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentType() {
		return this.contentType;
	}

	/**
	 * Returns the first root in the list whose content type matches. When the list is null, empty
	 * or has no match, it returns a new empty root of that type, and that root is not added to the
	 * list.
	 */
	public static WordRootNode getFirst(List<WordRootNode> list, int contentType) {
		WordRootNode rootNode = new WordRootNode(contentType);

		if (list == null || list.size() == 0) {
			return rootNode;
		}

		WordRootNode first = list.stream().filter(m -> m.getContentType() == contentType).findFirst().orElse(null);
		if (first == null) {
			return rootNode;
		}
		return first;
	}
}
