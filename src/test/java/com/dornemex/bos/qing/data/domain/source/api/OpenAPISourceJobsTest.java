/*
 * Drives the design-time service against two OpenAPI source kinds and checks its JSON replies. A
 * RESTful data-set server is started once for the whole class over a temporary folder of four CSV
 * files, and every test shares it until stopServer runs after the last one. Each test builds its
 * request JSON from the small string helpers. The source helper wraps a Base64 URL and optional
 * basic auth. The entity, property, filter and columnToRow helpers build the entity model, and
 * count and preview send it. The data and errorCode helpers check the reply's success flag first,
 * so a failing call reports the whole reply.
 */
package com.dornemex.bos.qing.data.domain.source.api;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.restful.RESTfulDataSetServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OpenAPI sources through the design-time service: a RESTful data-set source on the stand-in
 * server and the program data-set source ProgramDataSetDemo.
 */
public class OpenAPISourceJobsTest {

    /**
     * Class name of the program data-set demo; the program source carries it where a RESTful
     * source carries its URL, and appending Missing to it gives the class-not-found case.
     */
    private static final String DEMO = "com.dornemex.bos.qing.data.domain.source.api.demo.ProgramDataSetDemo";
    /**
     * Basic-auth model with a fixed user name; source fills in the password, so a test can send a
     * wrong one.
     */
    private static final String AUTH = "{\"authType\":\"Basic\",\"userName\":\"t3user\",\"password\":\"%s\"}";

    /**
     * Shared by all tests: created in startServer and stopped in stopServer.
     */
    private static RESTfulDataSetServer server;
    /**
     * Base URL of the data set, built from the port the server reports after starting; tests
     * append a table name or a query to it, or swap its last path segment for other root forms.
     */
    private static String root;

