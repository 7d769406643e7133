/*
 * Gives CRUD, paging and count on DemoUser with no SQL of its own.
 */
package demo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DemoUserMapper extends BaseMapper<DemoUser> {
}
