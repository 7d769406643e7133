/*
 * Holds one demo_user row for the mapper; the audit values the tests read come through BaseEntity,
 * not from fields declared here.
 */
package demo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.Version;
import com.lx.boot.db.domain.BaseEntity;

/**
 * The host's entity of table demo_user.
 */
public class DemoUser extends BaseEntity {

    /**
     * Filled by the database on insert, and readable from the entity right after insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    /**
     * updateById matches on this value and bumps it, so a stale copy updates 0 rows.
     */
    @Version
    private Integer version;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
