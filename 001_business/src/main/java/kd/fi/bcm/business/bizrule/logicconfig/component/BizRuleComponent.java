package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A part of a rule's logic configuration (a condition, an action ...) that turns into script text.
 */
public interface BizRuleComponent {

    /**
     * Returns the script text of this part alone.
     */
    String generateJsScript();
}
