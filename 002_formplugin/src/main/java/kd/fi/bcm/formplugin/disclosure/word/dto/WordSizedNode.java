/*
 * Adds a width and a height to WordNode for the subclasses that carry a size. Both stay 0.0 until
 * set, and no unit conversion happens here.
 */
package kd.fi.bcm.formplugin.disclosure.word.dto;

import java.io.Serializable;

/**
 * 
 * word解析节点(带宽高)
 *
 */
public abstract class WordSizedNode extends WordNode implements Serializable {

	protected double width;
	protected double height;

	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return this.width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getHeight() {
		return this.height;
	}
}
