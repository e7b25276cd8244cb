package kd.fi.bcm.formplugin.excel.dto;

/**
 * 体系维度
 */
public class AbstractDimension {

    private long id;
    private String number;
    private String name;
    private String shortNumber;
    private int dseq;
    private String memberEntity;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getMemberEntity() {
        return memberEntity;
    }

    public void setMemberEntity(String memberEntity) {
        this.memberEntity = memberEntity;
    }
}
