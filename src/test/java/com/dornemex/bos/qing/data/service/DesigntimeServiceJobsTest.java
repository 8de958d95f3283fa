/*
 * Calls the service's non-preview methods through ServiceTestSupport and checks their JSON
 * replies, which hold a success flag plus either data or an errorCode and errorMessage. The
 * methods covered are formula checks against a fixed property list, cron previews, system
 * variables and SQL substitution. The tests also save and reload a model, check error replies with
 * and without a registered response strategy, check preview caching across different topRows, and
 * build a business union with one broken child. errorReplies removes the strategy it registers in
 * a finally block, so other tests keep the default behaviour.
 */
package com.dornemex.bos.qing.data.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.response.IResponseStrategy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

/**
 * The service's own jobs: formulas, cron, system variables, uniqueness, save/load model, error replies.
 */
public class DesigntimeServiceJobsTest {

    /**
     * PROPS is left unclosed. check() appends its extra text and the closing bracket, so extra
     * must start with a comma whenever it is not empty.
     */
    private static final String PROPS = "[{\"name\":\"qty\",\"dataType\":\"INT\"},{\"name\":\"price\",\"dataType\":\"NUMBER\"},"
            + "{\"name\":\"day\",\"dataType\":\"DATE\"}";

    /**
     * The formula is wrapped in quotes and parsed as a JSON string, and the parsed element is then
     * written into the checking object as a quoted JSON value. The call itself must succeed; the
     * check's verdict is read from data.
     */
    private static JsonObject check(String method, String name, String formula, String extra) {
        String checking = "{\"name\":\"" + name + "\",\"formula\":" + JsonParser.parseString("\"" + formula + "\"")
                + ",\"properties\":" + PROPS + extra + "]}";
        JsonObject reply = ServiceTestSupport.call(method, "checking", checking);
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        return reply.getAsJsonObject("data");
    }

    @Test
    public void checkFormula() {
        // INT times NUMBER plus 1 gives NUMBER.
        JsonObject ok = check("checkFormula", "total", "[qty] * [price] + 1", "");
        assertTrue(ok.get("ok").getAsBoolean());
        assertEquals("NUMBER", ok.get("dataType").getAsString());

        JsonObject unknown = check("checkFormula", "total", "[qty] + [nope]", "");
        assertFalse(unknown.get("ok").getAsBoolean());
        // Position 8 is the zero-based index where "[nope]" starts in "[qty] + [nope]": "[qty]"
        // fills 0–4, then a space, "+" and a space fill 5–7.
        assertEquals(8, unknown.get("errorPosition").getAsInt());
        assertEquals("字段不存在", unknown.get("errorPrompt").getAsString());

        JsonObject syntax = check("checkFormula", "total", "[qty] * (1 + ", "");
        assertFalse(syntax.get("ok").getAsBoolean());
        // The text is 13 characters long, and position 12 is its trailing space, where the operand
        // after "+" is missing.
        assertEquals(12, syntax.get("errorPosition").getAsInt());
        assertEquals("公式不完整", syntax.get("errorPrompt").getAsString());

        // the edited field referring to a field that refers back to it
        JsonObject loop = check("checkFormula", "a", "[b] + 1", ",{\"name\":\"b\",\"alias\":\"Bee\",\"formula\":\"[a] * 2\"}");
        assertFalse(loop.get("ok").getAsBoolean());
        assertEquals("循环引用: [Bee]", loop.get("errorPrompt").getAsString());
    }

