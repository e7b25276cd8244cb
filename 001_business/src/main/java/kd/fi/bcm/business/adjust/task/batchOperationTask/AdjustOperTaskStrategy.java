/*
 * Maps an operation type to a fresh task: share, both continue types, or mix; any other type gets
 * null. Each call creates a new instance, so callers configure it without sharing.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 根据操作类型，返回不同功能操作的实现
 */
public class AdjustOperTaskStrategy {

    public static IBatchOperationTask getStrategy(AdjustOperTypeEnum operatorType) {
        switch (operatorType) {
            case SHAREOPERATION:
               return new SpiltShareOperationTask();
            case PERIODCONTINUEOPERATION:
            case YEARCONTINUEOPERATION:
               return new ContinueOperationTask();
            case MIX_OPERATION:
                return new MixOperationTask();
            default:
                return null;
        }
    }
}
