/*
 * Checks the row filters getPreviewData applies to a CSV source with the columns name, amount and
 * sold_on. names() wraps the filters in one fixed entity, previews with topRows 10 and returns the
 * first column of each kept row. Each assertion therefore reads as the list of names a filter set
 * keeps. f() builds a single filter, and a filter's logicOp joins it to the filter after it. Each
 * test rewrites t5_flt.csv before it reads it.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The in-memory filter rules a file preview applies: compare ops, AND/OR with brackets, nulls,
 * relative dates and system variables.
 */
public class InMemoryFilterRulesTest {

    static final String SOURCE = "{\"name\":\"t5flt\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"t5_flt.csv\",\"fileUrl\":\"t5_flt.csv\",\"defineTypeRowCount\":2}";

    /**
     * Formats today plus offset days on the local clock as yyyy-MM-dd; day(-10) is ten days back.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Builds one filter without escaping. A null value leaves out the value key (as NULL and
     * NOT_NULL need), and a null logic leaves out logicOp (as the last filter needs). For example,
     * f("amount","GREATER","15",null) gives
     * {"property":"amount","compareOp":"GREATER","valueMode":"Const","value":"15"}.
     */
    static String f(String prop, String op, String value, String logic) {
        return "{\"property\":\"" + prop + "\",\"compareOp\":\"" + op + "\",\"valueMode\":\"Const\""
                + (value == null ? "" : ",\"value\":\"" + value + "\"") + (logic == null ? "" : ",\"logicOp\":\"" + logic + "\"") + "}";
    }

    /** The names of the rows the preview keeps under the given filters. */
    static List<String> names(String filters) {
        // Here the entities parameter is an object holding the entity array, rather than a bare
        // array as in the other tests.
        String entity = "{\"name\":\"t5_flt\",\"alias\":\"t5_flt\",\"associateName\":\"t5_flt\",\"source\":\"t5flt\",\"properties\":["
                + "{\"name\":\"name\",\"associateName\":\"name\",\"alias\":\"name\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"amount\",\"associateName\":\"amount\",\"alias\":\"amount\",\"dataType\":\"NUMBER\"},"
                + "{\"name\":\"sold_on\",\"associateName\":\"sold_on\",\"alias\":\"sold_on\",\"dataType\":\"DATE\"}],\"filters\":" + filters + "}";
        JsonObject reply = ServiceTestSupport.call("getPreviewData", "entities", "{\"entities\":[" + entity + "]}", "sources", "[" + SOURCE + "]", "topRows", "10");
        List<String> names = new ArrayList<String>();
        // The rows sit in reply.data.data, and element 0 of each row is the name column.
        for (JsonElement row : reply.getAsJsonObject("data").getAsJsonArray("data")) {
            names.add(((JsonArray) row).get(0).getAsString());
        }
        return names;
    }

    @Test
    public void compareOpsLogicAndNulls() throws Exception {
        // Rows: a has 10 and today's date; b has 20 and ten days back; c has no amount and 400
        // days ahead; d has 40 and no date. Empty cells count as null.
        ServiceTestSupport.upload("t5_flt.csv", ("name,amount,sold_on\na,10," + day(0) + "\nb,20," + day(-10) + "\nc,," + day(400) + "\nd,40,\n")
                .getBytes(StandardCharsets.UTF_8));
        // GREATER 15 keeps b (20) and d (40); c, whose amount is empty, is not kept.
        assertEquals("[b, d]", names("[" + f("amount", "GREATER", "15", null) + "]").toString());
        assertEquals("[a, b]", names("[" + f("amount", "LESS_EQUAL", "20", null) + "]").toString());
        assertEquals("[c]", names("[" + f("amount", "NULL", null, null) + "]").toString());
        assertEquals("[a, b, c]", names("[" + f("sold_on", "NOT_NULL", null, null) + "]").toString());
        // amount NULL OR name = a keeps c for its empty amount and a for its name.
        assertEquals("[a, c]", names("[" + f("amount", "NULL", null, "OR") + "," + f("name", "EQUAL", "a", null) + "]").toString());
        // With AND, only d is both above 15 and not named b.
        assertEquals("[d]", names("[" + f("amount", "GREATER", "15", "AND") + "," + f("name", "NOT_EQUAL", "b", null) + "]").toString());
        // a AND (b OR c): brackets bind the OR first
        assertEquals("[b]", names("[" + f("amount", "NOT_NULL", null, "AND")
                + "," + f("name", "EQUAL", "b", "OR").replace("{", "{\"leftBracketCount\":1,") + "," + f("name", "EQUAL", "c", null).replace("{", "{\"rightBracketCount\":1,") + "]").toString());
        // The IN value is a JSON array inside a string. Java's \\\" becomes \" in the JSON text,
        // so the value the service gets is ["a","d"].
        assertEquals("[a, d]", names("[" + f("name", "IN", "[\\\"a\\\",\\\"d\\\"]", null) + "]").toString());
        // Only d starts with d, and no name contains x, so the OR keeps d alone.
        assertEquals("[d]", names("[" + f("name", "START_WITH", "d", "OR") + "," + f("name", "INCLUDE", "x", null) + "]").toString());
        assertEquals("[b, c]", names("[" + f("name", "NOT_IN", "[\\\"a\\\",\\\"d\\\"]", null) + "]").toString());
    }

    @Test
    public void relativeDateAndSystemVariable() throws Exception {
        // A day range from offset -6 to 0 covers the last seven days including today. It keeps a
        // (today) and tester (six days back), drops b (-10) and c (+400), and also drops d, which
        // has no date.
        String lastWeek = "{\"property\":\"sold_on\",\"compareOp\":\"RELATIVE_DATE_RANGE\",\"relativeDateRange\":{\"unit\":\"DAY\",\"startOffset\":-6,\"endOffset\":0}}";
        String today;
        List<String> kept;
        do {
            // the rule reads the clock itself: again if the day turned between the file's days and the rule
            today = day(0);
            ServiceTestSupport.upload("t5_flt.csv", ("name,amount,sold_on\na,10," + day(0) + "\nb,20," + day(-10) + "\nc,," + day(400) + "\nd,40,\ntester,5," + day(-6) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            kept = names("[" + lastWeek + "]");
        } while (!today.equals(day(0)));
        assertEquals("[a, tester]", kept.toString());
        // CURRENT_USER_ID is the user ServiceTestSupport gives the context, tester, so only the
        // row named tester matches.
        String user = "{\"property\":\"name\",\"compareOp\":\"VARIABALE_MATCH\",\"value\":\"CURRENT_USER_ID\"}";
        assertEquals("[tester]", names("[" + user + "]").toString());
    }
}
