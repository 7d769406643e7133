/*
 * Base class for persistent entities, holding creation and update time, creator, updater and
 * creating department. The @TableField fill modes tell MyBatis-Plus's fill handling when each
 * field is populated. INSERT fields are set only when a row is added; INSERT_UPDATE fields are set
 * on both insert and update. Serializable, so subclasses can pass through Java serialization.
 */
package com.lx.boot.db.domain;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.lx.annotation.Note;

import java.io.Serializable;
import java.util.Date;

@Note("实体基类, 新增/更新时自动填充人员与时间")
public class BaseEntity implements Serializable {

	@Note("新增时间")
	@TableField(fill = FieldFill.INSERT)
	private Date addTime;

	@Note("更新时间")
	@TableField(fill = FieldFill.INSERT_UPDATE)
	private Date updateTime;

	@Note("新增人")
	@TableField(fill = FieldFill.INSERT)
	private String addUser;

	@Note("更新人")
	@TableField(fill = FieldFill.INSERT_UPDATE)
	private String updateUser;

	@Note("新增部门")
	@TableField(fill = FieldFill.INSERT)
	private String addDept;

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getAddUser() {
		return addUser;
	}

	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public String getAddDept() {
		return addDept;
	}

	public void setAddDept(String addDept) {
		this.addDept = addDept;
	}
}
