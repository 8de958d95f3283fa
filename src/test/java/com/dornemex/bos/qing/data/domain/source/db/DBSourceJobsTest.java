/*
 * Drives the design-time data service against DB servers for five DB source types. createTables
 * builds the fixtures through plain JDBC with the URL constants, and dropTables removes them. Each
 * test builds source and entity JSON with source, entity and filter, calls the service through
 * ServiceTestSupport, and checks connection results, listings, field structures, preview rows,
 * generated SQL text and counts. The helpers ok, preview, count, column, names and structure
 * unwrap the replies, and ok fails the test with the whole reply when success is false.
 */
package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The design-time jobs of DB sources through the service: MYSQL on MariaDB, POSTGRESQL on
 * PostgreSQL and KYLIN on the stand-in driver.
 */
public class DBSourceJobsTest {

    /**
     * These URLs are used only by exec to create and drop fixtures; the service reaches the same
     * databases through the host, port and database given in the source JSON.
     */
    static final String MY_URL = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
    static final String KY_URL = "jdbc:kylin://127.0.0.1:7070/t2kylin";
    static final String FLY_URL = "jdbc:flydb://127.0.0.1:6688/r1flydb";
    static final String LK_URL = "jdbc:lk://127.0.0.1:8080/r1lk/r1s";

    /**
     * The ${CURRENT_USER_ID} system variable is replaced by the quoted current user id, tester as
     * previewRuntimeUserSQL shows, so the row whose region is tester, id 4, is left out of every
     * result of this SQL.
     */
    static final String MY_SQL = "{\"name\":\"t2_my_sql\",\"sqlType\":\"SQL\",\"content\":\"select id, region, amount from t2_my_sales where region <> ${CURRENT_USER_ID}\"}";
    /**
     * Binds r to east, so the procedure returns ids 1 and 3.
     */
    static final String MY_PROC = "{\"name\":\"t2_my_proc\",\"parameters\":[{\"name\":\"r\",\"dataType\":\"VARCHAR\",\"value\":\"east\"}]}";
    /**
     * Named t2MYSQL by source. Besides MY_SQL it carries a KSQL user SQL and one that uses macro
     * #{t2macro}, which the error test expects to fail as unsupported and as a missing macro.
     */
    static final String MY = source("MYSQL", 3306, "root", "", "[" + MY_SQL
            + ",{\"name\":\"t2_my_ksql\",\"sqlType\":\"KSQL\",\"content\":\"select 1\"}"
            + ",{\"name\":\"t2_my_macro\",\"sqlType\":\"SQL\",\"content\":\"select * from t2_my_sales where region = #{t2macro}\"}]", "[" + MY_PROC + "]");

    @BeforeAll
    static void createTables() throws SQLException {
        // Each object is dropped before it is created, views and procedures before the table they
        // read, so leftovers from an earlier run do not break setup. The column unit.price checks
        // renaming. t2xmy_proc matches the name t2_my_proc when '_' is read as the one-character
        // wildcard of JDBC metadata name patterns, and the parameter assertion expecting only r
        // depends on its parameter x not being picked up.
        exec(MY_URL, "drop view if exists t2_my_sales_v", "drop procedure if exists t2_my_proc", "drop table if exists t2_my_sales",
                "create table t2_my_sales (id int, region varchar(20), amount decimal(10,2), sold_on date, `unit.price` int)",
                "insert into t2_my_sales values (1,'east',10.5,'2024-01-01',5),(2,'west',20,'2024-02-01',6),(3,'east',30,'2024-03-01',7),(4,'tester',40,'2024-04-01',8)",
                "create view t2_my_sales_v as select id from t2_my_sales",
                "create procedure t2_my_proc(in r varchar(20)) select id, amount from t2_my_sales where region = r",
                "drop procedure if exists t2xmy_proc", "create procedure t2xmy_proc(in x int) select x", "drop procedure if exists t2_my_outproc",
                "create procedure t2_my_outproc(in a int, out n int, in b int) begin select id, amount from t2_my_sales where id between a and b; set n = 1; end");
        // The function returns rows through its two OUT parameters, so r is its only input.
        exec(PG_URL, "drop function if exists t2_pg_fn(varchar)", "drop table if exists t2_pg_sales",
                "create table t2_pg_sales (id int, region varchar(20), amount numeric(10,2))",
                "insert into t2_pg_sales values (1,'east',10.5),(2,'west',20),(3,'east',30)",
                "create function t2_pg_fn(r varchar, out id int, out amount numeric) returns setof record as 'select id, amount from t2_pg_sales where region = r' language sql");
        // The KYLIN source uses database t2kylin, as chosen in source, which matches the URL.
        exec(KY_URL, "drop table if exists t2_ky_sales", "create table t2_ky_sales (id int, region varchar(20), amount decimal(10,2))",
                "insert into t2_ky_sales values (1,'east',10.5),(2,'west',20),(3,'east',30)");
        // r1_fly_line refers to r1_fly_order through "_pid" and carries the comment Lines.
        // r1Afly_line differs from r1_fly_line only where '_' stands, so a name pattern that reads
        // '_' as a wildcard would match both tables.
        exec(FLY_URL, "drop table if exists r1_fly_line", "drop table if exists r1_fly_order",
                "create table r1_fly_order (id int primary key, name varchar(20))", "insert into r1_fly_order values (1,'a'),(2,'b'),(3,'c')",
                "create table r1_fly_line (id int, \"_pid\" int references r1_fly_order(id), qty int)", "comment on table r1_fly_line is 'Lines'",
                "drop table if exists \"r1Afly_line\"", "create table \"r1Afly_line\" (id int)", "comment on table \"r1Afly_line\" is 'Other'");
        // The timestamp column sold_at is expected to map to DATETIME.
        exec(LK_URL, "drop table if exists r1_lk_sales", "create table r1_lk_sales (id int, region varchar(20), sold_at timestamp)",
                "insert into r1_lk_sales values (1,'east','2024-01-01 10:00:00'),(2,'west','2024-02-01 11:00:00')");
    }

