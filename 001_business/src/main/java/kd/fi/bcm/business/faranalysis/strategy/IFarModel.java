/*
 * Contract for dimension lookups per model kind: list a model's dimensions, give a dimension's
 * default member number, and resolve a dimension id. The constants and the three-argument getDimId
 * are shared, so implementations only choose the entity name and the filtering.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

public interface IFarModel {

	/**
	 * Immutable map from dimension short number to default member number. Some entries reuse the
	 * type's own number, and others use fixed literals.
	 */
	Map<String, String> DEFAULT_VALUE = new ImmutableMap.Builder<String, String>()
			.put(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.ENTITY.getNumber())
			.put(DimTypesEnum.ACCOUNT.getShortNumber(), DimTypesEnum.ACCOUNT.getNumber())
			.put(DimTypesEnum.SCENARIO.getShortNumber(), "MRpt")
			.put(DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.YEAR.getNumber())
			.put(DimTypesEnum.PERIOD.getShortNumber(), "M_M01")
			.put(DimTypesEnum.PROCESS.getShortNumber(), "EIRpt")
			.put(DimTypesEnum.CURRENCY.getShortNumber(), "DC")
			.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
			.put(DimTypesEnum.CHANGETYPE.getShortNumber(), "EndingBalance")
			.put(DimTypesEnum.DATASORT.getShortNumber(), "Actual")
			.build();

	/**
	 * Appended to a short number that has no entry in DEFAULT_VALUE.
	 */
	String DEFAULT_DIM_SUFFIX = "None";

	/**
	 * 返回对应模型下的维度信息
	 *
	 * @param modelId
	 * @return
	 */
	List<DynamicObject> getAllDimByModelId(Long modelId);

	/**
	 * 根据维度编码返回对应维度成员默认值，如果能直接get到则直接get,否则返回 num + None
	 *
	 * @param shortNumber
	 * @return
	 */
	String getDimDefaultValue(String shortNumber);

	/**
	 * 获取模型下对应维度的id
	 *
	 * @param modelId
	 * @param number
	 * @return
	 */
	Long getDimId(Long modelId, String number);

	/**
	 * Queries the given entity for one row whose model and number both match, and returns its id;
	 * the caller picks bcm_dimension or epm_dimension.
	 */
	default Long getDimId(Long modelId, String entityName, String number) {
		DynamicObject dimension =
				QueryServiceHelper.queryOne(entityName,
						"id", new QFilter("model", "=", modelId).and(new QFilter("number", "=", number)).toArray());
		return dimension.getLong("id");
	}

}
