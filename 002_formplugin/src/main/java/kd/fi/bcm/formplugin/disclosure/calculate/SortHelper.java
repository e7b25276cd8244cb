/*
 * Reorders chart data held in a map of series and x-axis lists according to a sort setting whose
 * "type" selects name, money or custom order. sortByValue reorders whole series entries of one
 * chart type, while sortByKey reorders the x-axis categories and then rearranges every series'
 * data list the same way. For key sorting, the helpers build a map from new position to old
 * position: buildSortMapByString or buildSortMapByBigDecimal sort a copy and use findByOrderNumber
 * to place repeated values, and sortValue applies that map to each series. Both entry points
 * change the passed maps and lists in place.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.disclosure.enums.DisclosureSortEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;

public class SortHelper {

	/**
	 * Only series whose "type" equals typeStr are sorted; they are removed from the shared series
	 * list and appended after the others, so [bar A, line B, bar C] sorted for "bar" becomes line
	 * B followed by the sorted bars. A null setting, an unknown type name or no matching series
	 * leaves data unchanged.
	 */
	public static void sortByValue(Map<String, Object> data, String typeStr, Map<String, Object> sortSetting) {
		if (sortSetting == null)
			return;
		String sortType = (sortSetting.get("type") == null) ? "" : sortSetting.get("type").toString();
		DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
		if (sortEnum == null)
			return;
		List<Map<String, Object>> adllSeriesList = (List<Map<String, Object>>) data.get(DisclosureConstants.ECHARTS_SERIES_NAME);
		if (CollectionUtil.isEmpty(adllSeriesList))
			return;
		List<Map<String, Object>> seriesList = adllSeriesList.stream()
				.filter(m -> typeStr.equals(m.get("type"))).collect(Collectors.toList());
		if (CollectionUtil.isEmpty(seriesList))
			return;
		adllSeriesList.removeAll(seriesList);
		switch (sortEnum) {
			case NAME_ASC:
			case NAME_DESC:
				seriesList.sort(new Comparator<Map<String, Object>>() {

					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						// Names are compared by their pinyin form, and the result is multiplied by
						// the enum's getOrderBy() value, whose sign sets the direction.
						String name1 = TypeUtils.toPinYinString((String) o1.get(DisclosureConstants.ECHARTS_NAME_NAME));
						String name2 = TypeUtils.toPinYinString((String) o2.get(DisclosureConstants.ECHARTS_NAME_NAME));
						return name1.compareTo(name2) * sortEnum.getOrderBy();
					}
				});
				break;
			case MONEY_ASC:
			case MONEY_DESC:
				seriesList.sort(new Comparator<Map<String, Object>>() {

					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						// Each series is ranked by the sum of its data values, each parsed from
						// its string form into a BigDecimal.
						List<Object> data1 = (List<Object>) o1.get(DisclosureConstants.ECHARTS_DATA_NAME);
						List<Object> data2 = (List<Object>) o2.get(DisclosureConstants.ECHARTS_DATA_NAME);
						BigDecimal totalMoney1 = BigDecimal.ZERO;
						BigDecimal totalMoney2 = BigDecimal.ZERO;
						for (Object data : data1)
							totalMoney1 = totalMoney1.add(new BigDecimal(data.toString()));
						for (Object data : data2)
							totalMoney2 = totalMoney2.add(new BigDecimal(data.toString()));
						return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
					}
				});
				break;
			case CUSTOM:
				String custom = (sortSetting.get("customValue") == null) ? ""
						: sortSetting.get("customValue").toString().trim();
				if (StringUtils.isEmpty(custom))
					break;
				// The custom value is a semicolon-separated list of series names; repeats are
				// dropped and names absent from the matched series are removed, so if none remain
				// the order is left as it was.
				List<String> customList = Arrays.stream(custom.split(";")).distinct()
						.collect(Collectors.toList());
				Map<String, Map<String, Object>> nameMap = seriesList.stream()
						.collect(Collectors.toMap(t -> (String) t.get(DisclosureConstants.ECHARTS_NAME_NAME), k -> k, (v1, v2) -> v2));
				customList.retainAll(nameMap.keySet());
				if (CollectionUtil.isEmpty(customList))
					break;
				List<Map<String, Object>> newSeriesList = Lists.newArrayList();
				// Listed names come first in custom order, each bringing every series with that
				// name; the rest follow in their original relative order. Example: custom "C;A"
				// over series A, B, C gives C, A, B.
				for (String t : customList) {
					for (Map<String, Object> seriesMap : seriesList) {
						if (t.equals(seriesMap.get(DisclosureConstants.ECHARTS_NAME_NAME)))
							newSeriesList.add(seriesMap);
					}
				}
				for (Map<String, Object> seriesMap : seriesList) {
					String name = (String) seriesMap.get(DisclosureConstants.ECHARTS_NAME_NAME);
					if (!customList.contains(name))
						newSeriesList.add(seriesMap);
				}
				seriesList = newSeriesList;
				break;
			default:
				break;
		}
		adllSeriesList.addAll(seriesList);
		data.put(DisclosureConstants.ECHARTS_SERIES_NAME, adllSeriesList);
	}

	/**
	 * Reorders the x-axis list and every series' data list together so each value stays under its
	 * category. The x-axis entry must be present, as its size is read before any check; a null
	 * setting, unknown type or empty series list returns early.
	 */
	protected static void sortByKey(Map<String, Object> data, Map<String, Object> sortSetting) {
		if (sortSetting == null)
			return;
		String sortType = (sortSetting.get("type") == null) ? "" : sortSetting.get("type").toString();
		DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
		if (sortEnum == null)
			return;
		String sortKey = DisclosureConstants.ECHARTS_XAXIS_NAME;
		List<String> axis = (List<String>) data.get(sortKey);
		List<Map<String, Object>> seriesList = (List<Map<String, Object>>) data.get(DisclosureConstants.ECHARTS_SERIES_NAME);
		if (CollectionUtil.isEmpty(seriesList))
			return;
		// Maps each new index to the old index it takes its value from; sortValue reads it as
		// new[i] = old[sortMap.get(i)].
		Map<Integer, Integer> sortMap = Maps.newHashMapWithExpectedSize(axis.size());
		switch (sortEnum) {
			case NAME_ASC:
			case NAME_DESC:
				// The copy is sorted and stored as the new axis, while the original stays unsorted
				// so each old entry can be located in the sorted copy.
				List<String> axisCopy = Lists.newArrayList(axis);
				buildSortMapByString(sortEnum, axis, sortMap, axisCopy);
				data.put(sortKey, axisCopy);
				sortValue(seriesList, sortMap);
				break;
			case MONEY_ASC:
			case MONEY_DESC:
				// Each total sums the i-th value of every series, and the list grows to the
				// longest series. Example: series [1, 4] and [2, 1, 5] give totals [3, 5, 5].
				List<BigDecimal> totalMoney = Lists.newArrayListWithCapacity(axis.size());
				for (Map<String, Object> series : seriesList) {
					List<Object> fMoney = (List<Object>) series.get(DisclosureConstants.ECHARTS_DATA_NAME);
					for (int i = 0; i < fMoney.size(); i++) {
						if (totalMoney.size() > i) {
							BigDecimal money = totalMoney.get(i)
									.add(new BigDecimal(fMoney.get(i).toString()));
							totalMoney.set(i, money);
							continue;
						}
						totalMoney.add(new BigDecimal(fMoney.get(i).toString()));
					}
				}
				List<BigDecimal> totalMoneyCopy = Lists.newArrayList(totalMoney);
				buildSortMapByBigDecimal(sortEnum, totalMoney, sortMap, totalMoneyCopy);
				axisCopy = Lists.newArrayListWithCapacity(axis.size());
				// Each new axis position takes the category whose total was sorted into that
				// position.
				for (int i = 0; i < axis.size(); i++)
					axisCopy.add(axis.get(sortMap.get(Integer.valueOf(i)).intValue()));
				data.put(sortKey, axisCopy);
				sortValue(seriesList, sortMap);
				break;
			case CUSTOM:
				String custom = (sortSetting.get("customValue") == null) ? ""
						: sortSetting.get("customValue").toString().trim();
				if (StringUtils.isEmpty(custom))
					break;
				List<String> customList = Arrays.stream(custom.split(";")).distinct()
						.collect(Collectors.toList());
				customList.retainAll(axis);
				if (CollectionUtil.isEmpty(customList))
					break;
				// Listed entries are matched to axis positions first, each match recorded in
				// sortMap, then unlisted categories follow in original order. Example: axis [X, Y,
				// Z] with custom "Z;X" gives [Z, X, Y] and sortMap {0:2, 1:0, 2:1}.
				axisCopy = Lists.newArrayList();
				for (String customValue : customList) {
					for (int j = 0; j < axis.size(); j++) {
						if (customValue.equals(axis.get(j))) {
							axisCopy.add(customValue);
							sortMap.put(Integer.valueOf(axisCopy.size() - 1), Integer.valueOf(j));
						}
					}
				}
				for (int i = 0; i < axis.size(); i++) {
					String value = axis.get(i);
					if (!customList.contains(value)) {
						axisCopy.add(value);
						sortMap.put(Integer.valueOf(axisCopy.size() - 1), Integer.valueOf(i));
					}
				}
				data.put(sortKey, axisCopy);
				sortValue(seriesList, sortMap);
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces each series' data with a new BigDecimal list rearranged by sortMap, parsing values
	 * from their string form; every index from 0 to the data length minus one must be a key of
	 * sortMap.
	 */
	private static void sortValue(List<Map<String, Object>> seriesList, Map<Integer, Integer> sortMap) {
		for (Map<String, Object> series : seriesList) {
			List<Object> fMoney = (List<Object>) series.get(DisclosureConstants.ECHARTS_DATA_NAME);
			List<BigDecimal> newFMoney = Lists.newArrayListWithCapacity(fMoney.size());
			for (int i = 0; i < fMoney.size(); i++)
				newFMoney.add(new BigDecimal(
						fMoney.get(sortMap.get(Integer.valueOf(i)).intValue()).toString()));
			series.put(DisclosureConstants.ECHARTS_DATA_NAME, newFMoney);
		}
	}

	/**
	 * Sorts newMoney in place, then for each old position finds where that value landed. The map
	 * counts how often each value has been seen, so the second equal value takes the second
	 * matching slot. Example: totals [5, 3, 5] ascending sort to [3, 5, 5], giving sortMap {1:0,
	 * 0:1, 2:2}.
	 */
	private static void buildSortMapByBigDecimal(DisclosureSortEnum sortEnum, List<BigDecimal> oldMoney,
			Map<Integer, Integer> sortMap, List<BigDecimal> newMoney) {
		Map<BigDecimal, Integer> map = Maps.newHashMapWithExpectedSize(oldMoney.size());
		newMoney.sort(new Comparator<BigDecimal>() {
			@Override
			public int compare(BigDecimal o1, BigDecimal o2) {
				return o1.compareTo(o2) * sortEnum.getOrderBy();
			}
		});
		for (int i = 0; i < oldMoney.size(); i++) {
			BigDecimal old = oldMoney.get(i);
			Integer integer = map.getOrDefault(old, 1);
			sortMap.put(findByOrderNumber(newMoney, old, integer.intValue()), Integer.valueOf(i));
			map.put(old, Integer.valueOf(integer.intValue() + 1));
		}
	}

	/**
	 * Returns the index of the orderNumber-th element equal to value, counting from 1; if there
	 * are fewer matches it returns the match count plus one.
	 */
	private static <T> Integer findByOrderNumber(List<T> newList, T value, int orderNumber) {
		int order = 1;
		for (int i = 0; i < newList.size(); i++) {
			if (newList.get(i).equals(value)) {
				if (order == orderNumber)
					return Integer.valueOf(i);
				order++;
			}
		}
		return Integer.valueOf(order);
	}

	/**
	 * Same scheme as buildSortMapByBigDecimal, but strings are ordered by their pinyin form while
	 * equal strings are still matched through equals and the per-value occurrence count.
	 */
	private static void buildSortMapByString(DisclosureSortEnum sortEnum, List<String> oldStr, Map<Integer, Integer> sortMap,
			List<String> newStr) {
		Map<String, Integer> map = Maps.newHashMapWithExpectedSize(oldStr.size());
		newStr.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return TypeUtils.toPinYinString(o1).compareTo(TypeUtils.toPinYinString(o2)) * sortEnum.getOrderBy();
			}
		});
		for (int i = 0; i < oldStr.size(); i++) {
			String old = oldStr.get(i);
			Integer integer = map.getOrDefault(old, 1);
			sortMap.put(findByOrderNumber(newStr, old, integer.intValue()), Integer.valueOf(i));
			map.put(old, Integer.valueOf(integer.intValue() + 1));
		}
	}
}