    @AfterAll
    static void dropTables() throws SQLException {
        // Drops in dependency order: the view and the procedures before the table they read.
        exec(MY_URL, "drop view if exists t2_my_sales_v", "drop procedure if exists t2_my_proc", "drop procedure if exists t2xmy_proc", "drop procedure if exists t2_my_outproc", "drop table if exists t2_my_sales");
        exec(PG_URL, "drop function if exists t2_pg_fn(varchar)", "drop table if exists t2_pg_sales");
        exec(KY_URL, "drop table if exists t2_ky_sales");
        exec(FLY_URL, "drop table if exists r1_fly_line", "drop table if exists r1_fly_order", "drop table if exists \"r1Afly_line\"");
        exec(LK_URL, "drop table if exists r1_lk_sales");
    }

    /**
     * Runs the statements in order on one connection; the first failure throws and skips the rest,
     * and try-with-resources closes both the statement and the connection.
     */
    static void exec(String url, String... sqls) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * The source name is t2 plus the dbType, e.g. t2MYSQL, which tests pass to entity as
     * sourceName. Only KYLIN uses database t2kylin, the others use test, and userSqls and procs
     * are inserted as raw JSON arrays.
     */
    static String source(String dbType, int port, String user, String password, String userSqls, String procs) {
        String database = "KYLIN".equals(dbType) ? "t2kylin" : "test";
        return "{\"name\":\"t2" + dbType + "\",\"type\":\"DB\",\"dbType\":\"" + dbType + "\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"database\":\"" + database + "\",\"user\":\"" + user + "\",\"password\":\"" + password + "\",\"userSqls\":" + userSqls
                + ",\"storedProcedures\":" + procs + "}";
    }

    /** An entity over the source's table with properties "name:TYPE" (name = column), then extra JSON. */
    static String entity(String name, String table, String sourceName, String filters, String... props) {
        StringBuilder sb = new StringBuilder("{\"entities\":[{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"associateName\":\"" + table
                + "\",\"source\":\"" + sourceName + "\",\"filters\":" + filters + ",\"properties\":[");
        for (int i = 0; i < props.length; i++) {
            // Each prop is name:TYPE[:column[:formula]] split on ':', so a formula must not
            // contain one. For example, dbl:NUMBER:dbl:[amount]*2 gives name dbl, column dbl and a
            // calculated field with formula [amount]*2, while id:INT uses id as its column.
            String[] p = props[i].split(":");
            sb.append(i > 0 ? "," : "").append("{\"name\":\"").append(p[0]).append("\",\"associateName\":\"").append(p.length > 2 ? p[2] : p[0])
                    .append("\",\"alias\":\"").append(p[0]).append("\",\"dataType\":\"").append(p[1]).append("\"")
                    .append(p.length > 3 ? ",\"calculation\":true,\"formula\":\"" + p[3] + "\"" : "").append("}");
        }
        return sb.append("]}]}").toString();
    }

