/*
 * Checks DicEnumService against the data_dic and data_dic_enum tables. Before each test a
 * dictionary with a unique key and three entries is inserted, one of them with an empty i18n_name,
 * and after each test both are deleted again. The tests cover labels chosen by language, lookup by
 * id and by key, and the maps from value and from auth value to name.
 */
package com.telnono.tmssso.core.service.impl;

import com.jfinal.aop.Aop;
import com.jfinal.plugin.activerecord.Db;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.pojo.DicLabelDTO;
import com.telnono.tmssso.core.service.DicEnumService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DicEnumServiceImplTest extends ServerTestSupport {

    private final DicEnumService service = Aop.get(DicEnumService.class);
    private final String key = "color" + System.nanoTime();
    private int dicId;

    @Before
    public void insertDictionary() {
        Db.update("insert into data_dic(dic_name, dic_key) values(?,?)", "颜色", key);
        dicId = Db.queryInt("select dic_id from data_dic where dic_key=?", key);
        String sql = "insert into data_dic_enum(dic_id, name, val, auth_val, i18n_name) values(?,?,?,?,?)";
        Db.update(sql, dicId, "红", "red", "20", "{\"en-US\":\"Red\"}");
        // With an empty i18n_name the entry keeps its plain name in every language.
        Db.update(sql, dicId, "绿", "green", "10", "");
        Db.update(sql, dicId, "蓝", "blue", "30", "{\"en-US\":\"Blue\"}");
    }

    @After
    public void deleteDictionary() {
        Db.update("delete from data_dic_enum where dic_id=?", dicId);
        Db.update("delete from data_dic where dic_id=?", dicId);
    }

    private List<String> labels(String lang) {
        // loadDataModels returns every dictionary; this one is found by its key, which it carries
        // as its value, with its name as its label.
        DicLabelDTO dic = service.loadDataModels(lang).stream().filter(d -> key.equals(d.getValue())).findFirst().get();
        assertEquals("颜色", dic.getLabel());
        // Sorted so the comparison does not depend on the order the service returns.
        return dic.getItems().stream().map(i -> i.getValue() + "=" + i.getLabel() + "/" + i.getAuthValue()).sorted().collect(Collectors.toList());
    }

    @Test
    public void loadsDictionariesWithI18nLabels() {
        assertEquals(List.of("blue=Blue/30", "green=绿/10", "red=Red/20"), labels("en-US"));
        // zh-CN has no entry in the JSON, so each label falls back to the plain name.
        assertEquals(List.of("blue=蓝/30", "green=绿/10", "red=红/20"), labels("zh-CN"));
    }

    @Test
    public void i18nJsonWithSeveralLanguages() {
        Db.update("update data_dic_enum set i18n_name=? where dic_id=? and val='red'", "{\"en-US\":\"Red\",\"ja-JP\":\"赤\"}", dicId);
        assertEquals(List.of("blue=Blue/30", "green=绿/10", "red=Red/20"), labels("en-US"));
        // After sorting, index 2 is red, which now takes its ja-JP label.
        assertEquals("red=赤/20", labels("ja-JP").get(2));
    }

    @Test
    public void mapsOneDictionaryByIdAndByKey() {
        assertEquals(3, service.getDataModel(dicId).size());
        // The first item is red, the first row inserted, with auth value 20.
        assertEquals("20", service.getDataModel(key).get(0).getAuthValue());
        assertEquals("绿", service.getDataModelMap(dicId).get("green"));
        assertEquals(service.getDataModelMap(dicId), service.getDataModelMap(key));
        assertEquals("{10=绿, 20=红, 30=蓝}", service.getDataModelMap2(dicId).toString());
    }
}
