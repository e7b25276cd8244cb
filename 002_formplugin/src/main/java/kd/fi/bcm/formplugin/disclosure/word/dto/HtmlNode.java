/*
 * Holds three HTML fragments (a body, a head and a foot) that come from parsing a Word document,
 * as a value that can be cloned and serialized. The setters turn null into an empty string. The
 * three-argument constructor stores its arguments as given, so nulls can still get in through it.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

/**
 * 
 * html word解析节点
 *
 */
public class HtmlNode implements Cloneable, Serializable {
	
    protected String html = "";
    protected String headHtml = "";
    protected String footHtml = "";

    public HtmlNode() {

    }

    public HtmlNode(String html, String headHtml, String footHtml) {
        this.html = html;
        this.headHtml = headHtml;
        this.footHtml = footHtml;
    }

    public void setHtml(String html) {
        if (html == null) {
            html = "";
        }
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setHeadHtml(String headHtml) {
        if (headHtml == null) {
            headHtml = "";
        }
        this.headHtml = headHtml;
    }

    public String getHeadHtml() {
        return this.headHtml;
    }

    public void setFootHtml(String footHtml) {
        if (footHtml == null) {
            footHtml = "";
        }
        this.footHtml = footHtml;
    }

    public String getFootHtml() {
        return this.footHtml;
    }

    /**
     * The clone is shallow, but all three fields are immutable strings, so the copy and the
     * original share nothing that can change.
     */
    @Override
    public HtmlNode clone() throws CloneNotSupportedException {
        return (HtmlNode) super.clone();
    }
}
