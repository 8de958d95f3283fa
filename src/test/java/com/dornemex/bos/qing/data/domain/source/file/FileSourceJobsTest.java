/*
 * Runs the file-source jobs of the design-time service end to end for five file kinds, each one
 * row of KINDS. Files are uploaded once through ServiceTestSupport, then each test builds source
 * and entity JSON with source() and entity() and sends them by job name through
 * ServiceTestSupport.call. Replies are opened by data(), which also asserts success, and are
 * flattened by strings() and rows() for comparison. Previews are cached between calls, so the
 * tests call delCache on the entities they preview; the cache test relies on this.
 */
package com.dornemex.bos.qing.data.domain.source.file;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The file-source jobs of the design-time service (list tables, structure, preview, count,
 * encoding, preview cache) over xlsx, xls, csv, txt and XML files.
 */
public class FileSourceJobsTest {

    /** fileType, file name, associate name of the table, listed table names, extra source fields */
    static final String[][] KINDS = {
            {"EXCEL", "t1x.xlsx", "t1x/Data", "t1x/Data,t1x/Other", ""},
            {"EXCEL", "t1s.xls", "t1s/Data", "t1s/Data,t1s/Other", ""},
            {"CSV", "t1c.csv", "t1c", "t1c", ""},
            {"TXT", "t1t.txt", "t1t", "t1t", ",\"splitSign\":\"|\""},
            {"XML", "t1m.xml", "t1m/root/row", "t1m/root/row", ""}};

    /**
     * Only b (2.5) and c (3) pass this filter, so filtered previews show two rows and filtered
     * counts are 2.
     */
    static final String GREATER_THAN_1_5 = "{\"property\":\"amount\",\"compareOp\":\"GREATER\",\"value\":\"1.5\",\"valueMode\":\"Const\"}";

