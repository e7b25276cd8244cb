package kd.fi.bcm.formplugin.pageinteraction;

/**
 * 标记接口: 实现的页面是页面交互中的主页面。
 */
public interface MainPage {
}
