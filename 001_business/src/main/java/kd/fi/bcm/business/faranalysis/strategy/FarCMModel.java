/*
 * Dimension strategy for the consolidation model. It reads dimensions from MemberReader, builds
 * default member numbers from the shared map, and looks up dimension ids in bcm_dimension.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * FarCMModel 帆软分析数据集接口实现  (合并报表model)
 *
 */
public class FarCMModel implements IFarModel {

	@Override
	public List<DynamicObject> getAllDimByModelId(Long modelId) {
		// Returns every cached dimension of the model, ordered by ascending dseq.
		return MemberReader.getDimDyoByModelId(modelId).values().stream().sorted(Comparator.comparingInt(org-> org.getInt("dseq"))).collect(Collectors.toList());
	}

	@Override
	public String getDimDefaultValue(String shortNumber) {
		return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber + DEFAULT_DIM_SUFFIX);
	}

	@Override
	public Long getDimId(Long modelId, String number) {
		return getDimId(modelId, "bcm_dimension", number);
	}
}