    /**
     * Passes the whole reply as the failure message, so a failed call shows its error code and
     * text.
     */
    static JsonObject ok(JsonObject reply) {
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        return reply;
    }

    static JsonObject preview(String entities, String source) {
        return preview(entities, source, 10);
    }

    static JsonObject preview(String entities, String source, int topRows) {
        // The single source is wrapped in a JSON array, and topRows is sent as text.
        return ok(ServiceTestSupport.call("getPreviewData", "entities", entities, "sources", "[" + source + "]", "topRows", String.valueOf(topRows))).getAsJsonObject("data");
    }

    static long count(String entities, String source) {
        // The count is read from the reply's data member as a long.
        return ok(ServiceTestSupport.call("getDataCount", "entities", entities, "sources", "[" + source + "]")).get("data").getAsLong();
    }

    static List<String> column(JsonObject preview, int col) {
        List<String> values = new ArrayList<String>();
        for (JsonElement row : preview.getAsJsonArray("data")) {
            // getAsString keeps a number's text, so decimals keep their column scale, e.g. 20.00.
            values.add(row.getAsJsonArray().get(col).getAsString());
        }
        return values;
    }

    static List<String> names(JsonArray nodes, String member) {
        List<String> names = new ArrayList<String>();
        for (JsonElement node : nodes) {
            // Appends :type when the node has a type, e.g. t2_my_sales:table; a node without one
            // gives the member alone.
            names.add(node.getAsJsonObject().get(member).getAsString() + (node.getAsJsonObject().has("type") ? ":" + node.getAsJsonObject().get("type").getAsString() : ""));
        }
        return names;
    }

    /** The fields of the structure's first entity as name:dataType. */
    static List<String> structure(String source, String associateName) {
        // Only the first entity of the reply is read, even when the structure holds more.
        JsonObject entity = ok(ServiceTestSupport.call("getDesigntimeDataObject", "source", source, "associateName", associateName))
                .getAsJsonObject("data").getAsJsonArray("entities").get(0).getAsJsonObject();
        List<String> fields = new ArrayList<String>();
        for (JsonElement p : entity.getAsJsonArray("properties")) {
            fields.add(p.getAsJsonObject().get("name").getAsString() + ":" + p.getAsJsonObject().get("dataType").getAsString());
        }
        return fields;
    }

    @Test
    void mysqlConnectionDatabasesSchemasAndEntities() {
        assertTrue(ok(ServiceTestSupport.call("checkConnection", "source", MY)).get("data").getAsBoolean());
        // A wrong password makes the call itself fail, with success false and error code 2020100.
        JsonObject wrong = ServiceTestSupport.call("checkConnection", "source", source("MYSQL", 3306, "root", "t2-wrong", "[]", "[]"));
        assertFalse(wrong.get("success").getAsBoolean());
        assertEquals(2020100, wrong.get("errorCode").getAsInt());

        JsonArray databases = ok(ServiceTestSupport.call("getDatabaseNameList", "source", MY)).getAsJsonArray("data");
        assertTrue(databases.toString().contains("\"test\""), databases.toString());

        // The listed entities mix tables, views and the source's user SQLs, each tagged with its
        // type.
        List<String> entities = names(ok(ServiceTestSupport.call("getUsableEntities", "source", MY)).getAsJsonObject("data").getAsJsonArray("children"), "name");
        assertTrue(entities.contains("t2_my_sales:table"), entities.toString());
        assertTrue(entities.contains("t2_my_sales_v:view"), entities.toString());
        assertTrue(entities.contains("t2_my_sql:sql"), entities.toString());
    }
    @Test
    void mysqlStoredProcedures() {
        List<String> procs = names(ok(ServiceTestSupport.call("getStoredProcedures", "source", MY)).getAsJsonObject("data").getAsJsonArray("children"), "name");
        assertTrue(procs.contains("t2_my_proc:procedure"), procs.toString());
        JsonArray params = ok(ServiceTestSupport.call("getStoredProcedureParameters", "source", MY, "storedProcedureName", "t2_my_proc")).getAsJsonArray("data");
        // Only the IN parameter r may appear, with no value member in the reply.
        assertEquals("[{\"name\":\"r\",\"dataType\":\"VARCHAR\"}]", params.toString());
    }