    @Test
    public void checkAllFormula() {
        // Name and formula are left empty and every field comes from extra. The map has one entry
        // per formula field, 5 in all; qty, price and day have no formula and are not in it.
        JsonObject map = check("checkAllFormula", "", "", ",{\"name\":\"ok\",\"formula\":\"[qty] > 2\"},"
                + "{\"name\":\"bad\",\"formula\":\"[qty] +\"},{\"name\":\"useBad\",\"formula\":\"[bad] & 'x'\"},"
                + "{\"name\":\"c1\",\"formula\":\"[c2]\"},{\"name\":\"c2\",\"formula\":\"[c1]\"}").getAsJsonObject("map");
        assertEquals(5, map.size());
        assertTrue(map.getAsJsonObject("ok").get("valid").getAsBoolean());
        assertEquals("BOOLEAN", map.getAsJsonObject("ok").get("dataType").getAsString());
        assertFalse(map.getAsJsonObject("bad").get("valid").getAsBoolean());
        // useBad is invalid only through its reference to bad, which is incomplete. c1 and c2 fail
        // by referring to each other.
        assertFalse(map.getAsJsonObject("useBad").get("valid").getAsBoolean());
        assertFalse(map.getAsJsonObject("c1").get("valid").getAsBoolean());
        assertFalse(map.getAsJsonObject("c2").get("valid").getAsBoolean());
    }

    @Test
    public void cronExpressionSysVarsAndUniqueness() {
        // The six-field cron fires daily at 08:30:00. The reply lists five fire times, each
        // checked to be greater than the one before when compared as text.
        JsonArray times = ServiceTestSupport.call("cronExpression", "cron", "0 30 8 * * ?").getAsJsonArray("data");
        assertEquals(5, times.size());
        for (int i = 0; i < times.size(); i++) {
            assertTrue(times.get(i).getAsString().endsWith(" 08:30:00"), times.toString());
            assertTrue(i == 0 || times.get(i).getAsString().compareTo(times.get(i - 1).getAsString()) > 0);
        }
        // A minute of 61 is out of range, so the call fails with error code 2012001.
        JsonObject bad = ServiceTestSupport.call("cronExpression", "cron", "0 61 8 * * ?");
        assertFalse(bad.get("success").getAsBoolean());
        assertEquals(2012001, bad.get("errorCode").getAsInt());

        // There are exactly three variables. The user id and name come back as quoted SQL
        // literals, 'tester', while the org ids entry holds a placeholder text.
        JsonObject vars = ServiceTestSupport.call("getPreviewDataSysVars").getAsJsonObject("data");
        assertEquals("'tester'", vars.get("CURRENT_USER_ID").getAsString());
        assertEquals("'tester'", vars.get("CURRENT_USER_NAME").getAsString());
        assertEquals("暂无数据", vars.get("CURRENT_USER_ORG_IDS").getAsString());
        assertEquals(3, vars.size());
        // ${CURRENT_USER_NAME} is replaced with its quoted value, giving n = 'tester'.
        assertEquals("select * from t where n = 'tester'", ServiceTestSupport.call("previewRuntimeUserSQL", "sql",
                "select * from t where n = ${CURRENT_USER_NAME}").get("data").getAsString());

        assertTrue(ServiceTestSupport.call("isDataFieldUnique").get("data").getAsBoolean());
    }

