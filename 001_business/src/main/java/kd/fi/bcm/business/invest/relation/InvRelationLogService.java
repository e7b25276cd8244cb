package kd.fi.bcm.business.invest.relation;

public class InvRelationLogService {
}
