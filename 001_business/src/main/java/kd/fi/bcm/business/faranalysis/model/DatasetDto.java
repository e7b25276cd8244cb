/*
 * Carries one analysis dataset definition and turns it into a readable detail line. buildDetails
 * picks a format by type: "1" shows expression, value and the default-value label, and "2" shows
 * expression, value, groupBy, orderBy and top. Helpers normalize what is printed: value() trims
 * edge commas, getDefValueName falls back to "3", and getTopValue hides null or zero. The groupBy
 * and orderBy setters drop blank entries before storing. Labels come from ResManager, so the text
 * follows the current language.
 */
package kd.fi.bcm.business.faranalysis.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

@SuppressWarnings("all")
public class DatasetDto {
    private Long discmodelId;
    private String type; //1:指标 2:排名
    private Long id;
    private String number;
    private Object name;
    private String dataSrcType;  //FIXED 分析数据集帆软  FINACIAL会计系统  DCREPORT编制数据 （界面上就对应了）
    private Long dataSrcId;
    private String dataSrcNumber;
    private Long extendsModelId;  //模型
    private String extendsModelNumber;
    private String expression;
    private String value;
    /**
     * 指标属性： "1"
     * 1-不区分，2-主体，3-合计
     */
    private String defValue; // 缺省为 "3"
    /**
     * 排名属性："2"
     * 根据某个维度排名
     */
    private String groupBy;
    /**
     * 维度，属性
     */
    private String orderBy;
    private String asc;
    /**
     * Zero is treated like null when the detail line is built.
     */
    private Integer top;
    private String scope;
    private Long chapterId;
    private String dimNum;
    private Long componentId;
    private String memberNum;


    /**
     * 按类型拼接数据集明细描述
     */
    public String buildDetails(String type){
        // Indicator format: the three placeholders are filled in order with expression, the
        // comma-trimmed value and the default-value label.
        if ("1".equals(type)){
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'", "DatasetDto_0",
                    "fi-bcm-business"), getExpression(), value(),getDefValueName());
        }else if ("2".equals(type)){
            // Ranking format: groupBy and orderBy were already cleaned by their setters, and top
            // prints as empty when it is null or zero.
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'", "DatasetDto_1",
                    "fi-bcm-business"), getExpression(),value(),getGroupBy(), getOrderBy(), getTopValue());
        }
        // Any other type, including null, yields an empty string rather than an error.
        return "";
    }

    /**
     * 分组字段和排序字段，去除其中空值
     * @param bys
     * @return
     */
    private String getFilteredBy(String bys) {
        // Null or empty input gives "". Otherwise entries that are empty or only whitespace are
        // dropped, e.g. "a,, ,b" becomes "a,b". Kept entries are not trimmed, so "a, b" stays "a,
        // b".
        if (StringUtils.isNotEmpty(bys)){
            String[] all = bys.split(",");
            return Arrays.stream(all).filter(s->StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.joining(","));
        }
        return "";
    }

    public String buildDetails(){
        // Uses the stored type field, so the result is empty until setType has been given "1" or
        // "2".
        return buildDetails(type);
    }

    /**
     * Reverse of getDefValueName: only the localized label for option 1, matched ignoring case,
     * maps to "1". Every other name, including null, maps to "3".
     */
    public static String getDefValueByName(String name) {
        if (ResManager.loadKDString("不区分", "DatasetDto_2", "fi-bcm-business")
                .equalsIgnoreCase(name)) return "1";
        return "3";
    }

    public static String getDefValueName(String defValue) {
        // Only "1" gets its own label; any other code, such as "2" or null, gets the other label.
        if ("1".equals(defValue)) return ResManager.loadKDString("不区分", "DatasetDto_2", "fi-bcm-business");
        return ResManager.loadKDString("合计值", "DatasetDto_3", "fi-bcm-business");
    }

    public String getDefValueName() {
        String defValue = getDefValue();
        // An unset default is treated as "3", so it shows the same label as an explicit "3".
        if (defValue == null || defValue.isEmpty()) defValue = "3";
        return DatasetDto.getDefValueName(defValue);
    }

    private String getTopValue() {
        // Null and 0 both print as empty; any other number prints as is, e.g. 5 gives "5".
        return getTop() == null || getTop() == 0 ? "" : getTop() + "";
    }

    public String value() {
        String value = getValue();
        if (value == null || value.isEmpty()) return "";
        // Strips at most one comma at each end: ",a,b," becomes "a,b", but ",,a" becomes ",a", and
        // "," becomes "".
        if (value.startsWith(",")) value = value.substring(1);
        if (value.endsWith(",")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Jackson skips this getter, so name is left out when the object is serialized to JSON.
     */
    @JsonIgnore
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }
    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }
    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        // The value is filtered before it is stored, so after this setter groupBy is never null:
        // null input is kept as "".
        this.groupBy = getFilteredBy(groupBy);
    }
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        // Same blank-entry filtering as setGroupBy.
        this.orderBy = getFilteredBy(orderBy);
    }
    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }
    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }
}