    @Test
    void mysqlStructureOfTableUserSqlAndProcedure() {
        // The dotted column unit.price is reported as unit_price; decimal maps to NUMBER and date
        // to DATE.
        assertEquals("[id:INT, region:STRING, amount:NUMBER, sold_on:DATE, unit_price:INT]", structure(MY, "t2_my_sales").toString());
        // A user SQL and a procedure get their structure from the columns they select.
        assertEquals("[id:INT, region:STRING, amount:NUMBER]", structure(MY, "t2_my_sql").toString());
        assertEquals("[id:INT, amount:NUMBER]", structure(MY, "t2_my_proc").toString());
    }

    @Test
    void mysqlPreviewAndCount() {
        // amount > 15 keeps 20, 30 and 40, that is ids 2 to 4, and the filter is pushed into the
        // SQL with backquoted names.
        String pushed = entity("t2_my_e1", "t2_my_sales", "t2MYSQL", "[" + filter("amount", "GREATER", "15") + "]", "id:INT", "region:STRING", "amount:NUMBER");
        JsonObject preview = preview(pushed, MY);
        assertEquals("[2, 3, 4]", column(preview, 0).toString());
        assertEquals("[20.00, 30.00, 40.00]", column(preview, 2).toString());
        assertTrue(preview.get("sqlContent").getAsString().contains("where `t2_my_sales`.`amount` > 15"), preview.toString());
        assertEquals(3, count(pushed, MY));

        // A filter on a calculated field is applied in memory.
        String inMemory = entity("t2_my_e2", "t2_my_sales", "t2MYSQL", "[" + filter("dbl", "GREATER", "50") + "]", "id:INT", "amount:NUMBER", "dbl:NUMBER:dbl:[amount]*2");
        // dbl doubles amount to 21, 40, 60 and 80; only 60 and 80 pass dbl > 50, so ids 3 and 4
        // remain, and column 2 here is dbl.
        preview = preview(inMemory, MY);
        assertEquals("[3, 4]", column(preview, 0).toString());
        assertEquals("[60.00, 80.00]", column(preview, 2).toString());
        assertEquals("dbl > 50", preview.get("unPushdownFilterContent").getAsString());
        assertEquals(2, count(inMemory, MY));

        // The user SQL's system variable is bound: the user "tester" is left out.
        String userSql = entity("t2_my_e3", "t2_my_sql", "t2MYSQL", "[" + filter("region", "EQUAL", "east") + "]", "id:INT", "region:STRING");
        // The east rows are ids 1 and 3; id 4 is removed by the user SQL itself, not by this
        // filter.
        assertEquals("[1, 3]", column(preview(userSql, MY), 0).toString());
        assertEquals(2, count(userSql, MY));

        String proc = entity("t2_my_e4", "t2_my_proc", "t2MYSQL", "[]", "id:INT", "amount:NUMBER");
        // The procedure's r = east returns amounts 10.50 and 30.00.
        assertEquals("[10.50, 30.00]", column(preview(proc, MY), 1).toString());
        assertEquals(2, count(proc, MY));
    }

    @Test
    void mysqlUserSqlPreviewTextHasItsOwnValuesAndTheFilters() {
        JsonObject preview = preview(entity("t2_my_e7", "t2_my_sql", "t2MYSQL", "[" + filter("amount", "GREATER", "20") + "]", "id:INT", "amount:NUMBER"), MY);
        assertEquals("[3]", column(preview, 0).toString());
        // The user SQL, with its variable already replaced, is wrapped as a subquery aliased T,
        // and the filter applies outside it. amount > 20 keeps only id 3, because 20 is not
        // greater and id 4 is excluded as tester.
        assertTrue(preview.get("sqlContent").getAsString().endsWith("where region <> 'tester') `T` where `T`.`amount` > 20"), preview.toString());
    }

    @Test
    void mysqlProcedureWithOutParameter() {
        // Only the IN parameters a = 2 and b = 3 get values; the OUT parameter n between them gets
        // none, and the result is ids 2 and 3.
        String my = source("MYSQL", 3306, "root", "", "[]", "[{\"name\":\"t2_my_outproc\",\"parameters\":[{\"name\":\"a\",\"dataType\":\"INTEGER\",\"value\":\"2\"},{\"name\":\"b\",\"dataType\":\"INTEGER\",\"value\":\"3\"}]}]");
        assertEquals("[id:INT, amount:NUMBER]", structure(my, "t2_my_outproc").toString());
        String proc = entity("t2_my_e8", "t2_my_outproc", "t2MYSQL", "[]", "id:INT", "amount:NUMBER");
        assertEquals("[20.00, 30.00]", column(preview(proc, my), 1).toString());
        assertEquals(2, count(proc, my));
    }

