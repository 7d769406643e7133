/*
 * Fills audit fields on entities extending BaseEntity when MyBatis-Plus inserts or updates them;
 * other objects are left untouched. Values come from the current user through OS, and any failure
 * is rethrown as a RuntimeException carrying only the original message.
 */
package com.lx.boot.db;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.db.domain.BaseEntity;
import com.lx.entity.UserInfo;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;

@Note("自动填充新增/更新人及时间信息")
public class InjectionMetaObjectHandler implements MetaObjectHandler {

	@Override
	public void insertFill(MetaObject metaObject) {
		try {
			if(metaObject == null || !(metaObject.getOriginalObject() instanceof BaseEntity baseEntity)) return;
			// A preset add time is kept and copied to update time, so a new row starts with both
			// equal.
			final Date current = baseEntity.getAddTime() != null ? baseEntity.getAddTime() : new Date();
			baseEntity.setAddTime(current);
			baseEntity.setUpdateTime(current);
			UserInfo userInfo = OS.getUserInfo();
			// A preset adder wins over the current user id, and the same id goes into update user.
			String userId = baseEntity.getAddUser() != null ? baseEntity.getAddUser() : OS.getUserId();
			baseEntity.setAddUser(userId);
			baseEntity.setUpdateUser(userId);
			// Department is taken from the user info only when none is preset and a user is
			// present; otherwise it stays null.
			baseEntity.setAddDept(baseEntity.getAddDept() != null ? baseEntity.getAddDept() : userInfo == null ? null : userInfo.getDeptId());
		}
		catch(Exception e) {
			throw new RuntimeException("自动注入异常 => " + e.getMessage());
		}
	}

	@Override
	public void updateFill(MetaObject metaObject) {
		try {
			if(metaObject == null || !(metaObject.getOriginalObject() instanceof BaseEntity baseEntity)) return;
			// Updates always overwrite these fields, even values the caller set.
			baseEntity.setUpdateTime(new Date());
			baseEntity.setUpdateUser(OS.getUserId());
		}
		catch(Exception e) {
			throw new RuntimeException("自动注入异常 => " + e.getMessage());
		}
	}
}
