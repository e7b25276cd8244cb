package kd.fi.bcm.business.adjust.validator.DynamicValidator;

public class AdjustCheckArchiveStatusValidator {
}
