/*
 * Extends MyBatis-Plus's DataPermissionInterceptor with a handler that reads the thread's where
 * clause from OS.getDataPermission. The clause is parsed with JSqlParser, wrapped in parentheses
 * and ANDed onto the statement's own where. For example, status = 1 plus dept_id = 'a' OR dept_id
 * = 'b' becomes status = 1 AND (dept_id = 'a' OR dept_id = 'b'), so the OR cannot widen the
 * original filter.
 */
package com.lx.boot.db;

import com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor;
import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.util.LX;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

@Note("动态数据权限: 将当前线程的DATA_PERMISSION条件以AND拼接到where中, 未设置时不处理")
public class PlusDataPermissionInterceptor extends DataPermissionInterceptor {

	public PlusDataPermissionInterceptor() {
		super((where, mappedStatementId) -> {
			String condition = OS.getDataPermission();
			// Null or empty condition leaves the statement's where unchanged.
			if (LX.isEmpty(condition)) {
				return where;
			}
			try {
				Expression expression = new ParenthesedExpressionList<>(CCJSqlParserUtil.parseCondExpression(condition, false));
				// A statement with no where of its own gets the parenthesized condition alone.
				return where == null ? expression : new AndExpression(where, expression);
			} catch (JSQLParserException e) {
				// Parse errors fail the query with the offending condition text in the message.
				throw new RuntimeException("数据权限条件解析失败:" + condition, e);
			}
		});
	}
}
