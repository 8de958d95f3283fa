/*
 * Runs the design-time service end to end through ServiceTestSupport for file sources. Each test
 * writes a small CSV, XML or Excel file into the upload folder and builds the source and entity
 * JSON by hand. It then calls service methods such as getDesigntimeDataObject, getUsableEntities,
 * getPreviewData and getDataCount. Where a filter is used, the test checks that the preview rows
 * and the count agree. Helpers for reading replies and building workbooks come from
 * FileSourceJobsTest, and tests that preview data finish by calling delCache with the same entity
 * JSON.
 */
package com.dornemex.bos.qing.data.domain.source.file;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import static com.dornemex.bos.qing.data.domain.source.file.FileSourceJobsTest.data;
import static com.dornemex.bos.qing.data.domain.source.file.FileSourceJobsTest.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules the file-source jobs rest on: header naming of text files, the xlsx preview cap, and the
 * extension test for Excel files.
 */
public class FileSourceRulesTest {

    /**
     * Builds one File source named "s_" plus the file name, with fileName and fileUrl both set to
     * that name, so entities refer to it as, for example, "s_t1head.csv". Values are joined
     * without JSON escaping, so a name must not contain quotes or backslashes.
     */
    static String source(String fileType, String fileName) {
        return "{\"name\":\"s_" + fileName + "\",\"type\":\"File\",\"fileType\":\"" + fileType + "\",\"fileName\":\"" + fileName
                + "\",\"fileUrl\":\"" + fileName + "\"}";
    }

    @Test
    public void textHeaderNamesAgreeBetweenStructurePreviewAndCount() throws IOException {
        // The header " Amount ,a,a" has surrounding spaces and a repeated name. The expected names
        // "Amount", "a", "a_1" show the cells are trimmed and the second "a" gets the suffix _1.
        ServiceTestSupport.upload("t1head.csv", " Amount ,a,a\n1,x,y\n2,z,w\n".getBytes(StandardCharsets.UTF_8));
        String source = "[" + source("CSV", "t1head.csv") + "]";
        JsonArray properties = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source("CSV", "t1head.csv"), "associateName", "t1head"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        assertEquals(Arrays.asList("Amount", "a", "a_1"), strings(properties, "associateName"));
        // The properties from the structure call are passed back unchanged and the filter targets
        // the derived name a_1. Preview and count must map that name to the third column exactly
        // as the structure call did.
        String entity = "[{\"name\":\"t1head\",\"alias\":\"t1head\",\"source\":\"s_t1head.csv\",\"associateName\":\"t1head\",\"properties\":"
                + properties + ",\"filters\":[{\"property\":\"a_1\",\"compareOp\":\"EQUAL\",\"value\":\"y\",\"valueMode\":\"Const\"}]}]";
        JsonArray rows = data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", source, "topRows", "5")).getAsJsonArray("data");
        // Only row 1,x,y has y in the third column (row 2 has w), so the preview holds one row and
        // the count is 1.
        assertEquals("[[1,\"x\",\"y\"]]", rows.toString());
        assertEquals(1, ServiceTestSupport.call("getDataCount", "entities", entity, "sources", source).get("data").getAsLong());
        ServiceTestSupport.call("delCache", "entities", entity);
    }

    @Test
    public void xlsxPreviewWithColumnToRowStopsAtTopRows() throws IOException {
        // The sheet has a header row and three data rows. The entity's associateName "t1ctr/Data"
        // is the file's base name joined to the sheet name.
        ServiceTestSupport.upload("t1ctr.xlsx", FileSourceJobsTest.workbook(new XSSFWorkbook(),
                new Object[][]{{"name", "amount"}, {"a", 1}, {"b", 2}, {"c", 3}}));
        // The column-to-row setting turns every source row into one output row per item: x takes
        // the name column and y takes the amount column. Three source rows therefore become six
        // rows with the columns k and v.
        String entity = "[{\"name\":\"t1ctr\",\"alias\":\"t1ctr\",\"source\":\"s_t1ctr.xlsx\",\"associateName\":\"t1ctr/Data\",\"properties\":["
                + "{\"name\":\"name\",\"alias\":\"name\",\"associateName\":\"name\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"amount\",\"alias\":\"amount\",\"associateName\":\"amount\",\"dataType\":\"NUMBER\"}],"
                + "\"columnToRowProperties\":[{\"fieldNameProperty\":{\"name\":\"k\",\"dataType\":\"STRING\"},"
                + "\"fieldValueProperties\":[{\"name\":\"v\",\"dataType\":\"STRING\"}],\"columnToRowPropertyItems\":["
                + "{\"fieldName\":\"x\",\"propertyValues\":[\"name\"]},{\"fieldName\":\"y\",\"propertyValues\":[\"amount\"]}]}]}]";
        String source = "[" + source("EXCEL", "t1ctr.xlsx") + "]";
        JsonArray rows = data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", source, "topRows", "3")).getAsJsonArray("data");
        // topRows 3 stops the preview partway through the second source row: x/a, y/1.0, x/b. The
        // numeric amount cell arrives in the STRING column v as "1.0".
        assertEquals("[[\"x\",\"a\"],[\"y\",\"1.0\"],[\"x\",\"b\"]]", rows.toString());
        // The count is not capped by topRows: 3 source rows times 2 items gives 6.
        assertEquals(6, ServiceTestSupport.call("getDataCount", "entities", entity, "sources", source).get("data").getAsLong());
        ServiceTestSupport.call("delCache", "entities", entity);
    }

