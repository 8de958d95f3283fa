/*
 * Exercises the formula language through the service. calculatedFieldsInPreview evaluates
 * calculated fields over a one-row uploaded CSV with getPreviewData, then checks the values and
 * the inferred types. typesAndErrors sends single formulas to checkFormula and checks either the
 * result type or the error prompt together with its character position.
 */
package com.dornemex.bos.qing.common.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class FormulaRulesTest {

    /**
     * Each row holds a field name, a formula and its declared dataType, which the check response
     * must also infer. The fields land in preview columns 3 to 12 in this order, after s, n and d.
     */
    private static final String[][] CALCS = {
            { "prec", "1 + [n] * 2 - 6 / 3 % 4", "NUMBER" },
            { "str", "UPPER(LEFT([s], 2)) & MID([s], 3, 2) & LEN(TRIM([s]))", "STRING" },
            { "dat", "DATEADD([d], 2)", "DATE" },
            { "ymd", "YEAR([d]) * 10000 + MONTH([d]) * 100 + DAY([d])", "NUMBER" },
            { "lgc", "IF([n] > 5 AND NOT ISNULL([s]), 'big', 'small')", "STRING" },
            { "mth", "ROUND(SQRT(POWER([n], 2)) / 3, 2) + MAX(1, [n]) + MOD([n], 4)", "NUMBER" },
            { "cnv", "TONUMBER('1.5') + TONUMBER(TOSTRING([n]))", "NUMBER" },
            { "cmp", "[s] = 'hello' OR [n] >= 7", "BOOLEAN" },
            { "mix", "IF([s] = 7, 'same', 'differ') & ([n] <> 'x')", "STRING" },
            { "nan", "IFNULL(SQRT(0 - [n]), 1) + IFNULL(POWER(0 - [n], 0.5), 2)", "NUMBER" },
    };

    @Test
    public void calculatedFieldsInPreview() throws Exception {
        // A single row in which s is hello, n is 7 and d is a date; every expected value below is
        // traced from this row.
        ServiceTestSupport.upload("t4-calc.csv", "s,n,d\nhello,7,2024-02-28\n".getBytes(StandardCharsets.UTF_8));
        StringBuilder props = new StringBuilder("{\"name\":\"s\",\"associateName\":\"s\",\"alias\":\"s\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"n\",\"associateName\":\"n\",\"alias\":\"n\",\"dataType\":\"INT\"},"
                + "{\"name\":\"d\",\"associateName\":\"d\",\"alias\":\"d\",\"dataType\":\"DATE\"}");
        for (String[] calc : CALCS) {
            // Calculated fields carry a formula and no associateName, and they follow the three
            // base fields.
            props.append(",{\"name\":\"").append(calc[0]).append("\",\"alias\":\"").append(calc[0])
                    .append("\",\"dataType\":\"").append(calc[2]).append("\",\"formula\":\"").append(calc[1]).append("\"}");
        }
        String sources = "[{\"name\":\"csv\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"calc.csv\","
                + "\"fileUrl\":\"t4-calc.csv\"}]";
        String entities = "[{\"name\":\"t4Calc\",\"alias\":\"C\",\"associateName\":\"calc\",\"source\":\"csv\",\"properties\":["
                + props + "]}]";
        JsonObject data = ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", sources, "topRows", "5")
                .getAsJsonObject("data");
        JsonArray row = data.getAsJsonArray("data").get(0).getAsJsonArray();
        // 1 + 7*2 - 6/3%4: multiplication, division and modulo bind tighter than + and -, 6/3 = 2
        // and 2%4 = 2, so the result is 1 + 14 - 2 = 13.
        assertEquals(13, row.get(3).getAsInt());
        // UPPER(LEFT) gives HE, MID from position 3 for 2 characters gives ll, and the length of
        // hello is 5, so & joins them as HEll5.
        assertEquals("HEll5", row.get(4).getAsString());
        // Dates come back as epoch milliseconds, and DATEADD adds whole days of 86400000 ms each.
        assertEquals(row.get(2).getAsLong() + 2 * 86400000L, row.get(5).getAsLong());
        // YEAR*10000 + MONTH*100 + DAY packs the date of d into one eight-digit number.
        assertEquals(20240228, row.get(6).getAsInt());
        assertEquals("big", row.get(7).getAsString());
        // SQRT(POWER(7,2)) is 7, 7/3 rounded to 2 places is 2.33, MAX(1,7) is 7 and MOD(7,4) is 3,
        // for a total of 12.33.
        assertEquals(12.33, row.get(8).getAsDouble());
        // 1.5 plus 7 turned to text and back gives 8.5.
        assertEquals(8.5, row.get(9).getAsDouble());
        assertEquals(true, row.get(10).getAsBoolean());
        // Comparing hello with 7 is false rather than an error, so IF gives differ; 7 <> 'x' is
        // true and is concatenated as the text true.
        assertEquals("differtrue", row.get(11).getAsString());
        // The roots of -7 come out null, so the IFNULL defaults 1 and 2 add up to 3.
        assertEquals(3, row.get(12).getAsInt());
        // The map holds one entry per calculated field, keyed by its name.
        JsonObject checks = data.getAsJsonObject("calcFieldCheckResponse").getAsJsonObject("map");
        for (String[] calc : CALCS) {
            assertEquals(calc[2], checks.getAsJsonObject(calc[0]).get("dataType").getAsString(), calc[0]);
        }
        ServiceTestSupport.call("delCache", "entities", entities);
    }

    /** checkFormula of field "f" among n INT, d DATE, t DATETIME, b BOOLEAN, u (no type), m (STRING shown as NUMBER) and bad. */
    private static JsonObject check(String formula) {
        // m is STRING but appointed NUMBER, u has no type, and bad carries an incomplete formula
        // and the alias Bad.
        String checking = "{\"name\":\"f\",\"formula\":\"" + formula + "\",\"properties\":["
                + "{\"name\":\"n\",\"dataType\":\"INT\"},{\"name\":\"d\",\"dataType\":\"DATE\"},"
                + "{\"name\":\"t\",\"dataType\":\"DATETIME\"},{\"name\":\"b\",\"dataType\":\"BOOLEAN\"},"
                + "{\"name\":\"u\"},{\"name\":\"m\",\"dataType\":\"STRING\",\"appointedDataType\":\"NUMBER\"},"
                + "{\"name\":\"bad\",\"alias\":\"Bad\",\"formula\":\"[n] +\"}]}";
        return ServiceTestSupport.call("checkFormula", "checking", checking).getAsJsonObject("data");
    }

    private static void assertType(String type, String formula) {
        JsonObject reply = check(formula);
        // When the reply has no dataType, the whole reply is compared instead, so a failed
        // assertion shows it.
        assertEquals(type, reply.has("dataType") ? reply.get("dataType").getAsString() : reply.toString(), formula);
    }

    private static void assertError(String prompt, int position, String formula) {
        JsonObject reply = check(formula);
        assertEquals(false, reply.get("ok").getAsBoolean(), formula);
        // Prompt and position are joined into one string so that one assertion reports both;
        // positions are zero-based character offsets into the formula.
        assertEquals(prompt + "@" + position, reply.get("errorPrompt").getAsString() + "@" + reply.get("errorPosition"), formula);
    }

    @Test
    public void typesAndErrors() {
        // m is declared STRING but appointed NUMBER, so it adds as a number.
        assertType("NUMBER", "[n] + [m]");
        assertType("DATE", "DATEADD([d], 1)");
        assertType("DATETIME", "DATEADD([t], 1)");
        assertType("DATE", "TODATE([t])");
        assertType("BOOLEAN", "NOT [b] OR [n] < 1");
        // An untyped field reads as STRING on its own but takes NUMBER from arithmetic, as the
        // next line shows.
        assertType("STRING", "[u]");
        assertType("NUMBER", "[u] * 2");
        // Branches of different types make the IF a STRING.
        assertType("STRING", "IF([b], [n], 'x')");
        assertType("NUMBER", "IFNULL([n], 0)");
        // + with a string operand gives STRING, while * with one is a type error further below.
        assertType("STRING", "'a' + 1");

        // Offset 4 is the first character after the leading field reference and space, where the
        // bad token starts.
        assertError("非法字符", 4, "[n] # 2");
        assertError("语法错误", 4, "[n] 2");
        assertError("字符串缺少结束引号", 4, "[n] 'x");
        assertError("字段引用不正确", 0, "[ ]");
        // A missing right parenthesis is reported at the end of the text, offset 6.
        assertError("缺少右括号", 6, "(1 + 2");
        assertError("函数不存在", 2, "1+NOPE(1)");
        assertError("函数参数个数不正确", 0, "LEFT('a')");
        assertError("数据类型不匹配", 4, "[n] * 'a'");
        // A wrong argument type points at the function, offset 0, while wrong operands point at
        // the binary operator, offset 4.
        assertError("数据类型不匹配", 0, "YEAR([n])");
        assertError("数据类型不匹配", 4, "[b] AND 1");
        assertError("不支持变量", 4, "1 + x");
        // A referenced field whose own formula is broken is reported by its alias, Bad, at the
        // offset of the reference.
        assertError("字段不正确: [Bad]", 6, "[n] + [bad]");
    }
}
