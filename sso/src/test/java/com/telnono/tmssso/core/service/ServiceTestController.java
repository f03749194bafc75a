/*
 * Serves three test endpoints under /test/service. excel streams a workbook built by exportExcel,
 * parse runs the parameter helpers on one request and renders their results as JSON, and echo
 * reports the raw body and content type it received. ItemService supplies the export rows from the
 * names parameter, and the rest of its behaviour comes from the interfaces' defaults.
 */
package com.telnono.tmssso.core.service;

import com.jfinal.kit.Kv;
import com.jfinal.plugin.activerecord.Record;
import com.telnono.tmssso.core.pojo.BaseDTO;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test-only controller calling an implementer of ExportService and BaseApiService, as a project would write one.
 */
@RequestMapping("/test/service")
public class ServiceTestController extends JbootController {

    /**
     * One instance serves every request; ItemService has no fields of its own.
     */
    private final ItemService service = new ItemService();

    public static class ItemService implements ExportService, BaseApiService {
        @Override
        public List<Map<String, Object>> export() {
            List<Map<String, Object>> rows = new ArrayList<>();
            String[] names = getStrParam("names").split(",");
            for (int i = 0; i < names.length; i++) {
                // Numbers start at 1, and the keys no and name match the template's placeholders:
                // the names 甲, 乙 and 丙 give {no=1,name=甲}, {no=2,name=乙} and {no=3,name=丙}.
                rows.add(Kv.by("no", i + 1).set("name", names[i]));
            }
            return rows;
        }
    }

    public static class ItemDto extends BaseDTO {
        private String name;
        private Integer count;
        private String secret;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }
    }

    public void excel() throws Exception {
        // The action renders nothing itself; the workbook reaches the client through exportExcel.
        service.exportExcel(getPara("fileName"), getPara("template"));
    }

    public void parse() {
        ItemDto dto = service.getParamToDto(ItemDto.class);
        Record all = service.getParamToDto2(ItemDto.class);
        // secret is named to be left out, so kept and the DTO rebuilt from it lack that field.
        Record kept = service.parseDtoToRecord(dto, "secret");
        ItemDto back = service.parseRecordToDto(kept, ItemDto.class);
        renderJson(Kv.by("all", all.getColumns()).set("kept", kept.getColumns()).set("back", back.toString())
                .set("json", service.getParamJSONObject().getString("name"))
                .set("page", service.getIntParam("page")).set("sort", service.getStrParam("sort")));
    }

    public void echo() {
        renderJson(Kv.by("body", getRawData()).set("type", getRequest().getContentType()));
    }
}
