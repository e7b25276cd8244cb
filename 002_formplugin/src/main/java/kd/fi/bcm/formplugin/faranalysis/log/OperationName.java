/*
 * Enumerates kinds of operations, from creating or deleting a model and assigning an admin to
 * moving catalogs and publishing analyses, each paired with a localizable display label. Each
 * constant holds a MultiLangEnumBridge built from a default Chinese label, a resource key and the
 * fi-bcm-formplugin resource project. getMultiLangName resolves that label when it is called, so
 * the text is not fixed as a plain string inside the enum.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum OperationName {
	CREATE_MODEL(new MultiLangEnumBridge("新增体系", "OperationName_1", "fi-bcm-formplugin")),
	DELETE_MODEL(new MultiLangEnumBridge("删除体系", "OperationName_2", "fi-bcm-formplugin")),
	SET_ADMIN(new MultiLangEnumBridge("指定管理员", "OperationName_3", "fi-bcm-formplugin")),
	ENABLE(new MultiLangEnumBridge("启用", "OperationName_4", "fi-bcm-formplugin")), 
	DISABLE(new MultiLangEnumBridge("禁用", "OperationName_5", "fi-bcm-formplugin")),
	CREATE(new MultiLangEnumBridge("新增", "OperationName_6", "fi-bcm-formplugin")),
	DELETE(new MultiLangEnumBridge("删除", "OperationName_7", "fi-bcm-formplugin")),
	EDIT(new MultiLangEnumBridge("编辑", "OperationName_8", "fi-bcm-formplugin")),
	MODIFY(new MultiLangEnumBridge("修改", "OperationName_9", "fi-bcm-formplugin")),
	MODIFY_BASEINFO(new MultiLangEnumBridge("基本信息修改", "OperationName_10", "fi-bcm-formplugin")),
	COPY(new MultiLangEnumBridge("复制", "OperationName_11", "fi-bcm-formplugin")),
	EXPORT(new MultiLangEnumBridge("导出", "OperationName_12", "fi-bcm-formplugin")),
	CREATE_CATALOG(new MultiLangEnumBridge("分类新增", "OperationName_13", "fi-bcm-formplugin")),
	DELETE_CATALOG(new MultiLangEnumBridge("分类删除", "OperationName_14", "fi-bcm-formplugin")),
	EDIT_CATALOG(new MultiLangEnumBridge("分类编辑", "OperationName_15", "fi-bcm-formplugin")),
	MOVE_UP_CATALOG(new MultiLangEnumBridge("分类上移", "OperationName_16", "fi-bcm-formplugin")),
	MOVE_DOWN_CATALOG(new MultiLangEnumBridge("分类下移", "OperationName_17", "fi-bcm-formplugin")),
	PUBLISH_MYANALYSIS(new MultiLangEnumBridge("发布我的分析", "OperationName_18", "fi-bcm-formplugin")),
	PUBLISH_THEMEANALYSIS(new MultiLangEnumBridge("发布主题分析", "OperationName_19", "fi-bcm-formplugin")),
	UNSUPPORTED(new MultiLangEnumBridge("不支持的操作", "OperationName_20", "fi-bcm-formplugin"));

	/**
	 * Set once in the constructor; it carries the default label, the resource key and the resource
	 * project for this constant.
	 */
	private final MultiLangEnumBridge bridge;

	OperationName(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * Delegates to the bridge on each call and stores nothing in the enum itself, so the returned
	 * text depends on what the bridge loads at that moment.
	 */
	public String getMultiLangName() {
		return this.bridge.loadKDString();
	}
}
