package kd.fi.bcm.business.adjust;

public class AdjustModelUpgradeService {
}
