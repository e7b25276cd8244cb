package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

public class CommonAdjustTemplateModelValidator {
}
