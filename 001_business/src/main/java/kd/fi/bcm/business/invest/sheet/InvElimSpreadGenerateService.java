package kd.fi.bcm.business.invest.sheet;

public class InvElimSpreadGenerateService {
}
