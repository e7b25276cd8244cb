package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

public class AdjustCommonShareTarCheckValidator {
}
