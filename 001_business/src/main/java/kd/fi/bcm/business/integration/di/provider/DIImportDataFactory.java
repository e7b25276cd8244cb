/*
 * Maps a data integration source number to its import service: DI and DIISCEX share
 * DIImportDataService, DIMIDEX and DIMID share DIMidImportDataService, and DICM uses
 * DIBcmImportDataService.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 *@Description 根据数据集成来源获取数据导入服务类
 */
public class DIImportDataFactory {

    private DIImportDataFactory() {
    }

    /**
     *根据配置对象数据集成来源获取数据导入服务实例
     *
     * @param src 数据集成来源
     * @return 数据导入服务实例
     */
    public static IDIImportDataService getImportDataService(String src) {
        switch (IntegrateProductEnum.getEnumByNumber(src)) {
            case DIProduct:
            case DIISCEXProduct:
                return new DIImportDataService();
            case DIMIDEXProduct:
            case DIMIDProduct:
                return new DIMidImportDataService();
            case DICMProduct:
                return new DIBcmImportDataService();
            // Any other product gets null, so callers need a null check.
            default:
                return null;
        }
    }
}
