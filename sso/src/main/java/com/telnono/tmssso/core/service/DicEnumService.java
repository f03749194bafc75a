package com.telnono.tmssso.core.service;

import com.telnono.tmssso.core.pojo.DicLabelDTO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dictionary lookup contract. It loads dictionaries by language and fetches one dictionary by
 * numeric id or string key, as entries, as a value map, or as a TreeMap sorted by integer key.
 */
public interface DicEnumService {

    List<DicLabelDTO> loadDataModels(String lang);

    List<DicLabelDTO> getDataModel(Integer dicId);

    List<DicLabelDTO> getDataModel(String dicKey);

    Map<String, String> getDataModelMap(Integer dicId);

    TreeMap<Integer, String> getDataModelMap2(Integer dicId);

    Map<String, String> getDataModelMap(String dicKey);
}
