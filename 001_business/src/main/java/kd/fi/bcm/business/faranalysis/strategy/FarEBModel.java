/*
 * Strategy that only resolves dimension ids, from the epm_dimension entity through the shared
 * query; the dimension-list and default-value methods return null.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * FarEBModel 帆软分析数据集接口实现  (企业建模model)
 *
 */
public class FarEBModel implements IFarModel {

	@Override
	public List<DynamicObject> getAllDimByModelId(Long modelId) {
		return null;
	}

	@Override
	public String getDimDefaultValue(String shortNumber) {
		return null;
	}

	@Override
	public Long getDimId(Long modelId, String number) {
		return getDimId(modelId, "epm_dimension", number);
	}

}
