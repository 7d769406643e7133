/*
 * Base class for binlog listeners: a subclass names one table, or none for all, and receives each
 * row change. Its helpers turn the before or after column images into maps or beans. For beans,
 * null columns are dropped, snake_case names become camelCase and the map goes to LX.toObj; with
 * no class given, the target is the type argument in the subclass's extends clause.
 */
package com.lx.boot.canal;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.lx.annotation.Note;
import com.lx.util.LX;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class CanalService<T> {

	@Note("监听的表名,为空时监听所有")
	protected abstract String getTableName();

	protected abstract void notifiy(String tableName, CanalEntry.EventType eventType, CanalEntry.RowChange rowChange) throws Exception;

	protected List<T> getBefore(CanalEntry.RowChange rowChange) {
		// One element per RowData; a row with no before columns gives a bean built from an empty
		// map. The raw List cast bridges toBean's own type variable.
		return (List) rowChange.getRowDatasList().stream().map(v -> toBean(v.getBeforeColumnsList())).collect(Collectors.toList());
	}

	protected List<T> getAfter(CanalEntry.RowChange rowChange) {
		return (List) rowChange.getRowDatasList().stream().map(v -> toBean(v.getAfterColumnsList())).collect(Collectors.toList());
	}

	protected <A> List<A> getBefore(CanalEntry.RowChange rowChange, Class<A> aClass) {
		return rowChange.getRowDatasList().stream().map(v -> toBean(v.getBeforeColumnsList(), aClass)).collect(Collectors.toList());
	}

	protected <A> List<A> getAfter(CanalEntry.RowChange rowChange, Class<A> aClass) {
		return rowChange.getRowDatasList().stream().map(v -> toBean(v.getAfterColumnsList(), aClass)).collect(Collectors.toList());
	}

	/**
	 * Unlike toBean, keys keep the raw column names. After-images are used, and before-images for
	 * deleted rows, which have no after-image. Null columns are left out.
	 */
	protected List<Map<Object, Object>> toMap(CanalEntry.RowChange rowChange) {
		List<Map<Object, Object>> ls = new ArrayList<>();
		for (CanalEntry.RowData rowData : rowChange.getRowDatasList()) {
			Map map = new HashMap<>();
			for (CanalEntry.Column column : rowData.getAfterColumnsCount() > 0 ? rowData.getAfterColumnsList() : rowData.getBeforeColumnsList()) {
				if (column.getIsNull()) continue;
				map.put(column.getName(), column.getValue());
			}
			ls.add(map);
		}
		return ls;
	}

	private <A> A toBean(List<CanalEntry.Column> columns, Class<A> aClass) {
		Map map = new HashMap<>();
		for (CanalEntry.Column column : columns) {
			if (column.getIsNull()) continue;
			map.put(dealName(column.getName()), column.getValue());
		}
		return LX.toObj(aClass, map);
	}

	private <T> T toBean(List<CanalEntry.Column> columns) {
		// The target class is resolved by reflection on every call.
		return (T) toBean(columns, getTClass());
	}

	@Note("获取当前类的泛型类型")
	private Class<T> getTClass() {
		try {
			// Works only when the runtime class directly extends CanalService with a concrete
			// class argument; a deeper subclass or a raw extends fails the cast and is rethrown as
			// a RuntimeException.
			ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
			return (Class<T>) type.getActualTypeArguments()[0];
		} catch (Exception e) {
			throw new RuntimeException("请检查是否添加实体注解:" + getClass().getName(), e);
		}
	}

	// 下划线列名转驼峰属性名
	public static String dealName(String filed) {
		String underline = "_";
		filed = filed.toLowerCase();
		StringBuilder sb = new StringBuilder(filed);
		int i = -1;
		// Each underscore is removed and the letter now at its place is upper-cased, unless the
		// underscore was first. "USER_NAME" becomes "user_name", then "username" with 'n' at index
		// 4, giving "userName"; "_id" becomes "id", and "a__b" becomes "aB" because the second
		// underscore is removed on the next pass.
		while ((i = sb.indexOf(underline)) != -1) {
			sb.deleteCharAt(i);
			if (i < sb.length()) {
				int c = sb.charAt(i);
				// Subtracting 32 turns an ASCII lowercase letter into uppercase; digits after an
				// underscore stay as they are.
				if (i != 0 && c >= 'a' && c <= 'z') sb.replace(i, i + 1, (char) (c - 32) + "");
			}
		}
		return sb.toString();
	}
}