    @BeforeAll
    static void writeFiles() throws IOException {
        // Every file holds the same header and three data rows, a=1, b=2.5 and c=3, so one set of
        // expected values serves all kinds.
        ServiceTestSupport.upload("t1x.xlsx", workbook(new XSSFWorkbook(), new Object[][]{{"name", "amount"}, {"a", 1}, {"b", 2.5}, {"c", 3}}));
        ServiceTestSupport.upload("t1s.xls", workbook(new HSSFWorkbook(), new Object[][]{{"name", "amount"}, {"a", 1}, {"b", 2.5}, {"c", 3}}));
        ServiceTestSupport.upload("t1c.csv", "name,amount\na,1\nb,2.5\nc,3\n".getBytes(StandardCharsets.UTF_8));
        // The '|' separator matches the splitSign that KINDS adds to the TXT source.
        ServiceTestSupport.upload("t1t.txt", "name|amount\na|1\nb|2.5\nc|3\n".getBytes(StandardCharsets.UTF_8));
        // The XML has root element root with one row element per record, which the associate name
        // t1m/root/row addresses.
        StringBuilder xml = new StringBuilder("<root>");
        for (String[] r : new String[][]{{"a", "1"}, {"b", "2.5"}, {"c", "3"}}) {
            xml.append("<row><name>").append(r[0]).append("</name><amount>").append(r[1]).append("</amount></row>");
        }
        ServiceTestSupport.upload("t1m.xml", xml.append("</root>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A workbook with sheet "Data" holding the rows and an empty sheet "Other". */
    static byte[] workbook(Workbook wb, Object[][] rows) throws IOException {
        Sheet sheet = wb.createSheet("Data");
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // Numbers are written as doubles; any value that is not a Number is cast to
                // String, so another type would throw ClassCastException.
                if (rows[r][c] instanceof Number) {
                    row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                } else {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
        }
        // The empty second sheet exists so that table listing returns two names per workbook.
        wb.createSheet("Other");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The workbook is closed only after write has filled the buffer.
        wb.close();
        return out.toByteArray();
    }

    /**
     * Names the source "s_" plus the file name, which is the name entity() refers to, and uses the
     * file name as the fileUrl; kind[4] adds extra fields just before the closing brace.
     */
    static String source(String[] kind) {
        return "{\"name\":\"s_" + kind[1] + "\",\"type\":\"File\",\"fileType\":\"" + kind[0] + "\",\"fileName\":\"" + kind[1]
                + "\",\"fileUrl\":\"" + kind[1] + "\"" + kind[4] + "}";
    }

    /** An entity of the source's table with the columns name and amount, as the designer sends it. */
    static String entity(String name, String[] kind, String associateName, String amountColumn, String filters) {
        // amountColumn lets a test point amount at another column or a missing one; an empty
        // filters string yields an empty array.
        return "[{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"source\":\"s_" + kind[1] + "\",\"associateName\":\"" + associateName
                + "\",\"properties\":[{\"name\":\"name\",\"alias\":\"name\",\"associateName\":\"name\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"amount\",\"alias\":\"amount\",\"associateName\":\"" + amountColumn + "\",\"dataType\":\"NUMBER\"}],"
                + "\"filters\":[" + filters + "]}]";
    }

    static JsonObject data(JsonObject reply) {
        // The whole reply is the assertion message, so a failed job shows its error.
        assertEquals(true, reply.get("success").getAsBoolean(), reply.toString());
        return reply.getAsJsonObject("data");
    }

    static List<String> strings(JsonArray array, String member) {
        List<String> result = new ArrayList<String>();
        for (JsonElement e : array) {
            // A null member reads each element as a plain string, as used for notExistedPropNames.
            result.add(member == null ? e.getAsString() : e.getAsJsonObject().get(member).getAsString());
        }
        return result;
    }

    /** Column 0 of each row, then column 1 as a number. */
    static String rows(JsonObject preview) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement row : preview.getAsJsonArray("data")) {
            // getAsDouble makes whole numbers print with ".0", so the row ["a", 1] becomes
            // "a=1.0".
            sb.append(row.getAsJsonArray().get(0).getAsString()).append('=').append(row.getAsJsonArray().get(1).getAsDouble()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listTablesOfEachKindAndOfSeveralFiles() {
        for (String[] kind : KINDS) {
            // Each file lists its tables as children; workbooks list both sheets as file/sheet.
            JsonArray leaves = data(ServiceTestSupport.call("getUsableEntities", "source", source(kind))).getAsJsonArray("children");
            assertEquals(Arrays.asList(kind[3].split(",")), strings(leaves, "name"), kind[1]);
        }
        // With several files, each workbook becomes a folder named after its file, holding its
        // sheets as children.
        JsonArray folders = data(ServiceTestSupport.call("getUsableEntitiesFromMultiFile",
                "sources", "[" + source(KINDS[0]) + "," + source(KINDS[1]) + "]")).getAsJsonArray("children");
        assertEquals(Arrays.asList("t1x", "t1s"), strings(folders, "name"));
        assertEquals(Arrays.asList("t1s/Data", "t1s/Other"), strings(folders.get(1).getAsJsonObject().getAsJsonArray("children"), "name"));
        // The second CSV reuses t1c.csv as its fileUrl but is named t1c2.csv, and the listed name
        // t1c2 follows the fileName.
        JsonArray leaves = data(ServiceTestSupport.call("getUsableEntitiesFromMultiFile",
                "sources", "[" + source(KINDS[2]) + ",{\"name\":\"s2\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"t1c2.csv\",\"fileUrl\":\"t1c.csv\"}]"))
                .getAsJsonArray("children");
        assertEquals(Arrays.asList("t1c", "t1c2"), strings(leaves, "name"));
    }

    @Test
    public void structureOfEachKind() {
        // The expected aliases, in the order of KINDS.
        String[] aliases = {"t1x_Data", "t1s_Data", "t1c", "t1t", "t1m_row"};
        for (int i = 0; i < KINDS.length; i++) {
            JsonObject entity = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source(KINDS[i]), "associateName", KINDS[i][2]))
                    .getAsJsonArray("entities").get(0).getAsJsonObject();
            assertEquals(aliases[i], entity.get("alias").getAsString());
            assertEquals(Arrays.asList("name", "amount"), strings(entity.getAsJsonArray("properties"), "associateName"), KINDS[i][1]);
            // amount is typed NUMBER although its values mix whole numbers and 2.5.
            assertEquals(Arrays.asList("STRING", "NUMBER"), strings(entity.getAsJsonArray("properties"), "dataType"), KINDS[i][1]);
        }
    }

    @Test
    public void previewAndCountOfEachKindWithAndWithoutFilter() {
        for (String[] kind : KINDS) {
            String plain = entity("t1pc", kind, kind[2], "amount", "");
            String sources = "[" + source(kind) + "]";
            // topRows 2 cuts the three rows to a and b.
            assertEquals("a=1.0 b=2.5", rows(data(ServiceTestSupport.call("getPreviewData", "entities", plain, "sources", sources, "topRows", "2"))), kind[1]);
            assertEquals(3, ServiceTestSupport.call("getDataCount", "entities", plain, "sources", sources).get("data").getAsLong(), kind[1]);
            String filtered = entity("t1pf", kind, kind[2], "amount", GREATER_THAN_1_5);
            // With topRows 5 the limit is above the match count, so both filtered rows appear.
            assertEquals("b=2.5 c=3.0", rows(data(ServiceTestSupport.call("getPreviewData", "entities", filtered, "sources", sources, "topRows", "5"))), kind[1]);
            assertEquals(2, ServiceTestSupport.call("getDataCount", "entities", filtered, "sources", sources).get("data").getAsLong(), kind[1]);
            // Clears the cached previews before the next kind reuses the same entity names.
            ServiceTestSupport.call("delCache", "entities", plain);
            ServiceTestSupport.call("delCache", "entities", filtered);
        }
    }

    @Test
    public void xmlFileNamedLikeItsRoot() throws IOException {
        ServiceTestSupport.upload("orders.xml", "<orders><order><no>a</no><amt>1</amt></order><order><no>b</no><amt>2</amt></order></orders>"
                .getBytes(StandardCharsets.UTF_8));
        // The associate name is file/root/row, and here the file name and the root element are
        // both orders.
        String[] kind = {"XML", "orders.xml", "orders/orders/order", "", ""};
        JsonObject entity = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", source(kind), "associateName", kind[2]))
                .getAsJsonArray("entities").get(0).getAsJsonObject();
        assertEquals(Arrays.asList("no", "amt"), strings(entity.getAsJsonArray("properties"), "associateName"));
        // Repoints the name property from column name to column no, with amount read from amt.
        String plain = entity("t1root", kind, kind[2], "amt", "").replace("\"associateName\":\"name\"", "\"associateName\":\"no\"");
        String sources = "[" + source(kind) + "]";
        assertEquals("a=1.0 b=2.0", rows(data(ServiceTestSupport.call("getPreviewData", "entities", plain, "sources", sources, "topRows", "5"))));
        assertEquals(2, ServiceTestSupport.call("getDataCount", "entities", plain, "sources", sources).get("data").getAsLong());
        ServiceTestSupport.call("delCache", "entities", plain);
    }

    @Test
    public void guessFileEncodingOfUtf8AndGbkText() throws IOException {
        String text = "名称,金额\n苹果,1\n香蕉,2\n";
        ServiceTestSupport.upload("t1enc-utf8.txt", text.getBytes(StandardCharsets.UTF_8));
        ServiceTestSupport.upload("t1enc-gbk.txt", text.getBytes(Charset.forName("GBK")));
        assertEquals("UTF-8", ServiceTestSupport.call("guessFileEncoding", "filePath", "t1enc-utf8.txt").get("data").getAsString());
        // the text only after the first 1024 bytes, which are ASCII
        byte[] late = (String.format("%1100s", "") + text).getBytes(StandardCharsets.UTF_8);
        ServiceTestSupport.upload("t1enc-late.txt", late);
        assertEquals("UTF-8", ServiceTestSupport.call("guessFileEncoding", "filePath", "t1enc-late.txt").get("data").getAsString());
        String gbk = ServiceTestSupport.call("guessFileEncoding", "filePath", "t1enc-gbk.txt").get("data").getAsString();
        // Rather than comparing charset names, this decodes the GBK bytes with whatever charset
        // was guessed and expects the original text back.
        assertEquals(text, new String(text.getBytes(Charset.forName("GBK")), Charset.forName(gbk)), gbk);
        // A file never uploaded yields an error reply carrying this code instead of data.
        assertEquals(2030100, ServiceTestSupport.call("guessFileEncoding", "filePath", "t1enc-none.txt").get("errorCode").getAsInt());
    }

    @Test
    public void previewIsCachedUntilDelCache() throws IOException {
        String[] kind = {"CSV", "t1cache.csv", "t1cache", "", ""};
        String entity = entity("t1cache", kind, "t1cache", "amount", "");
        String sources = "[" + source(kind) + "]";
        ServiceTestSupport.upload("t1cache.csv", "name,amount\nold,1\n".getBytes(StandardCharsets.UTF_8));
        // The first preview of the entity reads the file and fills the cache.
        assertEquals("old=1.0", rows(data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", sources, "topRows", "5"))));
        ServiceTestSupport.upload("t1cache.csv", "name,amount\nnew,2\n".getBytes(StandardCharsets.UTF_8));
        // The file now says new, but the cached preview still returns old.
        assertEquals("old=1.0", rows(data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", sources, "topRows", "5"))));
        assertEquals("ok", ServiceTestSupport.call("delCache", "entities", entity).get("data").getAsString());
        // After delCache the preview reads the file again.
        assertEquals("new=2.0", rows(data(ServiceTestSupport.call("getPreviewData", "entities", entity, "sources", sources, "topRows", "5"))));
        ServiceTestSupport.call("delCache", "entities", entity);
    }

    @Test
    public void missingSheetOrColumn() {
        for (String[] kind : new String[][]{KINDS[0], KINDS[1]}) {
            // Takes the first three characters of the file name, "t1x" or "t1s", as the base of a
            // sheet name that does not exist.
            String missingSheet = kind[1].substring(0, 3) + "/Nope";
            JsonObject reply = ServiceTestSupport.call("getDesigntimeDataObject", "source", source(kind), "associateName", missingSheet);
            assertFalse(reply.get("success").getAsBoolean());
            assertEquals(2030700, reply.get("errorCode").getAsInt(), kind[1]);
            String sources = "[" + source(kind) + "]";
            // Unlike the structure call, a preview of a missing sheet succeeds and reports the
            // problem in entityErrorInfo.
            JsonObject preview = data(ServiceTestSupport.call("getPreviewData", "entities", entity("t1nosheet", kind, missingSheet, "amount", ""),
                    "sources", sources, "topRows", "5"));
            assertEquals("TABLENOTEXIST", preview.getAsJsonObject("entityErrorInfo").get("errorState").getAsString(), kind[1]);
            String noColumn = entity("t1nocol", kind, kind[2], "nosuch", "");
            preview = data(ServiceTestSupport.call("getPreviewData", "entities", noColumn, "sources", sources, "topRows", "5"));
            // The missing column nosuch is reported by its property name, amount.
            assertEquals(Arrays.asList("amount"), strings(preview.getAsJsonArray("notExistedPropNames"), null), kind[1]);
            ServiceTestSupport.call("delCache", "entities", noColumn);
        }
    }
}
