// Stand-in for the host platform's kd.bos.form.ShowType: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, Floating, InContainer, ToolTips
}
