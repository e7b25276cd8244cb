package kd.fi.bcm.business.adjust.attachment;

public class AdjustAttachmentHelper {
}
