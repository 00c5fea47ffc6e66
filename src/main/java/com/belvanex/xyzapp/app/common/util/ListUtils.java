/*
 * Returns a list's size, counting a null list as empty (0).
 */
package com.belvanex.xyzapp.app.common.util;

import java.util.List;

public class ListUtils {
	public static <V> int size(List<V> list) {
		return list == null ? 0 : list.size();
	}
}
