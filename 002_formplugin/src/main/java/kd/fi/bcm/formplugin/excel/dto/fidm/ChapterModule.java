/*
 * One module reference inside a chapter; it does not extend NamedItem and carries no number or
 * name.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 章节引用的组件
 */
public class ChapterModule {

    /**
     * Id of this reference entry, a field separate from moduleId, which points at the referenced
     * module.
     */
    private long id;
    private long moduleId;
    private String key;
    /**
     * Order value, like the dseq used as sort key in the other items.
     */
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
