package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 组件库分类
 */
public class ModuleCatalog extends CatalogSimple {
}
