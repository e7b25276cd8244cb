/*
 * Lets an adjustment-entry page report whether it is in split-screen mode.
 */
package kd.fi.bcm.formplugin.websocket;

/**
 * 调整录入分屏: 页面是否处于分屏模式。
 */
public interface IAdjustSpiltScrean {

    boolean isSpiltScreanModel();
}
