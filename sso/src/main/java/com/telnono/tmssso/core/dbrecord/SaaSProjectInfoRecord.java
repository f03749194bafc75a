/*
 * Wraps the saas_project_info table behind one shared instance. It uses JFinal Db for lookup by
 * app_code, for listing rows with status 1, and for an insert-or-update keyed on app_code.
 */
package com.telnono.tmssso.core.dbrecord;

import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;
import java.util.Map;

/**
 * 项目信息表 saas_project_info，主键 app_code
 */
public class SaaSProjectInfoRecord {
    private static final String TABLE = "saas_project_info";
    private static final SaaSProjectInfoRecord instance = new SaaSProjectInfoRecord();

    public static SaaSProjectInfoRecord getInstance() {
        return instance;
    }

    public Map<String, Object> findProjectInfo(String appCode) {
        Record record = Db.findFirst("select * from " + TABLE + " where app_code=?", appCode);
        // Returns null rather than an empty map when no row matches, and callers use that null as
        // the not-found test.
        return record == null ? null : record.getColumns();
    }

    /**
     * 已激活的项目
     */
    public List<Record> findActive() {
        return Db.find("select * from " + TABLE + " where status=1");
    }

    /**
     * 按 app_code 新增或更新
     */
    public boolean saveOrUpdate(Record record) {
        // For example, a new app_code makes findProjectInfo return null, so the record is
        // inserted. Otherwise the row with that app_code is updated with only the columns set on
        // the record.
        if (findProjectInfo(record.getStr("app_code")) == null) {
            return Db.save(TABLE, "app_code", record);
        }
        return Db.update(TABLE, "app_code", record);
    }
}
