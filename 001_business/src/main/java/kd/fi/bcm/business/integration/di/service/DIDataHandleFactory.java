/*
 * Picks the data handling service for an integration source number by comparing it in turn with
 * each product's number. Each of the five products gets its own service class, so DIISCEX and
 * DIMIDEX sources get dedicated services here, while the import factory groups them with others.
 * Any other value, including null, gives null.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 *@Description 获取数据处理服务工厂类
 */
public class DIDataHandleFactory {

    private DIDataHandleFactory() {
    }

    /**
     * 根据配置数据集成来源获取数据处理服务实例
     *
     * @param src 数据集成来源
     * @return 数据处理服务实例，默认返回null
     */
    public static IDIDataHandleService getDataHandleService(String src) {

        if (IntegrateProductEnum.DIProduct.getNumber().equals(src)) {
            return new DIDataHandleService();
        }

        if (IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)) {
            return new DIMidDataHandleService();
        }

        if (IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src)) {
            return new DIIscExDataHandleService();
        }

        if (IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src)) {
            return new DIMidExDataHandleService();
        }

        if (IntegrateProductEnum.DICMProduct.getNumber().equals(src)) {
            return new DIModelDataHandleService();
        }

        return null;
    }
}