    @Test
    void mysqlUserSqlErrorsAndSystemVariables() {
        JsonObject ksql = ServiceTestSupport.call("getDesigntimeDataObject", "source", MY, "associateName", "t2_my_ksql");
        // Asking for the structure of a KSQL user SQL fails with code 2020303.
        assertEquals(2020303, ksql.get("errorCode").getAsInt());
        // In a preview the failure does not fail the call: ok passes, and the entity carries
        // entityErrorInfo with its error state.
        JsonObject error = preview(entity("t2_my_e5", "t2_my_ksql", "t2MYSQL", "[]", "id:INT"), MY).getAsJsonObject("entityErrorInfo");
        assertEquals("KSQL_NOT_SUPPORT", error.get("errorState").getAsString());
        error = preview(entity("t2_my_e6", "t2_my_macro", "t2MYSQL", "[]", "id:INT"), MY).getAsJsonObject("entityErrorInfo");
        assertEquals("MACROERROR_NOTFOUND", error.get("errorState").getAsString());
        // customInfo names the macro uid taken from #{t2macro}.
        assertEquals("t2macro", error.getAsJsonObject("customInfo").get("MacroId").getAsString());

        JsonObject sql = ok(ServiceTestSupport.call("previewRuntimeUserSQL", "sql", "select * from t where u = ${CURRENT_USER_ID} and v = ${NO_SUCH_VAR}"));
        // A known variable is replaced by a quoted value, while an unknown one stays as written.
        assertEquals("select * from t where u = 'tester' and v = ${NO_SUCH_VAR}", sql.get("data").getAsString());
    }

    @Test
    void postgresqlSchemasTablesFunctionStructurePreviewAndCount() {
        String pg = source("POSTGRESQL", 5432, "postgres", "", "[]", "[{\"name\":\"t2_pg_fn\",\"parameters\":[{\"name\":\"r\",\"dataType\":\"VARCHAR\",\"value\":\"west\"}]}]");
        // Schemas come back as an object keyed by schema name.
        assertTrue(ok(ServiceTestSupport.call("getUsableSchemas", "source", pg)).getAsJsonObject("data").has("public"));
        assertTrue(names(ok(ServiceTestSupport.call("getUsableEntities", "source", pg)).getAsJsonObject("data").getAsJsonArray("children"), "name").contains("t2_pg_sales:table"));
        assertTrue(names(ok(ServiceTestSupport.call("getStoredProcedures", "source", pg)).getAsJsonObject("data").getAsJsonArray("children"), "name").contains("t2_pg_fn:procedure"));
        assertEquals("[{\"name\":\"r\",\"dataType\":\"VARCHAR\"}]",
                ok(ServiceTestSupport.call("getStoredProcedureParameters", "source", pg, "storedProcedureName", "t2_pg_fn")).getAsJsonArray("data").toString());
        assertEquals("[id:INT, region:STRING, amount:NUMBER]", structure(pg, "t2_pg_sales").toString());

        String e = entity("t2_pg_e1", "t2_pg_sales", "t2POSTGRESQL", "[" + filter("region", "EQUAL", "east") + "]", "id:INT", "region:STRING", "amount:NUMBER");
        JsonObject preview = preview(e, pg);
        assertEquals("[10.50, 30.00]", column(preview, 2).toString());
        // Names are double-quoted, and the table has no schema prefix here.
        assertTrue(preview.get("sqlContent").getAsString().endsWith("from \"t2_pg_sales\" where \"t2_pg_sales\".\"region\" = 'east'"), preview.toString());
        assertEquals(2, count(e, pg));
        String fn = entity("t2_pg_e2", "t2_pg_fn", "t2POSTGRESQL", "[]", "id:INT", "amount:NUMBER");
        // The function with r = west returns the single row id 2.
        assertEquals("[2]", column(preview(fn, pg), 0).toString());
        assertEquals(1, count(fn, pg));
    }

