package kd.fi.bcm.business.invest.invratio.model;

public class InvRelationRuleContext {
}
