package kd.fi.bcm.common.papertemplate;

public class PaperTemplateSceneSettingHelper {

}
