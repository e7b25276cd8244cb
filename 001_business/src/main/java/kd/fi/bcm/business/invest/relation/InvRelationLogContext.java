package kd.fi.bcm.business.invest.relation;

public class InvRelationLogContext {
}