    @BeforeAll
    static void startServer() throws Exception {
        // The four CSV files written here are the four tables getUsableEntities is expected to
        // list.
        File folder = Files.createTempDirectory("t3-restful").toFile();
        StringBuilder orders = new StringBuilder("id,region,amount\n");
        // 2500 rows: even ids are north and odd ids south, so a region filter leaves 1250; amount
        // is the id plus .5, so id 4 gives 4.5; ids above 2000 give the 500 rows the paging count
        // expects.
        for (int i = 1; i <= 2500; i++) {
            orders.append(i).append(',').append(i % 2 == 0 ? "north" : "south").append(',').append(i).append(".5\n");
        }
        Files.write(new File(folder, "t3orders.csv").toPath(), orders.toString().getBytes(StandardCharsets.UTF_8));
        // One filled row and one row of empty cells, which restfulCellsParsedByType expects back
        // as all nulls.
        Files.write(new File(folder, "t3types.csv").toPath(), "d,dt,b,n\n2020-01-31,2020-01-31 08:05:00,true,12\n,,,\n".getBytes(StandardCharsets.UTF_8));
        // Three columns share the header id, for the renaming test.
        Files.write(new File(folder, "t3dup.csv").toPath(), "id,id,id,code\n7,7,7,x\n".getBytes(StandardCharsets.UTF_8));
        // The first header already is id_0, the name the renaming would otherwise give to the
        // second repeated id.
        Files.write(new File(folder, "t3dup2.csv").toPath(), "id_0,id,id\n1,2,3\n".getBytes(StandardCharsets.UTF_8));
        // The user name and password given here must match what AUTH and rest send, or the check
        // takes the wrong-password path.
        server = new RESTfulDataSetServer(folder, "t3user", "t3pass");
        server.start(0);
        root = "http://127.0.0.1:" + server.getPort() + "/t3.QData";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Builds one OPENAPI source named t3src, the name every entity refers to; the URL is
     * Base64-encoded, and a null password leaves authModel out, as the program source is sent.
     */
    private static String source(String type, String url, String password) {
        return "{\"name\":\"t3src\",\"type\":\"OPENAPI\",\"openAPIType\":\"" + type + "\",\"url\":\""
                + Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)) + "\""
                + (password == null ? "" : ",\"authModel\":" + String.format(AUTH, password)) + "}";
    }

    /**
     * RESTful source with the password the server accepts.
     */
    private static String rest(String url) {
        return source("RESTFUL_DATA_SET", url, "t3pass");
    }

    /**
     * Wraps one entity in an entities list with name, alias and associate name all equal; extra is
     * appended raw, so it must be empty or start with a comma, as filter and columnToRow produce.
     */
    private static String entity(String name, String properties, String extra) {
        return "{\"entities\":[{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"associateName\":\"" + name
                + "\",\"source\":\"t3src\",\"properties\":[" + properties + "]" + extra + "}]}";
    }

    private static String property(String name, String associateName, String type) {
        return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"associateName\":\"" + associateName
                + "\",\"dataType\":\"" + type + "\"}";
    }

    /**
     * A single constant RAW comparison; the leading comma lets the result be passed straight as
     * entity's extra.
     */
    private static String filter(String property, String op, String value) {
        return ",\"filters\":[{\"property\":\"" + property + "\",\"compareOp\":\"" + op + "\",\"value\":\"" + value
                + "\",\"valueMode\":\"Const\",\"compareType\":\"RAW\"}]";
    }

    /**
     * Column-to-row setup: the two named columns turn into rows of a t3kind column holding the
     * column name and a t3value column holding its value, so each source row yields two rows.
     */
    private static String columnToRow(String first, String second) {
        return ",\"columnToRowProperties\":[{\"fieldNameProperty\":" + property("t3kind", "t3kind", "STRING")
                + ",\"fieldValueProperties\":[" + property("t3value", "t3value", "STRING") + "],\"columnToRowPropertyItems\":["
                + "{\"fieldName\":\"" + first + "\",\"propertyValues\":[\"" + first + "\"]},"
                + "{\"fieldName\":\"" + second + "\",\"propertyValues\":[\"" + second + "\"]}]}]";
    }

    /**
     * Fails with the full reply when success is false; otherwise returns the data member.
     */
    private static JsonObject data(JsonObject reply) {
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        return reply.getAsJsonObject("data");
    }

    /**
     * The reverse of data: fails if the call succeeded, then returns the numeric error code.
     */
    private static int errorCode(JsonObject reply) {
        assertEquals(false, reply.get("success").getAsBoolean(), reply.toString());
        return reply.get("errorCode").getAsInt();
    }

    /**
     * Properties of t3orders in file column order; preview rows list values in this order.
     */
    private static final String ORDER_PROPS = property("id", "id", "INT") + "," + property("region", "region", "STRING")
            + "," + property("amount", "amount", "NUMBER");

    /**
     * Joins one string member of each node with commas, so a whole list of names or types is
     * checked in one assert.
     */
    private static String names(JsonArray nodes, String member) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            names.append(i == 0 ? "" : ",").append(nodes.get(i).getAsJsonObject().get(member).getAsString());
        }
        return names.toString();
    }

    /**
     * Sources travel as a JSON array, so the single source is wrapped in brackets; callers read
     * the count from data directly, without the data helper.
     */
    private static JsonObject count(String entities, String src) {
        return ServiceTestSupport.call("getDataCount", "entities", entities, "sources", "[" + src + "]");
    }

    private static JsonObject preview(String entities, String src, int topRows) {
        return ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", "[" + src + "]",
                "topRows", String.valueOf(topRows));
    }

    @Test
    void restfulSourceJobs() {
        String src = rest(root);
        JsonObject check = ServiceTestSupport.call("openAPIInitialCheck", "source", src);
        // A valid source passes with no data member in the reply.
        assertTrue(check.get("success").getAsBoolean() && !check.has("data"), check.toString());
        // the root forms "<digits>QData" and "/QData" are valid too
        for (String form : new String[]{"/123456QData", "/QData"}) {
            JsonObject other = ServiceTestSupport.call("openAPIInitialCheck", "source", rest(root.replace("/t3.QData", form)));
            assertTrue(other.get("success").getAsBoolean(), form + " " + other.get("errorCode"));
        }

        // Four tables from the root, one per CSV file; a URL ending in a table name lists only
        // that table.
        JsonArray tables = data(ServiceTestSupport.call("getUsableEntities", "source", src)).getAsJsonArray("children");
        assertEquals(4, tables.size());
        assertTrue(names(tables, "name").contains("t3orders"));
        JsonArray one = data(ServiceTestSupport.call("getUsableEntities", "source", rest(root + "/t3orders")))
                .getAsJsonArray("children");
        assertEquals("t3orders", names(one, "name"));

        // Field names come from the CSV header and types are inferred from the values: id and
        // amount numeric, region text.
        JsonArray props = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", src, "associateName", "t3orders"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        assertEquals("id,region,amount", names(props, "name"));
        assertEquals("INT,STRING,NUMBER", names(props, "dataType"));

        // Preview keeps the first three north rows, ids 2, 4 and 6; the id arrives as a string
        // though typed INT, while amount stays a number.
        JsonObject rows = data(preview(entity("t3orders", ORDER_PROPS, filter("region", "EQUAL", "north")), src, 3));
        assertEquals("[[\"2\",\"north\",2.5],[\"4\",\"north\",4.5],[\"6\",\"north\",6.5]]", rows.get("data").toString());

        // 2500 rows unfiltered, and 1250 once the region is north.
        assertEquals(2500, count(entity("t3orders", ORDER_PROPS, ""), src).get("data").getAsLong());
        assertEquals(1250, count(entity("t3orders", ORDER_PROPS, filter("region", "EQUAL", "north")), src).get("data").getAsLong());
        // the rows past the first page of 2000 are read too
        assertEquals(500, count(entity("t3orders", ORDER_PROPS, filter("id", "GREATER", "2000")), src).get("data").getAsLong());
    }

    @Test
    void restfulSourceErrors() {
        // Each malformed source gives its own error code: a root not in the data-set form, a URL
        // with a page number, one with a page size, a wrong password and a blank user name.
        assertEquals(2061100, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source", rest("http://127.0.0.1/t3xQData"))));
        assertEquals(2061104, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source", rest(root + "/t3orders?pageNo=2"))));
        assertEquals(2061103, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source", rest(root + "/t3orders?pageSize=100"))));
        String wrong = source("RESTFUL_DATA_SET", root, "bad");
        assertEquals(2061301, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source", wrong)));
        // Replaces the user name with a single space.
        String noUser = rest(root).replace("t3user", " ");
        assertEquals(2061302, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source", noUser)));
        // a failed check marks the previewed entity instead of failing the call
        JsonObject rows = data(preview(entity("t3orders", ORDER_PROPS, ""), wrong, 3));
        // The preview call itself succeeds; the failure appears only as the entity's error state.
        assertEquals("OPENAPINOTEXIST", rows.getAsJsonObject("entityErrorInfo").get("errorState").getAsString(), rows.toString());
    }

    @Test
    void programSourceJobs() {
        // Program source: the URL member holds the class name and no auth is sent.
        String src = source("PROGRAM_DATA_SET", DEMO, null);
        JsonObject check = ServiceTestSupport.call("openAPIInitialCheck", "source", src);
        assertTrue(check.get("success").getAsBoolean() && !check.has("data"), check.toString());
        // A class that cannot be found and an existing class that is not a data set give two
        // different codes.
        assertEquals(2062201, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source",
                source("PROGRAM_DATA_SET", DEMO + "Missing", null))));
        assertEquals(2062100, errorCode(ServiceTestSupport.call("openAPIInitialCheck", "source",
                source("PROGRAM_DATA_SET", "java.lang.String", null))));

        JsonArray tables = data(ServiceTestSupport.call("getUsableEntities", "source", src)).getAsJsonArray("children");
        // The demo offers the single table tradeRanking.
        assertEquals("tradeRanking", names(tables, "name"));
        // An arbitrary associate name still yields the demo's two fields.
        JsonArray props = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", src, "associateName", "t3any"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        assertEquals("client,amount", names(props, "name"));
        assertEquals("STRING,NUMBER", names(props, "dataType"));

        // The demo returns one row; filtering client on bob leaves none, and the count is 1.
        assertEquals("[[\"ash\",100]]", data(preview(entity("tradeRanking", DEMO_PROPS, ""), src, 5)).get("data").toString());
        assertEquals(0, data(preview(entity("tradeRanking", DEMO_PROPS, filter("client", "EQUAL", "bob")), src, 5))
                .getAsJsonArray("data").size());
        assertEquals(1, count(entity("tradeRanking", DEMO_PROPS, ""), src).get("data").getAsLong());
    }

    /**
     * Declared after programSourceJobs, but as a static field it is set before any test runs.
     */
    private static final String DEMO_PROPS = property("client", "client", "STRING") + "," + property("amount", "amount", "NUMBER");

    /** jobs.md #3: an entity's own column-to-row is counted, not the raw source count. */
    @Test
    void columnToRowIsCounted() {
        String program = source("PROGRAM_DATA_SET", DEMO, null);
        // The sources hold 1 and 2500 rows; with two columns turned into rows each becomes two,
        // giving 2 and 5000.
        assertEquals(2, count(entity("tradeRanking", DEMO_PROPS, columnToRow("client", "amount")), program).get("data").getAsLong());
        String src = rest(root);
        assertEquals(5000, count(entity("t3orders", ORDER_PROPS, columnToRow("region", "amount")), src).get("data").getAsLong());
    }

    /** jobs.md #5: repeated field names get distinct names and the server is asked for its own names. */
    @Test
    void duplicateRESTfulFieldNames() {
        String src = rest(root);
        JsonArray props = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", src, "associateName", "t3dup"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        // Repeats get _0 and _1 suffixes in column order while the associate name keeps the header
        // text, so the preview still reads all three id columns.
        assertEquals("id,id_0,id_1,code", names(props, "name"));
        assertEquals("id,id,id,code", names(props, "associateName"));
        String dupProps = property("id", "id", "INT") + "," + property("id_0", "id", "INT") + ","
                + property("id_1", "id", "INT") + "," + property("code", "code", "STRING");
        // All three id columns read the value 7.
        assertEquals("[[\"7\",\"7\",\"7\",\"x\"]]", data(preview(entity("t3dup", dupProps, ""), src, 5)).get("data").toString());
        // a suffixed name that another column already has is not given again
        JsonArray taken = data(ServiceTestSupport.call("getDesigntimeDataObject", "source", src, "associateName", "t3dup2"))
                .getAsJsonArray("entities").get(0).getAsJsonObject().getAsJsonArray("properties");
        // Header id_0,id,id: the first two keep their names and the third skips id_0 to id_1.
        assertEquals("id_0,id,id_1", names(taken, "name"));
    }

    @Test
    void restfulCellsParsedByType() throws Exception {
        String props = property("d", "d", "DATE") + "," + property("dt", "dt", "DATETIME") + ","
                + property("b", "b", "BOOLEAN") + "," + property("n", "n", "INT");
        // Expected epoch milliseconds are parsed in the JVM's default time zone, so the check
        // holds only if the service reads the cells in that zone too.
        long day = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-31").getTime();
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-31 08:05:00").getTime();
        // DATE and DATETIME come back as milliseconds, BOOLEAN as a boolean, the INT column as a
        // string, and the empty row as all nulls.
        assertEquals("[[" + day + "," + time + ",true,\"12\"],[null,null,null,null]]",
                data(preview(entity("t3types", props, ""), rest(root), 5)).get("data").toString());
    }
}
