package kd.fi.bcm.spread.common;

/** Keys of the template catalog tree: entity fields, tree-node map keys and page-cache keys. */
public class TemplateConstant {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PARENT = "parent";
    public static final String PARENTID = "parentid";
    /** Parent id of a top catalog. */
    public static final String ROOT_ID = "0";
    public static final String FOCUSNODEID = "focusnodeid";
    public static final String HEADNODEID = "headnodeid";
    public static final String TREELIST = "treelist";
}
