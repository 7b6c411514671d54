package kd.bos.permission.cache.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 列表工具
 */
public class ListUtil {

	/**
	 * A new list of the items of from that equal no item of toRemove.
	 */
	public static <T> List<T> removeAll(List<T> from, List<T> toRemove) {
		return from.stream().filter(x -> !toRemove.contains(x)).collect(Collectors.toList());
	}
}
