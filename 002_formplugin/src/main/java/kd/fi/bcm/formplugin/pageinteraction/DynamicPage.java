package kd.fi.bcm.formplugin.pageinteraction;

/**
 * 标记接口: 实现的页面按参数动态构建内容。
 */
public interface DynamicPage {
}
