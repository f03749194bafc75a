/*
 * Streams an Excel download built from a template: implementers supply rows through export(), and
 * exportExcel fills them into the template file and writes the workbook to the current response.
 * It reads the controller bound by JbootControllerContext, so it only works while a request is
 * being handled.
 */
package com.telnono.tmssso.core.service;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.jfinal.core.Controller;

import io.jboot.web.controller.JbootControllerContext;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface ExportService {

    /**
     * Supplies the rows filled into the template. Map keys are matched to the template's fill
     * placeholders.
     */
    public List<Map<String,Object>> export() throws IOException;

    default void exportExcel(String fileName,String templatePath) throws IOException {
        // Rows are fetched before any header is set, so an IOException from export() leaves the
        // response unchanged.
        List<Map<String,Object>> resultList = export();

        Controller controller = JbootControllerContext.get();
        HttpServletResponse response= controller.getResponse();

        //设置类型
        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("utf-8");
        //设置文件头：最后一个参数是设置导出文件名
        response.setHeader("Content-disposition", "attachment;filename="+ URLEncoder.encode(fileName, "UTF-8") +".xlsx");

        // 模板文件位置
        File templateFile = FileUtil.file(templatePath);
        // autoCloseStream(true) makes finish() also close the response output stream.
        ExcelWriter excelWriter = EasyExcel
                .write(response.getOutputStream())
                .autoCloseStream(true)
                .withTemplate(templateFile).build();

        WriteSheet writeSheet = EasyExcel.writerSheet().build();
        try {
            excelWriter.fill(resultList, writeSheet);
        } finally {
            // 输出，填充失败时也关闭写出流
            excelWriter.finish();
        }
        // The body is already written, so renderNull keeps the framework from rendering anything
        // else.
        controller.renderNull();
    }

}