    @Test
    public void upperCaseXlsxExtensionIsReadAsXlsx() throws IOException {
        // The extension is upper case, yet both sheets the workbook helper writes, Data and Other,
        // must be listed as children.
        ServiceTestSupport.upload("t1upper.XLSX", FileSourceJobsTest.workbook(new XSSFWorkbook(), new Object[][]{{"name"}, {"a"}}));
        JsonObject root = data(ServiceTestSupport.call("getUsableEntities", "source", source("EXCEL", "t1upper.XLSX")));
        assertEquals(Arrays.asList("t1upper/Data", "t1upper/Other"), strings(root.getAsJsonArray("children"), "name"));
    }

    @Test
    public void upperCaseTextExtensionsAreRead() throws IOException {
        // Each pair is a fileType and an upper-case file name. The expected entity name is the
        // base name without its extension, kept in its own case.
        for (String[] kind : new String[][]{{"CSV", "T1UPPER.CSV"}, {"TXT", "T1UPPER.TXT"}}) {
            ServiceTestSupport.upload(kind[1], "name,amount\na,1\n".getBytes(StandardCharsets.UTF_8));
            JsonObject root = data(ServiceTestSupport.call("getUsableEntities", "source", source(kind[0], kind[1])));
            // The file name is the assertion message, so a failure names the case that broke.
            assertEquals(Arrays.asList("T1UPPER"), strings(root.getAsJsonArray("children"), "name"), kind[1]);
            JsonObject entity = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source(kind[0], kind[1]), "associateName", "T1UPPER"))
                    .getAsJsonArray("entities").get(0).getAsJsonObject();
            assertEquals("T1UPPER", entity.get("alias").getAsString(), kind[1]);
        }
    }

    @Test
    public void excelHeadersThatDifferOnlyInLineBreaksGetDistinctNames() throws IOException {
        // The two header cells differ only in a space versus a line break. For both the xlsx and
        // the xls file, the first must stay "a b", and a set of size 2 proves the second got a
        // different name.
        Object[][] rows = {{"a b", "a\nb"}, {"x", "y"}};
        ServiceTestSupport.upload("t1break.xlsx", FileSourceJobsTest.workbook(new XSSFWorkbook(), rows));
        ServiceTestSupport.upload("t1break.xls", FileSourceJobsTest.workbook(new HSSFWorkbook(), rows));
        for (String file : new String[]{"t1break.xlsx", "t1break.xls"}) {
            JsonArray properties = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source("EXCEL", file), "associateName", "t1break/Data"))
                    .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
            assertEquals("a b", strings(properties, "associateName").get(0), file);
            assertEquals(2, new HashSet<String>(strings(properties, "associateName")).size(), file);
        }
    }

    @Test
    public void xlsMergedCellsCountUnderAFilterAsTheyPreview() throws IOException {
        // The helper's workbook is read back into an HSSFWorkbook so that a merged region can be
        // added, then written out again. Merging zero-based rows 1–2 of column 0 lets "north"
        // cover row 2, whose name cell is empty.
        HSSFWorkbook merged = new HSSFWorkbook(new ByteArrayInputStream(FileSourceJobsTest.workbook(new HSSFWorkbook(),
                new Object[][]{{"name", "amount"}, {"north", 1}, {"", 2}, {"south", 3}})));
        merged.getSheet("Data").addMergedRegion(new CellRangeAddress(1, 2, 0, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merged.write(out);
        ServiceTestSupport.upload("t1merge.xls", out.toByteArray());
        // This is the array layout FileSourceJobsTest.entity and source take: file type, file name
        // and associateName, with the last two entries left empty.
        String[] kind = {"EXCEL", "t1merge.xls", "t1merge/Data", "", ""};
        String entity = FileSourceJobsTest.entity("t1merge", kind, kind[2], "amount",
                "{\"property\":\"name\",\"compareOp\":\"EQUAL\",\"value\":\"north\",\"valueMode\":\"Const\"}");
        String sources = "[" + FileSourceJobsTest.source(kind) + "]";
        // The filter name = north keeps both rows of the merged region, so the preview shows
        // amounts 1.0 and 2.0 and the count must also be 2.
        assertEquals("north=1.0 north=2.0", FileSourceJobsTest.rows(data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", sources, "topRows", "5"))));
        assertEquals(2, ServiceTestSupport.call("getDataCount", "entities", entity, "sources", sources).get("data").getAsLong());
        ServiceTestSupport.call("delCache", "entities", entity);
    }

    @Test
    public void xmlTextSplitByAnEntityIsReadWhole() throws IOException {
        // The first v text is split by the &amp; entity and must be read as the single value "x &
        // 12". Because that value is not numeric, the column's type is STRING even though the
        // other value is "34".
        ServiceTestSupport.upload("t1ent.xml", "<r><row><v>x &amp; 12</v></row><row><v>34</v></row></r>".getBytes(StandardCharsets.UTF_8));
        JsonArray properties = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source("XML", "t1ent.xml"), "associateName", "t1ent/r/row"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        assertEquals(Arrays.asList("STRING"), strings(properties, "dataType"));
        // The filter compares against the decoded text "x & 12", so it matches only if the whole
        // value was joined; the count is 1.
        String entity = "[{\"name\":\"t1ent\",\"alias\":\"t1ent\",\"source\":\"s_t1ent.xml\",\"associateName\":\"t1ent/r/row\",\"properties\":"
                + properties + ",\"filters\":[{\"property\":\"v\",\"compareOp\":\"EQUAL\",\"value\":\"x & 12\",\"valueMode\":\"Const\"}]}]";
        assertEquals(1, ServiceTestSupport.call("getDataCount", "entities", entity, "sources", "[" + source("XML", "t1ent.xml") + "]").get("data").getAsLong());
        ServiceTestSupport.call("delCache", "entities", entity);
    }
}
