/*
 * Exercises the data engines through their own calls as well as through the service. An entity is
 * extracted into a QS cache file, that file is read back with QSDataSourceVisitor and also fed to
 * a union. DSModelBuilder with BoxDataSourceWrap then hands out per-entity visitors, in extract
 * mode from prebuilt QS visitors and in direct mode by querying a local database. Model repair is
 * checked through FixProcesser and FixEntityParildRuntimeProcess, and column-to-row and unions
 * through the design-time service. Each test that reads t5_sales.csv uploads its own contents
 * first, so none relies on another test's upload, and the direct-mode tests need the local
 * database to be reachable.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.ModelDecoder;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.runtime.process.FixEntityParildRuntimeProcess;
import com.dornemex.bos.qing.data.model.runtime.process.FixProcesser;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.data.service.EntityDataServiceFactory;
import com.dornemex.bos.qing.data.service.ServiceTestSupport;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engines' public calls: extraction into QS files, model repair, analysis visitors, and the
 * row pipeline (column-to-row, unions) through the design-time service.
 */
public class EngineJobsTest {

    /**
     * CSV file source t5src; fileName and fileUrl both name the uploaded file, and
     * fixModelAgainstLiveSources derives its missing-file source by replacing both.
     */
    static final String CSV_SOURCE = "{\"name\":\"t5src\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"t5_sales.csv\",\"fileUrl\":\"t5_sales.csv\"}";

    /**
     * relatedBaseProperty is set to the same name as the column.
     */
    static String prop(String name, String type) {
        return "{\"name\":\"" + name + "\",\"associateName\":\"" + name + "\",\"alias\":\"" + name + "\",\"relatedBaseProperty\":\"" + name
                + "\",\"dataType\":\"" + type + "\"}";
    }

    /**
     * extra is inserted raw after the properties array, so it must be empty or begin with a comma.
     */
    static String entity(String name, String associateName, String source, String extra, String... props) {
        return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"associateName\":\"" + associateName + "\",\"source\":\"" + source
                + "\",\"properties\":[" + String.join(",", props) + "]" + extra + "}";
    }

    /**
     * An entity over t5_sales.csv with a text region and a numeric amount.
     */
    static String sales(String name, String extra) {
        return entity(name, "t5_sales", "t5src", extra, prop("region", "STRING"), prop("amount", "NUMBER"));
    }

    /**
     * ModelDecoder picks the concrete entity classes; the first test's cast to UnionEntity relies
     * on that choice.
     */
    static Entites entites(String... entities) {
        return ModelDecoder.decode("{\"entities\":[" + String.join(",", entities) + "]}", Entites.class);
    }

    /**
     * A box with the given sources and entities and an empty relation list; the sources are
     * decoded from a JSON array.
     */
    static Box box(Entites entites, String... sources) {
        Box box = new Box();
        box.setSources(ModelDecoder.decode("[" + String.join(",", sources) + "]", Sources.class).getSources());
        box.setEntities(entites.getEntities());
        box.setRelations(new ArrayList<Relation>());
        return box;
    }

    /**
     * Extraction context writing into out; only CSV_SOURCE is in its source map, so entities
     * extracted with it must use t5src.
     */
    static EntityExtractContext extractContext(Entites entites, IQingFile out) {
        EntityExtractContext ctx = new EntityExtractContext();
        ctx.setDataFile(out);
        ctx.setSourcesMap(ModelDecoder.decode("[" + CSV_SOURCE + "]", Sources.class).getSourceMap());
        ctx.setEntityNamesMap(entites.getEntityMap());
        ctx.setQingContext(new QingContext("tester"));
        ctx.setOwnerId("tester");
        return ctx;
    }

