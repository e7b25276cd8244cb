package kd.fi.bcm.formplugin.excel.dto;

/**
 * 期间成员(含上级与顺序)
 */
public class PeriodMemberEx extends TreeItem {
}
