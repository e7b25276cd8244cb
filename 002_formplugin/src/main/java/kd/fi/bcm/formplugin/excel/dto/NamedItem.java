/*
 * Base of the id, number and name items; ExcelSerivce.named copies these three columns from a
 * query row into each such result.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 编码、名称对象(各下发对象共用)
 */
public class NamedItem {

    private long id;
    private String number;
    private String name;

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
}
