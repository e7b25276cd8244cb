package kd.fi.bcm.business.permission.power;

/**
 * @description 权限功能点常量
 * 
 */
public class PermItemConstant {

    /** 权限管理员 */
    public final static String POWER_USER = "1N6H4LRJFOOY";

    /** 合并计算 */
    public final static String CALCULATE = "4730fc9f000025ae";

    /** 合并 */
    public final static String MERGE = "13X5UC=DY6XF";

    /** 查询 */
    public final static String QUERY = "47150e89000000ac";

    /** 导出 */
    public final static String EXPORT = "1G2FW/G3YIL8";

    /** 保存 */
    public final static String SAVE = "4715a0df000000ac";

    /** 提交 */
    public final static String COMMIT = "804f6478000000ac";

    /** 报批 */
    public final static String RATIFY = "1EX8IUT5VXDK";

    /** 审批 */
    public final static String AUDIT = "47162f66000000ac";

    /** 业务事件编辑 */
    public final static String CASEEDIT = "0AQ3YJ2LET+U";

    /** 启用 */
    public final static String ENABLE = "4730fc5d000000ac";

    /** 停用 */
    public final static String DISABLE = "47160c2b000000ac";

    /** 强制释放 */
    public final static String FORCE_RELEASE = "3KB8R4GIHJ6B";
}