    @Test
    void kylinTablesStructurePreviewAndCount() {
        String ky = source("KYLIN", 7070, "x", "", "[]", "[]");
        assertEquals("[t2_ky_sales:table]", names(ok(ServiceTestSupport.call("getUsableEntities", "source", ky)).getAsJsonObject("data").getAsJsonArray("children"), "name").toString());
        assertEquals("[id:INT, region:STRING, amount:NUMBER]", structure(ky, "t2_ky_sales").toString());
        String e = entity("t2_ky_e1", "t2_ky_sales", "t2KYLIN", "[" + filter("amount", "LESS", "25") + "]", "id:INT", "region:STRING", "amount:NUMBER");
        JsonObject preview = preview(e, ky);
        assertEquals("[east, west]", column(preview, 1).toString());
        // The preview SQL ends with limit 10, the default topRows of preview; amount < 25 keeps
        // 10.5 and 20, regions east and west.
        assertTrue(preview.get("sqlContent").getAsString().endsWith("where \"t2_ky_sales\".\"amount\" < 25 limit 10"), preview.toString());
        assertEquals(2, count(e, ky));
    }

    @Test
    void flydbTablesStructureWithEntriesPreviewAndCount() {
        String fly = "{\"name\":\"r1FLYDB\",\"type\":\"DB\",\"dbType\":\"FLYDB\",\"host\":\"127.0.0.1\",\"database\":\"r1flydb\",\"user\":\"x\"}";
        // The expected list is in character order, where 'A' comes before '_'.
        assertEquals("[r1Afly_line:table, r1_fly_line:table, r1_fly_order:table]", names(ok(ServiceTestSupport.call("getUsableEntities", "source", fly)).getAsJsonObject("data").getAsJsonArray("children"), "name").toString());
        JsonObject data = ok(ServiceTestSupport.call("getDesigntimeDataObject", "source", fly, "associateName", "r1_fly_order")).getAsJsonObject("data");
        // The structure of r1_fly_order pulls in r1_fly_line through the "_pid" foreign key,
        // aliased by its table comment Lines, but not r1Afly_line.
        assertEquals("[r1_fly_order, Lines]", names(data.getAsJsonArray("entities"), "alias").toString());
        // A single one-to-many relation from the order's id to the line's _pid.
        assertEquals("[{\"fromEntity\":\"r1_fly_order\",\"toEntity\":\"r1_fly_line\",\"fromProperty\":\"id\",\"toProperty\":\"_pid\",\"related\":\"From1ToN\",\"keepFifthWheel\":1}]", data.getAsJsonArray("relations").toString());
        String e = entity("r1_fly_e1", "r1_fly_order", "r1FLYDB", "[" + filter("id", "GREATER", "1") + "]", "id:INT", "name:STRING");
        // id > 1 keeps b and c.
        assertEquals("[b, c]", column(preview(e, fly), 1).toString());
        assertEquals(2, count(e, fly));
    }

    @Test
    void openLookengTablesStructureAndPreview() {
        // This source sets the schema r1s, which the generated SQL puts before the table name.
        String lk = "{\"name\":\"r1LK\",\"type\":\"DB\",\"dbType\":\"OPENLOOKENG\",\"host\":\"127.0.0.1\",\"database\":\"r1lk\",\"schema\":\"r1s\",\"user\":\"x\"}";
        assertEquals("[r1_lk_sales:table]", names(ok(ServiceTestSupport.call("getUsableEntities", "source", lk)).getAsJsonObject("data").getAsJsonArray("children"), "name").toString());
        // The timestamp column maps to DATETIME.
        assertEquals("[id:INT, region:STRING, sold_at:DATETIME]", structure(lk, "r1_lk_sales").toString());
        JsonObject preview = preview(entity("r1_lk_e1", "r1_lk_sales", "r1LK", "[" + filter("region", "EQUAL", "west") + "]", "id:INT", "region:STRING"), lk);
        assertEquals("[2]", column(preview, 0).toString());
        assertTrue(preview.get("sqlContent").getAsString().endsWith("from \"r1s\".\"r1_lk_sales\" where \"r1_lk_sales\".\"region\" = 'west'"), preview.toString());
    }

    static String filter(String property, String op, String value) {
        // Every value is sent as a JSON string in Const mode, numbers included, e.g. "15".
        return "{\"property\":\"" + property + "\",\"compareOp\":\"" + op + "\",\"value\":\"" + value + "\",\"valueMode\":\"Const\"}";
    }
}
