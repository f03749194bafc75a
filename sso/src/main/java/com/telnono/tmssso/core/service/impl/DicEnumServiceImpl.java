/*
 * Reads the data_dic and data_dic_enum tables through JFinal Db and turns rows into DicLabelDTO
 * lists and lookup maps. loadDataModels builds every dictionary with its items in one grouped
 * query and picks each item's label by language. The getDataModel overloads fetch one dictionary's
 * items by id or by key, and the map methods are built on their results.
 */
package com.telnono.tmssso.core.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;
import com.jfinal.plugin.activerecord.Db;
import com.telnono.tmssso.core.pojo.DicLabelDTO;
import com.telnono.tmssso.core.service.DicEnumService;

import io.jboot.aop.annotation.Bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Bean
public class DicEnumServiceImpl implements DicEnumService {

    @Override
    public List<DicLabelDTO> loadDataModels(String lang) {
        // One row per dictionary. GROUP_CONCAT joins each enum column with commas, and the split
        // below pairs the columns by position. Names, values and auth values must therefore be
        // non-null and free of commas. The i18n JSON (which holds commas itself) is joined with the
        // record separator 0x1E, which JSON text cannot hold unescaped, and a null one joins as ''.
        StringBuffer sql=new StringBuffer(
                "SELECT sd.dic_name,sd.dic_key,sde.dic_id,")
                .append("GROUP_CONCAT(enum_id) enum_id,GROUP_CONCAT(name) name,GROUP_CONCAT(val) val,")
                .append(" GROUP_CONCAT(auth_val) auth_val,GROUP_CONCAT(IFNULL(i18n_name,'') SEPARATOR '\u001e') i18n_name")
                .append(" FROM data_dic sd ,data_dic_enum sde WHERE sd.dic_id=sde.dic_id GROUP BY dic_id ORDER BY sd.dic_id,sde.enum_id");
        return Db.find(sql.toString()).stream().map(r->{
            DicLabelDTO dic = new DicLabelDTO();
            dic.setLabel(r.getStr("dic_name"));
            dic.setValue(r.getStr("dic_key"));

            // The loop runs over enum_ids.length and reads the other arrays at the same index.
            // String.split drops trailing empty strings, so an empty last name, val or auth_val
            // leaves that array shorter and causes ArrayIndexOutOfBoundsException.
            String enum_ids[]=r.getStr("enum_id").split(",");
            String names[]=r.getStr("name").split(",");
            String vals[]=r.getStr("val").split(",");
            String auth_vals[]=r.getStr("auth_val").split(",");

            // 为空的多语言名称经 IFNULL 以 '' 占位，各项以 0x1E 分隔
            String i18nNameStr = r.getStr("i18n_name");
            String[] i18n_names = i18nNameStr == null ? new String[0] : i18nNameStr.split("\u001e");

            List<DicLabelDTO> items = new ArrayList<>();
            for (int idx = 0, len = enum_ids.length; idx < len; idx++) {
                DicLabelDTO item = new DicLabelDTO();
                // enum_id must parse as an integer.
                item.setId(Integer.valueOf(enum_ids[idx]));
                item.setValue(vals[idx]);
                item.setAuthValue(auth_vals[idx]);
                // A blank lang or zh-CN uses the stored name directly; any other language reads
                // the item's i18n JSON when there is one.
                if(StringUtils.isBlank(lang) || StringUtils.equals(lang,"zh-CN")){
                    item.setLabel(names[idx]);
                }else if(i18n_names.length<=idx){
                    item.setLabel(names[idx]);
                }
                else if(StringUtils.isBlank(i18n_names[idx])){
                    item.setLabel(names[idx]);
                }else{
                    // The label is the JSON entry for lang, e.g. {"en-US":"Male"} with lang
                    // "en-US" gives "Male". If the JSON has no such entry the label becomes null,
                    // with no fallback to the name.
                    HashMap  i18n_map= JSON.parseObject(i18n_names[idx],HashMap.class);
                    String label = (String)i18n_map.get(lang);
                    item.setLabel(label);
                }

                items.add(item);
            }
            dic.setItems(items);
            return dic;
        }).collect(Collectors.toList());
    }

    @Override
    public List<DicLabelDTO> getDataModel(Integer dicId) {
        String sql = "SELECT `name` label, val `value`,auth_val auth_value FROM data_dic_enum WHERE dic_id=?";
        return Db.find(sql, dicId).stream().map(record -> {
            // Hutool fills the bean with camel-case conversion on (auth_value becomes authValue)
            // and with conversion errors not ignored. The SQL aliases exist to fit the DTO's
            // properties.
            return BeanUtil.fillBeanWithMap(record.getColumns(), new DicLabelDTO(), true, false);
        }).collect(Collectors.toList());
    }

    @Override
    public List<DicLabelDTO> getDataModel(String dicKey) {
        String sql = "SELECT `name` label, val `value`,auth_val auth_value FROM data_dic_enum dde inner join data_dic dd ON dde.dic_id=dd.dic_id WHERE dd.dic_key=?";
        return Db.find(sql, dicKey).stream().map(record -> {
            return BeanUtil.fillBeanWithMap(record.getColumns(), new DicLabelDTO(), true, false);
        }).collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getDataModelMap(Integer dicId) {
        // Keys are item values and values are labels. Collectors.toMap throws
        // IllegalStateException on a repeated value and NullPointerException on a null label.
        return this.getDataModel(dicId).stream().collect(Collectors.toMap(DicLabelDTO::getValue, DicLabelDTO::getLabel));
    }

    @Override
    public TreeMap<Integer,String> getDataModelMap2(Integer dicId) {
        TreeMap<Integer,String> treeMap = new TreeMap();
        // filter is used only for its side effect, and count() is the terminal step that drives
        // it. Every auth value must parse as an integer, and a repeated one keeps the later label.
        // The TreeMap orders entries by auth value, so values 4, 1, 2 iterate as 1, 2, 4.
        this.getDataModel(dicId).stream().filter(item->{
            treeMap.put(Integer.valueOf(item.getAuthValue()), item.getLabel());
            return true;
        }).count();

        return treeMap;
    }

    @Override
    public Map<String, String> getDataModelMap(String dicKey) {
        // Follows the same toMap rules as the dicId version: duplicate values or null labels
        // throw.
        return this.getDataModel(dicKey).stream().collect(Collectors.toMap(DicLabelDTO::getValue, DicLabelDTO::getLabel));
    }
}
