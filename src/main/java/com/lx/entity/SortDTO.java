/*
 * Carries two parallel lists, column names and ascending flags, and applies them as ordering
 * clauses to a MyBatis-Plus QueryWrapper. Bean validation limits names to letters, digits and
 * underscores and forbids null flags. The class-level Check names LengthFunc, which requires both
 * lists to be the same length. orderByWapper relies on these checks having passed.
 */
package com.lx.entity;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lx.annotation.Note;
import com.lx.boot.web.valid.Check;
import com.lx.boot.web.valid.Validate;
import com.lx.util.LX;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

@Check(function = SortDTO.LengthFunc.class)
public class SortDTO implements Serializable {  
	

	@Schema(description = "排序字段", required = true)
	private List<@Pattern(regexp = "[a-zA-Z0-9_]+", message = "排序字段只能是英文数字下划线") String> sortFields; 
	
	@Schema(description = "排序规则 true 正序 false 倒叙", required = true)
	private List<@NotNull(message = "排序规则不能为空!") Boolean> ascs;
	
	
	
	@Note("添加排序规则")
	public <T> QueryWrapper<T> orderByWapper() { 
		// Starts from an empty wrapper whose entity type is inferred from the caller.
		return orderByWapper(new QueryWrapper<>());
	}
	
	@Note("添加排序规则")
	public <T> QueryWrapper<T> orderByWapper(@NotNull QueryWrapper<T> queryWrapper) {
		// Nothing is added when ascs is empty. Otherwise sortFields must have at least as many
		// elements as ascs. For example, sortFields [id, name] with ascs [false, true] gives id
		// descending, then name ascending.
		if(LX.isNotEmpty(ascs)) {
			for (int i = 0; i < ascs.size(); i++) {
				// sortFields 与 ascs 的长度一致由 LengthFunc 校验
				queryWrapper.orderBy(true, ascs.get(i), sortFields.get(i));
			}
		}
		return queryWrapper;
	}
	public List<@Pattern(regexp = "[a-zA-Z0-9_]+", message = "排序字段只能是英文数字下划线") String> getSortFields() {
		return this.sortFields;
	}

	
	public List<@NotNull(message = "排序规则不能为空!") Boolean> getAscs() {
		return this.ascs;
	}

	
	public void setSortFields(List<@Pattern(regexp = "[a-zA-Z0-9_]+", message = "排序字段只能是英文数字下划线") String> sortFields) {
		this.sortFields = sortFields;
	}

	
	public void setAscs(List<@NotNull(message = "排序规则不能为空!") Boolean> ascs) {
		this.ascs = ascs;
	}

	/**
	 * Compares both lists by value. canEqual lets a subclass refuse equality so the result stays
	 * symmetric.
	 */
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof SortDTO)) return false;
		final SortDTO other = (SortDTO) o;
		if (!other.canEqual(this)) return false;
		final Object this$sortFields = this.getSortFields();
		final Object other$sortFields = other.getSortFields();
		if (this$sortFields == null ? other$sortFields != null : !this$sortFields.equals(other$sortFields)) return false;
		final Object this$ascs = this.getAscs();
		final Object other$ascs = other.getAscs();
		if (this$ascs == null ? other$ascs != null : !this$ascs.equals(other$ascs)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof SortDTO;
	}

	/**
	 * Uses the same two fields as equals, with 43 standing in for null, so equal objects hash
	 * alike.
	 */
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $sortFields = this.getSortFields();
		result = result * PRIME + ($sortFields == null ? 43 : $sortFields.hashCode());
		final Object $ascs = this.getAscs();
		result = result * PRIME + ($ascs == null ? 43 : $ascs.hashCode());
		return result;
	}

	public String toString() {
		return "SortDTO(sortFields=" + this.getSortFields() + ", ascs=" + this.getAscs() + ")";
	} 
	
	@Note("判断排序字符和排序规则入参长度不一致")
	public static class LengthFunc implements Function<Validate, Boolean> {

		@Override
		public Boolean apply(Validate validate) { 
			validate.setMessage("排序字符和排序规则入参长度不一致!");
			SortDTO t = (SortDTO) validate.getObject();  
			return validate.objIsNotNull() && LX.getLenght(t.getSortFields()) == LX.getLenght(t.getAscs());
		}
	}
}
