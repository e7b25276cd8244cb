/*
 * A single-method interface, so a lambda or method reference can supply it.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 章节保存时生成文件的操作: 按章节对象保存文件并返回文件地址。
 */
@FunctionalInterface
public interface ISaveOperation {

    String getUrl(DynamicObject chapter);
}