    /** Rows of a visitor as "field=value" texts of the given fields, in order. */
    static List<String> rows(AbstractSingleDataSourceVisitor visitor, Set<IPushdownFilter> filters, DSFieldKey... fields) throws Exception {
        // init receives the requested fields as a set, the filters (null gives every row) and null
        // for its third argument; rows are then pulled until hasNextRow is false.
        IDataIterator it = visitor.iterator();
        it.init(new HashSet<DSFieldKey>(Arrays.asList(fields)), filters, null);
        List<String> rows = new ArrayList<String>();
        while (it.hasNextRow()) {
            Map<String, Object> row = it.nextRow();
            StringBuilder text = new StringBuilder();
            for (DSFieldKey field : fields) {
                // Values are looked up by the key's full name, so keys built with an entity name
                // read the entity-qualified column.
                Object v = row.get(field.toFullName());
                // BigDecimal values drop trailing zeros, so a decimal(10,2) value 10.00 prints as
                // 10; other values print through toString, and null prints as null.
                text.append(text.length() == 0 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            rows.add(text.toString());
        }
        it.close();
        return rows;
    }

    /**
     * Wraps the filters in the set type init expects.
     */
    static Set<IPushdownFilter> filters(IPushdownFilter... filters) {
        return new HashSet<IPushdownFilter>(Arrays.asList(filters));
    }

    @Test
    public void extractIntoQsFileThenUnionAndExtractModeVisitor() throws Exception {
        // Three rows, north 10, south 20 and east 30, which every assertion in this test reads.
        ServiceTestSupport.upload("t5_sales.csv", "region,amount\nnorth,10\nsouth,20\neast,30\n".getBytes(StandardCharsets.UTF_8));
        Entites single = entites(sales("t5_e1", ""));
        IQingFile out = FileFactory.newTempFile(QingTempFileType.DS_CACHE);
        // The data service chosen for the entity writes the CSV rows into out; null means no
        // warning.
        String warning = EntityDataServiceFactory.newDataService(single.getEntities().get(0)).extractEntityData(extractContext(single, out));
        assertEquals(null, warning);
        // Opens the written cache file by name and uses it both as the QS visitor here and as the
        // union child's copy below.
        IQingFileVisitor qsCopy = FileFactory.newFileVisitor(QingTempFileType.DS_CACHE, out.getName());
        QSDataSourceVisitor qs = new QSDataSourceVisitor(qsCopy);
        // Field names and row order follow the CSV.
        assertEquals(Arrays.asList("region", "amount"), qs.getMetaInfo().getFieldNames());
        assertEquals(Arrays.asList("north 10", "south 20", "east 30"), rows(qs, null, new DSFieldKey("region"), new DSFieldKey("amount")));

        // a common union whose child is read from that QS copy: rows pass through, and no "0" warning
        Entites union = entites("{\"name\":\"t5_u1\",\"alias\":\"t5_u1\",\"unionType\":\"NOT_BIZ\",\"properties\":[" + prop("region", "STRING") + ","
                + prop("amount", "NUMBER") + "],\"children\":[" + sales("t5_c1", "") + "]}");
        UnionEntity u = (UnionEntity) union.getEntities().get(0);
        IQingFile unionOut = FileFactory.newTempFile(QingTempFileType.DS_CACHE);
        EntityExtractContext ctx = extractContext(union, unionOut);
        // Maps the union's child entity to the QS copy, so its rows come from that file instead of
        // the CSV.
        Map<Entity, IQingFileVisitor> copies = new HashMap<Entity, IQingFileVisitor>();
        copies.put(u.getChildren().get(0), qsCopy);
        ctx.setReadQingFileMap(copies);
        // With nothing to warn about the union extract returns an empty string, not null.
        assertEquals("", EntityDataServiceFactory.newDataService(u).extractEntityData(ctx));
        QSDataSourceVisitor unionQs = new QSDataSourceVisitor(FileFactory.newFileVisitor(QingTempFileType.DS_CACHE, unionOut.getName()));
        // All 3 child rows reach the union's file.
        assertEquals(3, unionQs.getRowCount());

        // extract mode: the wrap hands out the QS visitor of the entity, which filters with FilterUtil
        Box box = box(entites(sales("t5_e1", "")), CSV_SOURCE);
        // Keys are sets of entity names; the single-name set for t5_e1 selects qs.
        Map<Set<String>, AbstractSingleDataSourceVisitor> visitors = new HashMap<Set<String>, AbstractSingleDataSourceVisitor>();
        visitors.put(Collections.singleton("t5_e1"), qs);
        // The builder derives from the box the source, entity and ER-entity maps the wrap needs.
        DSModelBuilder builder = new DSModelBuilder(box, visitors);
        BoxDataSourceWrap wrap = new BoxDataSourceWrap(new QingContext("tester"), "t5box", builder.getSourceMap(), builder.getEntityMap(),
                box.getRelations(), "tester", builder.getErEntityMap(), visitors);
        AbstractSingleDataSourceVisitor visitor = wrap.get(Collections.singleton("t5_e1"));
        // A lower bound of 15 with no upper bound keeps 20 and 30; the keys carry no entity name,
        // matching the QS file's plain column names.
        assertEquals(Arrays.asList("south", "east"), rows(visitor, filters(new UnderDSContinuousFilter(new DSFieldKey("amount"), 15, null, false)), new DSFieldKey("region")));
        // With the flag true the listed value is left out, so excluding south leaves north and
        // east.
        assertEquals(Arrays.asList("north", "east"), rows(visitor, filters(new UnderDSDiscreteFilter(new DSFieldKey("region"), Arrays.asList("south"), true, null, 0)), new DSFieldKey("region")));
    }

    @Test
    public void fixModelAgainstLiveSources() throws Exception {
        ServiceTestSupport.upload("t5_sales.csv", "region,amount\nnorth,10\nsouth,20\neast,30\n".getBytes(StandardCharsets.UTF_8));
        String missingSource = CSV_SOURCE.replace("t5src", "t5miss").replace("t5_sales.csv", "t5_missing.csv");
        String withGone = entity("t5_f1", "t5_sales", "t5src", "", prop("region", "STRING"), prop("gone", "STRING"));
        String onMissingFile = entity("t5_f2", "t5_missing", "t5miss", "", prop("region", "STRING"));

        // extract: a column gone from the file is dropped, an entity whose file is gone is removed
        Box box = box(entites(withGone, onMissingFile), CSV_SOURCE, missingSource);
        FixProcesser.fixBoxForExtract(new QingContext("tester"), box, "tester");
        assertEquals(1, box.getEntities().size());
        assertEquals(1, box.getEntities().get(0).getProperties().size());
        assertEquals("region", box.getEntities().get(0).getProperties().get(0).getName());
        // extract: a design entity with no classifications takes the live entity's, with their fields
        Entity design = new Entity();
        Entity live = new Entity();
        Parild tree = new Parild();
        tree.setName("t5_tree");
        live.setParilds(new ArrayList<Parild>(Collections.singletonList(tree)));
        Property node = new Property();
        node.setName("t5_node");
        node.setGroup("t5_tree");
        live.getProperties().add(node);
        new FixEntityParildRuntimeProcess().process(design, live);
        assertEquals("t5_tree", design.getParilds().get(0).getName());
        assertEquals("t5_node", design.getProperties().get(0).getName());

        // preview: the column is kept but marked not existing, the entity on a missing file gets an error state
        Entites entites = entites(withGone, onMissingFile);
        List<AbstractEntity> list = entites.getEntities();
        Sources sources = ModelDecoder.decode("[" + CSV_SOURCE + "," + missingSource + "]", Sources.class);
        AbstractEntity first = list.get(0);
        AbstractEntity second = list.get(1);
        FixProcesser.fixEntityForPreview(new QingContext("tester"), first, sources.getSources(), list);
        FixProcesser.fixEntityForPreview(new QingContext("tester"), second, sources.getSources(), list);
        assertTrue(first.getProperties().get(1).isNotExisted());
        assertEquals(null, first.getErrorInfo());
        assertEquals("TABLENOTEXIST", second.getErrorInfo().getErrorState().name());
    }

    @Test
    public void directModeOverMySql() throws Exception {
        // Needs a local database reachable with this URL; the table is dropped and recreated on
        // each run.
        Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?user=root&password=");
        try {
            Statement st = c.createStatement();
            st.execute("drop table if exists t5_direct");
            st.execute("create table t5_direct (region varchar(20), amount decimal(10,2), sold_on date)");
            // Four rows, the last with a null region and a null date, so the value list and the
            // date parts both meet nulls.
            st.execute("insert into t5_direct values ('north',10,'2024-03-05'),('south',20,'2024-04-01'),('east',30,'2024-03-20'),(null,40,null)");
        } finally {
            c.close();
        }
        String my = "{\"name\":\"t5my\",\"type\":\"DB\",\"dbType\":\"MYSQL\",\"host\":\"127.0.0.1\",\"port\":3306,\"database\":\"test\",\"user\":\"root\",\"password\":\"\"}";
        // directModel true makes the wrap query the table instead of a QS visitor, which is why
        // the builder gets an empty visitor map.
        Box box = box(entites(entity("t5_d1", "t5_direct", "t5my", ",\"directModel\":true", prop("region", "STRING"), prop("amount", "NUMBER"),
                prop("sold_on", "DATE"))), my);
        Map<Set<String>, AbstractSingleDataSourceVisitor> none = new HashMap<Set<String>, AbstractSingleDataSourceVisitor>();
        DSModelBuilder builder = new DSModelBuilder(box, none);
        // All three properties reach the ER entity.
        assertEquals(3, builder.getErEntityMap().get("t5_d1").getProperties().size());
        BoxDataSourceWrap wrap = new BoxDataSourceWrap(new QingContext("tester"), "t5box", builder.getSourceMap(), builder.getEntityMap(),
                box.getRelations(), "tester", builder.getErEntityMap(), none);
        AbstractSingleDataSourceVisitor visitor = wrap.get(Collections.singleton("t5_d1"));
        assertTrue(visitor instanceof SingleEntityDirectModelDataSourceVisitor);
        // Direct-mode keys carry the entity name as well as the column.
        DSFieldKey region = new DSFieldKey("t5_d1", "region");
        DSFieldKey amount = new DSFieldKey("t5_d1", "amount");
        // All four rows come back in insertion order, the null region printing as null.
        assertEquals(Arrays.asList("north 10", "south 20", "east 30", "null 40"), rows(visitor, null, region, amount));
        // pushed down: a value list where "" stands for null
        assertEquals(Arrays.asList("north 10", "east 30", "null 40"),
                rows(visitor, filters(new UnderDSDiscreteFilter(region, Arrays.asList("north", "", "east"), false, null, 0)), region, amount));
        // in memory (FilterUtil): a month part, and a fiscal year starting in April
        DSFieldKey soldOn = new DSFieldKey("t5_d1", "sold_on");
        // Month part 3 keeps north and east, both sold in month 3; the null date matches nothing.
        assertEquals(Arrays.asList("north", "east"),
                rows(visitor, filters(new UnderDSDiscreteFilter(soldOn, Arrays.asList("3"), false, UnderDSDiscreteFilter.PartValue.MONTH, 0)), region));
        // With the fiscal year starting in month 4, year 2024 keeps only south, sold in month 4,
        // and leaves out the month-3 rows of the same calendar year.
        assertEquals(Arrays.asList("south"),
                rows(visitor, filters(new UnderDSDiscreteFilter(soldOn, Arrays.asList("2024"), false, UnderDSDiscreteFilter.PartValue.YEAR, 4)), region));
        // The scope is the minimum and maximum of amount, 10 and 40, the latter from the
        // null-region row; compareTo is used because BigDecimal equals also compares scale.
        BigDecimal[] scope = visitor.getNumberScope(amount);
        assertEquals(0, new BigDecimal(10).compareTo(scope[0]));
        assertEquals(0, new BigDecimal(40).compareTo(scope[1]));
    }

    @Test
    public void unionWithLoneDirectChild() throws Exception {
        // try-with-resources closes the statement and then the connection.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?user=root&password="); Statement st = c.createStatement()) {
            st.execute("drop table if exists t5_union_direct");
            st.execute("create table t5_union_direct (region varchar(20), amount decimal(10,2))");
            st.execute("insert into t5_union_direct values ('north',10),('south',40)");
        }
        // Overwrites the sales file with two rows, west 1 and east 2, which are then extracted
        // into out.
        ServiceTestSupport.upload("t5_sales.csv", "region,amount\nwest,1\neast,2\n".getBytes(StandardCharsets.UTF_8));
        Entites single = entites(sales("t5_e2", ""));
        IQingFile out = FileFactory.newTempFile(QingTempFileType.DS_CACHE);
        // Extracted under entity t5_e2, but served below as the union's QS visitor.
        EntityDataServiceFactory.newDataService(single.getEntities().get(0)).extractEntityData(extractContext(single, out));
        String my = "{\"name\":\"t5my\",\"type\":\"DB\",\"dbType\":\"MYSQL\",\"host\":\"127.0.0.1\",\"port\":3306,\"database\":\"test\",\"user\":\"root\",\"password\":\"\"}";
        // A union of a direct-model child on the database table and a CSV child.
        Box box = box(entites("{\"name\":\"t5_u2\",\"alias\":\"t5_u2\",\"unionType\":\"NOT_BIZ\",\"properties\":[" + prop("region", "STRING") + ","
                + prop("amount", "NUMBER") + "],\"children\":[" + entity("t5_c4", "t5_union_direct", "t5my", ",\"directModel\":true", prop("region", "STRING"),
                prop("amount", "NUMBER")) + "," + sales("t5_c5", "") + "]}"), my, CSV_SOURCE);
        Map<Set<String>, AbstractSingleDataSourceVisitor> visitors = new HashMap<Set<String>, AbstractSingleDataSourceVisitor>();
        // The only prebuilt visitor is keyed by the union itself and reads the two-row extract.
        visitors.put(Collections.singleton("t5_u2"), new QSDataSourceVisitor(FileFactory.newFileVisitor(QingTempFileType.DS_CACHE, out.getName())));
        DSModelBuilder builder = new DSModelBuilder(box, visitors);
        BoxDataSourceWrap wrap = new BoxDataSourceWrap(new QingContext("tester"), "t5box", builder.getSourceMap(), builder.getEntityMap(),
                box.getRelations(), "tester", builder.getErEntityMap(), visitors);
        AbstractSingleDataSourceVisitor visitor = wrap.get(Collections.singleton("t5_u2"));
        DSFieldKey region = new DSFieldKey("t5_u2", "region");
        DSFieldKey amount = new DSFieldKey("t5_u2", "amount");
        // The extracted rows come first, then the direct child's rows read from the database.
        assertEquals(Arrays.asList("west 1", "east 2", "north 10", "south 40"), rows(visitor, null, region, amount));
        // The maximum 40 exists only in the database table, so the scope covers the direct child
        // too.
        assertEquals(0, new BigDecimal(40).compareTo(visitor.getNumberScope(amount)[1]));
    }

    @Test
    public void columnToRowAndUnionsThroughService() throws Exception {
        // Two rows, each with two quarter columns.
        ServiceTestSupport.upload("t5_q.csv", "region,q1,q2\nnorth,1,2\nsouth,3,4\n".getBytes(StandardCharsets.UTF_8));
        String qSource = "[{\"name\":\"t5q\",\"type\":\"File\",\"fileType\":\"CSV\",\"fileName\":\"t5_q.csv\",\"fileUrl\":\"t5_q.csv\"}]";
        // q1 and q2 become rows labeled Q1 and Q2, with their values going to val.
        String c2r = ",\"columnToRowProperties\":[{\"fieldNameProperty\":" + prop("quarter", "STRING") + ",\"fieldValueProperties\":[" + prop("val", "NUMBER")
                + "],\"columnToRowPropertyItems\":[{\"fieldName\":\"Q1\",\"propertyValues\":[\"q1\"]},{\"fieldName\":\"Q2\",\"propertyValues\":[\"q2\"]}]}]";
        String e = "{\"entities\":[" + entity("t5_ctr", "t5_q", "t5q", c2r, prop("region", "STRING"), prop("q1", "NUMBER"), prop("q2", "NUMBER")) + "]}";
        // Each of the 2 source rows becomes 2, giving 4 rows of region, quarter and value; q1 and
        // q2 no longer appear as columns.
        assertEquals("[[\"north\",\"Q1\",1],[\"north\",\"Q2\",2],[\"south\",\"Q1\",3],[\"south\",\"Q2\",4]]",
                ServiceTestSupport.call("getPreviewData", "entities", e, "sources", qSource, "topRows", "10").getAsJsonObject("data").get("data").toString());
        assertEquals(4, ServiceTestSupport.call("getDataCount", "entities", e, "sources", qSource).get("data").getAsInt());
        // topRows 3 cuts the 4 column-to-row rows to 3.
        assertEquals(3, ServiceTestSupport.call("getPreviewData", "entities", e, "sources", qSource, "topRows", "3")
                .getAsJsonObject("data").getAsJsonArray("data").size());

        ServiceTestSupport.upload("t5_sales.csv", "region,amount\nnorth,10\nsouth,20\neast,30\n".getBytes(StandardCharsets.UTF_8));
        // amount above 15 as a constant, set on the second child only.
        String over15 = ",\"filters\":[{\"property\":\"amount\",\"compareOp\":\"GREATER\",\"value\":\"15\",\"valueMode\":\"Const\"}]";
        // Both union types must give the same rows for this input.
        for (String type : new String[] {"NOT_BIZ", "BIZ"}) {
            // The child at location 0 gives all 3 rows and the one at location 1 only the 2 above
            // 15, so the union holds 5 rows in child order.
            String union = "{\"entities\":[{\"name\":\"t5_u_" + type + "\",\"alias\":\"u\",\"unionType\":\"" + type + "\",\"properties\":["
                    + prop("region", "STRING") + "," + prop("amount", "NUMBER") + "],\"children\":[" + sales("t5_c2", ",\"unionLocation\":0") + ","
                    + sales("t5_c3", ",\"unionLocation\":1" + over15) + "]}]}";
            JsonObject preview = ServiceTestSupport.call("getPreviewData", "entities", union, "sources", "[" + CSV_SOURCE + "]", "topRows", "10");
            assertEquals("[[\"north\",10],[\"south\",20],[\"east\",30],[\"south\",20],[\"east\",30]]",
                    preview.getAsJsonObject("data").get("data").toString(), type);
            assertEquals(5, ServiceTestSupport.call("getDataCount", "entities", union, "sources", "[" + CSV_SOURCE + "]").get("data").getAsInt(), type);
            // A renamed copy of the union with topRows 4 returns 4 of its 5 rows.
            assertEquals(4, ServiceTestSupport.call("getPreviewData", "entities", union.replace("t5_u_", "t5_v_"), "sources", "[" + CSV_SOURCE + "]",
                    "topRows", "4").getAsJsonObject("data").getAsJsonArray("data").size(), type);
        }
    }
}
