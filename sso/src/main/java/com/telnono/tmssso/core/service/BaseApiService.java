/*
 * Default helpers for request-handling services that read the current request through the
 * controller held by JbootControllerContext. They turn its JSON "param" value into DTOs or
 * Records, convert between DTOs, Records and maps via fastjson, send HTTP POSTs, and apply JSON
 * rule maps to item lists or role sets. Each request reader fetches the controller anew, so these
 * methods are meant for calls made while a request is being handled. A rule string is a JSON
 * object whose values are arrays. Both datRuleFilterHandle overloads compare those array entries
 * with item values or role names.
 */
package com.telnono.tmssso.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.core.Controller;
import com.jfinal.plugin.activerecord.Record;
import com.telnono.tmssso.core.pojo.BaseDTO;
import com.telnono.tmssso.core.pojo.DicLabelDTO;

import io.jboot.components.http.JbootHttpRequest;
import io.jboot.components.http.JbootHttpResponse;
import io.jboot.utils.HttpUtil;
import io.jboot.web.controller.JbootControllerContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface BaseApiService {

    /**
     * Parses the raw "param" value without the blank check that getParamToDto performs.
     */
    default JSONObject getParamJSONObject(){
        Controller controller = JbootControllerContext.get();
        String paramStr=controller.getPara("param");
        return JSONObject.parseObject(paramStr);
    }

    default Integer getIntParam(String key){
        Controller controller = JbootControllerContext.get();
        return controller.getParaToInt(key);
    }

    default String getStrParam(String key){
        Controller controller = JbootControllerContext.get();
        return controller.getPara(key);
    }

    /**
     * 统一从 param 参数转相应的模型数据
     * @param clazz
     * @param <T>
     * @return
     */
    default <T> T getParamToDto(Class<T> clazz){
        Controller controller = JbootControllerContext.get();
        String paramStr=controller.getPara("param");

        if(StringUtils.isNotBlank(paramStr)){
            return JSONObject.parseObject(paramStr,clazz);
        }
        return null;
    }

    /**
     * 统一从 param 参数转相应的模型数据
     * 按BaseDTO 清请求的参数过滤拼成Map 不过滤多于参数
     * @param clazz
     * @return
     */
    default Record getParamToDto2(Class<? extends BaseDTO> clazz){
        Controller controller = JbootControllerContext.get();
        String strParam = controller.getPara("param");

        BaseDTO dto = JSONObject.parseObject(strParam, clazz);
        // A blank or absent param gives null, as in getParamToDto.
        if (dto == null) {
            return null;
        }
        // The Record's columns are the keys that dto.toString() yields as JSON, so this depends on
        // BaseDTO.toString producing a JSON object.
        Map map = JSON.parseObject(dto.toString(), Map.class);
        Record record = new Record();
        record.getColumns().putAll(map);

        return record;
    }

    /**
     * 将对象的属性转成MAP 用于保存或更新
     * @param dto
     * @param excludeFileds 不包含的字段名
     */
    default  Record parseDtoToRecord(BaseDTO dto, String ... excludeFileds){
        // Relies on dto.toString() being JSON, as getParamToDto2 does; a null dto fails here.
        Map map =  JSON.parseObject(dto.toString(), Map.class);
        // Names are removed after conversion, and a name absent from the map is ignored.
        if(excludeFileds !=null && excludeFileds.length>0){
            //过虑不包含的字段
            for (String key : excludeFileds) {
                map.remove(key);
            }
        }
        Record record = new Record();
        record.getColumns().putAll(map);

        return record;
    }

    default  <T> T parseRecordToDto(Record record,Class<T> clazz){
        if(record != null){
            Map columns = record.getColumns();
            // A null or empty column map gives null rather than an empty DTO. Otherwise the
            // columns are serialized to JSON and bound to clazz by fastjson's property matching.
            if (columns != null && columns.size() > 0) {
                return  JSON.parseObject(JSON.toJSONString(columns),clazz);
            }
        }
        return null;
    }

    /**
     * 预留：仅组装查询条件，当前始终返回 null
     * @param clazz
     * @param table
     * @param key
     * @param val
     * @param <T>
     * @return
     */
    default <T> T getDetail(Class<T> clazz,String table,String key,Integer val){

        Map<String,Object> whereParam = new HashMap<>();
        whereParam.put(key,val);
        return null;
    }

    /**
     * 预留：仅复制动态参数，当前始终返回 null
     * @param sql 有sql
     * @param mapParam 动态参数
     * @return
     */
    default <T> List<T> findList(Class<T> clazz,String sql,Map<String,Object> mapParam){
        Map<String,Object> whereParam = new HashMap<>();
        if(mapParam != null && mapParam.size()>0) {
            whereParam.putAll(mapParam);
        }

        return null;
    }

    /**
     * HTTP POST 请求，出错时返回 null
     */
    default String httpPost(String url, Map<String, Object> params, Map<String, String> headers, String body) {
        JbootHttpRequest request = JbootHttpRequest.create(url, params, "POST");
        // The read timeout is 20000 ms. params go into the request at create time, and body is
        // sent as the POST content.
        request.setReadTimeOut(20000);
        request.setPostContent(body);
        request.addHeaders(headers);
        JbootHttpResponse response = HttpUtil.handle(request);
        return response.isError() ? null : response.getContent();
    }

    default String httpPostJson(String url, Map<String, Object> params, String body) {
        // Only a JSON Content-Type header is sent; 16 is just the map's initial capacity.
        Map header=new HashMap(16);
        header.put("Content-Type", "application/json; charset=utf-8");

        return httpPost(url, params, header, body);
    }

    /**
     * 处理基础数据模块的规则
     * @param rules
     */
    default <M extends DicLabelDTO> void datRuleFilterHandle(String rules,List<M> list,String key){

        // A blank rules string leaves the list untouched. Matching uses contains on the item's
        // String value, so array entries must be JSON strings; a number 1 never matches value "1".
        if(StringUtils.isNotBlank(rules)){
            HashMap ruleMap= JSON.parseObject(rules,HashMap.class);

            // With a named key only that key's array is consulted, and a blank key or "all"
            // consults every array. For example, rules {"a":["1"],"b":["2"]} with key "b" disables
            // only the item with value "2", while "all" disables both.
            if(StringUtils.isNotBlank(key) && !"all".equals(key)){
                // Each consulted value must be a JSON array or null, since any other type fails
                // the cast. Items are only ever disabled here, never re-enabled.
                Optional.ofNullable((JSONArray)ruleMap.get(key)).ifPresent(jsonArray->{
                    list.stream().forEach(item->{
                        if(jsonArray.contains(item.getValue()))
                            item.setDisabled(true);
                    });
                });
            }else{
                Set<Map.Entry> ruleSet = ruleMap.entrySet();
                for (Map.Entry entry : ruleSet) {
                    //key集合
                    Optional.ofNullable((JSONArray)entry.getValue()).ifPresent(jsonArray->{
                        list.stream().forEach(item->{
                            if(jsonArray.contains(item.getValue()))
                                item.setDisabled(true);
                        });
                    });
                }
            }
        }
    }

    /**
     * 处理基础数据模块的规则过的掉从urole
     * @param rules
     */
    default void datRuleFilterHandle(String rules,Set<String> urole){

        // Removes in place, from urole, every role named in any array of the rule map. A blank
        // rules string leaves the set unchanged.
        if(StringUtils.isNotBlank(rules)){
            HashMap ruleMap= JSON.parseObject(rules,HashMap.class);

            Set<Map.Entry> ruleSet = ruleMap.entrySet();
            for (Map.Entry entry : ruleSet) {
                JSONArray jsonArray = (JSONArray) entry.getValue();
                // Iterator.remove lets the set shrink during the walk, so urole must be
                // modifiable.
                Iterator<String> it = urole.iterator();
                while(it.hasNext()){
                    String role = it.next();
                    if(jsonArray != null && jsonArray.contains(role)){
                        it.remove();
                    }
                }
            }
        }
    }

}
