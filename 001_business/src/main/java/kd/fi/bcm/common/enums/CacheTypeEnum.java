/*
 * Names three kinds of cache as plain constants with no fields.
 */
package kd.fi.bcm.common.enums;

public enum CacheTypeEnum {
    CommonCache,
    DimMemberCache,
    TemplateModelReadCache;
}
