package kd.fi.bcm.business.invest.invratio;

public class InvRelationExcRuleService {
}
