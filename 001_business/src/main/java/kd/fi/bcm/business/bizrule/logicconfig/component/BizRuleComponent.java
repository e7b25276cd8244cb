package kd.fi.bcm.business.bizrule.logicconfig.component;

public class BizRuleComponent {
}
