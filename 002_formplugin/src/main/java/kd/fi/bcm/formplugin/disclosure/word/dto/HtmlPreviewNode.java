/*
 * Pairs one HtmlNode with a fastjson array of items for a preview. The no-argument constructor
 * fills both with empty instances.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

public class HtmlPreviewNode implements Cloneable, Serializable {
	
    protected HtmlNode htmlNode;
    protected JSONArray itemList;

    public HtmlPreviewNode() {
        this.htmlNode = new HtmlNode();
        this.itemList = new JSONArray();
    }

    public void setHtmlNode(HtmlNode htmlNode) {
        this.htmlNode = htmlNode;
    }

    public HtmlNode getHtmlNode() {
        return this.htmlNode;
    }

    public void setItemList(JSONArray itemList) {
        this.itemList = itemList;
    }

    /**
     * If setItemList stored null, each call returns a fresh empty array, so items added to that
     * result are not kept on this node.
     */
    public JSONArray getItemList() {
        if (itemList == null)
            return new JSONArray();

        return this.itemList;
    }
}
