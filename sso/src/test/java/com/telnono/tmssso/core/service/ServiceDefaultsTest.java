/*
 * Tests default methods of ExportService and BaseApiService, partly through the
 * ServiceTestController endpoints on the running test server (open and base come from
 * ServerTestSupport) and partly on anonymous BaseApiService instances. It covers a template-filled
 * Excel download, the JSON param turned into a DTO and a Record and back, a JSON POST and its
 * failure case, and data-rule filtering of dictionary items and role sets.
 */
package com.telnono.tmssso.core.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.pojo.DicLabelDTO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceDefaultsTest extends ServerTestSupport {

    /**
     * UTF-8 URL encoding lets the Chinese names and the template path pass through the query
     * string.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void exportExcelFillsTheTemplateWithExportRows() throws Exception {
        // The template is written at run time: a header row and a fill row whose {.no} and {.name}
        // placeholders EasyExcel's list fill replaces with each exported row's values.
        File template = File.createTempFile("template", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template)) {
            Row head = wb.createSheet("s").createRow(0);
            head.createCell(0).setCellValue("No");
            head.createCell(1).setCellValue("Name");
            Row fill = wb.getSheet("s").createRow(1);
            fill.createCell(0).setCellValue("{.no}");
            fill.createCell(1).setCellValue("{.name}");
            wb.write(out);
        }
        HttpURLConnection c = open("/test/service/excel?fileName=" + enc("报表") + "&names=" + enc("甲,乙,丙")
                + "&template=" + enc(template.getAbsolutePath()));
        // The download name in the header is the URL-encoded file name plus .xlsx.
        assertTrue(c.getHeaderField("Content-disposition").endsWith(enc("报表") + ".xlsx"));
        // doReadSync skips the one header row by default and gives each data row as a map from
        // column index to cell text, so the names 甲, 乙 and 丙 come back numbered 1 to 3.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(c.getInputStream().readAllBytes()))
                .sheet().doReadSync();
        assertEquals("[{0=1, 1=甲}, {0=2, 1=乙}, {0=3, 1=丙}]", rows.toString());
    }

    @Test
    public void parsesParamIntoDtoRecordAndBack() throws Exception {
        // The secret field is there to show parseDtoToRecord leaving out the field named to it.
        String param = "{\"name\":\"n1\",\"count\":3,\"secret\":\"s\"}";
        JSONObject r = JSON.parseObject(new String(open("/test/service/parse?page=2&sort=asc&param=" + enc(param))
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(JSON.parseObject(param), r.getJSONObject("all"));
        assertEquals(JSON.parseObject("{\"name\":\"n1\",\"count\":3}"), r.getJSONObject("kept"));
        // back is the DTO rebuilt from kept, printed by its toString as JSON, so secret stays
        // absent.
        assertEquals(JSON.parseObject("{\"name\":\"n1\",\"count\":3}"), JSON.parseObject(r.getString("back")));
        assertEquals("n1", r.getString("json"));
        assertEquals(2, r.getIntValue("page"));
        assertEquals("asc", r.getString("sort"));
    }

    @Test
    public void httpPostJsonSendsTheBody() throws Exception {
        String answer = new BaseApiService() { }.httpPostJson(base + "/test/service/echo", null, "{\"a\":1}");
        JSONObject r = JSON.parseObject(answer);
        assertEquals("{\"a\":1}", r.getString("body"));
        assertTrue(r.getString("type").startsWith("application/json"));
        // Port 1 on localhost refuses the connection, and httpPostJson then answers null rather
        // than throwing.
        assertNull(new BaseApiService() { }.httpPostJson("http://127.0.0.1:1/", null, "{}"));
    }

    private static List<DicLabelDTO> items(String... values) {
        List<DicLabelDTO> list = new ArrayList<>();
        for (String v : values) {
            DicLabelDTO d = new DicLabelDTO();
            d.setValue(v);
            list.add(d);
        }
        return list;
    }

    /**
     * Comma-joined values of the disabled items, in list order.
     */
    private static String disabled(List<DicLabelDTO> list) {
        return list.stream().filter(DicLabelDTO::isDisabled).map(DicLabelDTO::getValue).collect(Collectors.joining(","));
    }

    @Test
    public void ruleFiltersDisableItemsAndDropRoles() {
        BaseApiService service = new BaseApiService() { };
        String rules = "{\"k1\":[\"a\"],\"k2\":[\"b\"]}";
        List<DicLabelDTO> one = items("a", "b", "c");
        // A single key disables only the values listed under it, "all" disables the values of
        // every key, and a key with no rule disables nothing.
        service.datRuleFilterHandle(rules, one, "k2");
        assertEquals("b", disabled(one));
        List<DicLabelDTO> all = items("a", "b", "c");
        service.datRuleFilterHandle(rules, all, "all");
        assertEquals("a,b", disabled(all));
        List<DicLabelDTO> none = items("a");
        service.datRuleFilterHandle(rules, none, "k3");
        assertFalse(none.get(0).isDisabled());

        Set<String> roles = new HashSet<>(Set.of("a", "b", "c"));
        // The Set overload removes every value named in the rules, leaving only c.
        service.datRuleFilterHandle(rules, roles);
        assertEquals(Set.of("c"), roles);
    }
}