    @Test
    public void saveModelThenLoadModel() throws Exception {
        ServiceTestSupport.upload("t4-orders.csv", "id,amount\n1,10\n2,20\n".getBytes(StandardCharsets.UTF_8));
        // The source's fileName differs from the uploaded file, which is reached through fileUrl
        // t4-orders.csv.
        String sources = "[{\"name\":\"csv\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"orders.csv\","
                + "\"fileUrl\":\"t4-orders.csv\",\"splitSign\":\",\",\"characterSet\":\"UTF-8\"}]";
        String entities = "[{\"name\":\"orders\",\"alias\":\"Orders\",\"associateName\":\"orders\",\"source\":\"csv\","
                + "\"properties\":[{\"name\":\"id\",\"associateName\":\"id\",\"alias\":\"Id\",\"dataType\":\"INT\"},"
                + "{\"name\":\"amount\",\"associateName\":\"amount\",\"alias\":\"Amount\",\"dataType\":\"INT\"}]},"
                + "{\"name\":\"lines\",\"alias\":\"Lines\",\"associateName\":\"orders\",\"source\":\"csv\","
                + "\"properties\":[{\"name\":\"id\",\"associateName\":\"id\",\"alias\":\"Id\",\"dataType\":\"INT\"}]}]";
        String relations = "[{\"fromEntity\":\"orders\",\"toEntity\":\"lines\",\"fromProperty\":\"id\","
                + "\"toProperty\":\"id\",\"related\":\"From1ToN\"}]";
        // Two entities over the same CSV are joined one-to-many on id. The reply's data is the
        // saved model's name, used by loadModel below.
        JsonObject saved = ServiceTestSupport.call("saveModel", "sources", sources, "entities", entities,
                "relations", relations);
        assertTrue(saved.get("success").getAsBoolean(), saved.toString());
        String modelName = saved.get("data").getAsString();
        // Saving puts a copy of the uploaded file under DATAMODELING_DS in the root, under its
        // fileUrl name.
        File persisted = new File(ServiceTestSupport.ROOT, "DATAMODELING_DS/t4-orders.csv");
        assertTrue(persisted.exists());

        // The error message is the assertion text, so a failed load shows why. The boxModel must
        // give back the saved source, both entities and the relation, and orders must carry no
        // errorInfo.
        JsonObject loaded = ServiceTestSupport.call("loadModel", "modelName", modelName);
        assertTrue(loaded.get("success").getAsBoolean(), String.valueOf(loaded.get("errorMessage")));
        JsonObject box = loaded.getAsJsonObject("data")
                .getAsJsonObject("boxModel");
        JsonObject source = box.getAsJsonArray("sources").get(0).getAsJsonObject();
        assertEquals("CSV", source.get("fileType").getAsString());
        assertEquals("t4-orders.csv", source.get("fileUrl").getAsString());
        JsonArray ents = box.getAsJsonArray("entities");
        assertEquals(2, ents.size());
        JsonObject orders = ents.get(0).getAsJsonObject();
        assertEquals("Orders", orders.get("alias").getAsString());
        assertEquals(2, orders.getAsJsonArray("properties").size());
        assertTrue(orders.get("errorInfo") == null || orders.get("errorInfo").isJsonNull(), orders.toString());
        JsonObject relation = box.getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals("lines", relation.get("toEntity").getAsString());
        assertEquals("From1ToN", relation.get("related").getAsString());

        // A model name that does not exist fails with error code 2011006.
        JsonObject missing = ServiceTestSupport.call("loadModel", "modelName", "t4-no-such-model.xml");
        assertFalse(missing.get("success").getAsBoolean());
        assertEquals(2011006, missing.get("errorCode").getAsInt());
    }

    private static JsonObject openAPICheck(String url) {
        // The openAPIType is chosen from the URL: http URLs become RESTFUL_DATA_SET and anything
        // else is sent as PROGRAM_DATA_SET. The url is Base64 of its UTF-8 bytes, and every use
        // here must fail.
        String source = "{\"name\":\"api\",\"type\":\"OPENAPI\",\"openAPIType\":\"" + (url.startsWith("http")
                ? "RESTFUL_DATA_SET" : "PROGRAM_DATA_SET") + "\",\"url\":\"" + java.util.Base64.getEncoder()
                .encodeToString(url.getBytes(StandardCharsets.UTF_8)) + "\"}";
        JsonObject reply = ServiceTestSupport.call("openAPIInitialCheck", "source", source);
        assertFalse(reply.get("success").getAsBoolean(), reply.toString());
        return reply;
    }

