package kd.fi.bcm.common.log;

public class BizRuleDebugLogInfo {

}