    @Test
    public void errorReplies() throws Exception {
        // 20622xxx: message by its code, no stack trace
        JsonObject program = openAPICheck("t4.no.SuchProvider");
        assertEquals(2062201, program.get("errorCode").getAsInt());
        assertEquals("服务器出现异常", program.get("errorMessage").getAsString());
        assertTrue(program.get("stackTrace") == null);

        // other codes: the whole exception unless a strategy hides the stack trace
        JsonObject shown = openAPICheck("http://127.0.0.1:1/noDataHere");
        assertEquals(2061100, shown.get("errorCode").getAsInt());
        assertTrue(shown.get("stackTrace").getAsString().contains("OpenAPIException"));
        try {
            // With this strategy registered, the same failure keeps its code but gets a generic
            // message and no stackTrace.
            CustomStrategyRegistrar.register(IResponseStrategy.class, new IResponseStrategy() {
                @Override
                public boolean isShowStackTrace() {
                    return false;
                }
            });
            JsonObject hidden = openAPICheck("http://127.0.0.1:1/noDataHere");
            assertEquals(2061100, hidden.get("errorCode").getAsInt());
            assertEquals("An Exception occured.", hidden.get("errorMessage").getAsString());
            assertTrue(hidden.get("stackTrace") == null);
        } finally {
            // The strategy is removed from the static STRATEGIES map by reflection, so later calls
            // in this JVM show stack traces again.
            Field field = CustomStrategyRegistrar.class.getDeclaredField("STRATEGIES");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).remove(IResponseStrategy.class);
        }
    }

    @Test
    public void previewCacheHonoursTopRows() throws Exception {
        // Builds an xls file with sheet S, header n and the values 1 to 5 in rows 1–5.
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("S");
        sheet.createRow(0).createCell(0).setCellValue("n");
        for (int i = 1; i <= 5; i++) {
            sheet.createRow(i).createCell(0).setCellValue(i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        ServiceTestSupport.upload("t4-preview.xls", out.toByteArray());
        String sources = "[{\"name\":\"xls\",\"type\":\"File\",\"fileType\":\"EXCEL\",\"fileName\":\"t4.xls\","
                + "\"fileUrl\":\"t4-preview.xls\"}]";
        // associateName "t4/S" joins the source's fileName base, t4, with the sheet name, not the
        // fileUrl name.
        String entities = "[{\"name\":\"t4Preview\",\"alias\":\"P\",\"associateName\":\"t4/S\",\"source\":\"xls\","
                + "\"properties\":[{\"name\":\"n\",\"associateName\":\"n\",\"alias\":\"n\",\"dataType\":\"INT\"}]}]";
        JsonArray two = ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", sources, "topRows", "2")
                .getAsJsonObject("data").getAsJsonArray("data");
        assertEquals(2, two.size());
        // A first preview with topRows 2 must not limit a later one: topRows 4 still yields four
        // rows, and the fourth holds 4.
        JsonArray four = ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", sources, "topRows", "4")
                .getAsJsonObject("data").getAsJsonArray("data");
        assertEquals(4, four.size());
        assertEquals(4, four.get(3).getAsJsonArray().get(0).getAsInt());
        // The reply from the cache is the same text: numbers are not widened to doubles.
        assertEquals(four.toString(), ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", sources,
                "topRows", "4").getAsJsonObject("data").getAsJsonArray("data").toString());
        ServiceTestSupport.call("delCache", "entities", entities);
    }

    @Test
    public void bizUnionChildWithUnknownSource() {
        // This source is a program data set whose url is the Base64 of a demo class name.
        String sources = "[{\"name\":\"api\",\"type\":\"OPENAPI\",\"openAPIType\":\"PROGRAM_DATA_SET\",\"url\":\""
                + java.util.Base64.getEncoder().encodeToString(
                        "com.dornemex.bos.qing.data.domain.source.api.demo.ProgramDataSetDemo".getBytes(StandardCharsets.UTF_8))
                + "\"}]";
        // A BIZ union with one child on the unknown source "nowhere" and one on the api source.
        // The reply keeps only the child that can be read: one object whose entity is tradeRanking
        // with 2 properties.
        String entities = "[{\"name\":\"u\",\"unionType\":\"BIZ\",\"children\":["
                + "{\"name\":\"lost\",\"associateName\":\"gone\",\"source\":\"nowhere\"},"
                + "{\"name\":\"trade\",\"associateName\":\"tradeRanking\",\"source\":\"api\"}]}]";
        JsonObject reply = ServiceTestSupport.call("getUnionDesigntimeDataObject", "entities", entities, "sources", sources,
                "isBizUnion", "true");
        JsonArray objects = reply.getAsJsonArray("data");
        assertEquals(1, objects.size());
        JsonObject entity = objects.get(0).getAsJsonObject().getAsJsonArray("entities").get(0).getAsJsonObject();
        assertEquals("tradeRanking", entity.get("name").getAsString());
        assertEquals(2, entity.getAsJsonArray("properties").size());
    }
}
