/*
 * Checks how the design-time model is decoded from JSON and stored as XML. ModelDecoder must turn
 * source and entity JSON into the concrete class for each kind. Box.toXml and fromXml must
 * round-trip a box with its JSON encoding unchanged, and fromXml must drop entities it cannot load
 * or reject a bad schedule or version. The singleton BoxModelGlobalJvmCache must release a weakly
 * held box once its model name string is no longer reachable. The fixtures are large JSON strings
 * that cover many model members at once.
 */
package com.dornemex.bos.qing.data.model.designtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.designtime.source.ExcelSource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenLookengDBSource;
import com.dornemex.bos.qing.data.model.designtime.source.TextSource;
import com.dornemex.bos.qing.data.model.designtime.source.XMLSource;
import com.dornemex.bos.qing.data.model.designtime.source.authmodel.BasicAuthModel;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.schedule.model.Schedule;
import com.dornemex.bos.qing.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ModelPersistenceTest {

    /**
     * Seven sources, one per kind, the last decoding to null; the user SQL holds a CR LF, a tab,
     * markup characters and non-ASCII text that the XML round trip must carry unchanged.
     */
    private static final String SOURCES = "{\"sources\":["
            + "{\"name\":\"my\",\"type\":\"DB\",\"dbType\":\"MYSQL\",\"host\":\"127.0.0.1\",\"port\":3306,\"database\":\"test\","
            + "\"user\":\"root\",\"password\":\"pw\",\"userSqls\":[{\"name\":\"q1\",\"content\":\"select a\\r\\n\\tfrom t where a < 'x&y' -- 中\",\"sqlType\":\"SQL\"}],"
            + "\"storedProcedures\":[{\"name\":\"sp1\"}]},"
            + "{\"name\":\"lk\",\"type\":\"DB\",\"dbType\":\"OPENLOOKENG\",\"host\":\"h\",\"port\":1},"
            + "{\"name\":\"xl\",\"type\":\"File\",\"fileType\":\"EXCEL\",\"fileName\":\"a.xlsx\",\"fileUrl\":\"u1\",\"defineTypeRowCount\":7},"
            + "{\"name\":\"tx\",\"type\":\"File\",\"fileType\":\"TXT\",\"fileName\":\"b.txt\",\"fileUrl\":\"u2\",\"splitSign\":\";\","
            + "\"textLimitSign\":\"'\",\"characterSet\":\"GBK\"},"
            + "{\"name\":\"xm\",\"type\":\"File\",\"fileType\":\"XML\",\"fileName\":\"c.xml\",\"fileUrl\":\"u3\"},"
            + "{\"name\":\"api\",\"type\":\"OPENAPI\",\"openAPIType\":\"RESTFUL_DATA_SET\",\"url\":\"aHR0cA==\","
            + "\"authModel\":{\"authType\":\"Basic\",\"userName\":\"u\",\"password\":\"p\"}},"
            + "{\"name\":\"bm\",\"type\":\"BizMeta\"}]}";

    /**
     * Name, associate name, alias and type, followed by extra members inserted raw inside the
     * object.
     */
    private static final String PROP = "{\"name\":\"%s\",\"associateName\":\"%s\",\"alias\":\"%s\",\"dataType\":\"%s\"%s}";

    /**
     * The associate name is the upper-cased name and the alias is the name plus A, so the three
     * members differ and a round trip that mixed them up would fail the comparison.
     */
    private static String prop(String name, String type, String more) {
        return String.format(PROP, name, name.toUpperCase(), name + "A", type, more);
    }

    /**
     * Entity t is a direct-model entity on the SQL q1 of source my and sets most optional members,
     * including a formula with quotes, comparisons and &&; u is a BIZ union whose one child uses
     * associate name a/S on the Excel source.
     */
    private static final String ENTITIES = "[{\"name\":\"t\",\"alias\":\"T\",\"associateName\":\"q1\",\"source\":\"my\","
            + "\"directModel\":true,\"properties\":["
            + prop("id", "INT", ",\"hide\":true,\"group\":\"g\"") + "," + prop("pid", "INT", "") + ","
            + prop("nm", "STRING", ",\"enumValue\":{\"a\":\"A\"},\"foreignKey\":{\"entityAssociateName\":\"e\","
                    + "\"pkPropertyName\":\"id\",\"displayPropertyName\":\"nm\"}") + ","
            + prop("calc", "STRING", ",\"formula\":\"IF([id] < 2 && [id] > 0, 'a\\\"b', '')\",\"appointedDataType\":\"NUMBER\"") + "],"
            + "\"filters\":[{\"property\":\"id\",\"compareOp\":\"GREATER\",\"value\":\"3\",\"valueMode\":\"Const\","
            + "\"compareType\":\"RAW\",\"logicOp\":\"AND\",\"leftBracketCount\":1,\"rightBracketCount\":1}],"
            + "\"parilds\":[{\"name\":\"tree\",\"associateName\":\"t\",\"alias\":\"Tree\",\"idField\":\"id\",\"parentIdField\":\"pid\","
            + "\"defaultDisplayField\":\"nm\",\"sortAccordingField\":\"id\",\"necessary\":\"Indispensable\"}],"
            + "\"viewItems\":[{\"name\":\"grp\",\"alias\":\"Grp\",\"items\":[{\"name\":\"nm\"}]},{\"name\":\"id\"}],"
            + "\"subViews\":[{\"name\":\"sv\",\"alias\":\"SV\",\"viewType\":\"TABLE\",\"viewItems\":[{\"name\":\"calc\"}]}],"
            + "\"columnToRowProperties\":[{\"fieldNameProperty\":{\"name\":\"k\",\"associateName\":\"k\",\"alias\":\"K\",\"dataType\":\"STRING\"},\"fieldValueProperties\":[],"
            + "\"columnToRowPropertyItems\":[{\"fieldName\":\"x\",\"propertyValues\":[]}]},"
            + "{\"fieldNameProperty\":{\"name\":\"k2\",\"associateName\":\"k2\",\"alias\":\"K2\",\"dataType\":\"STRING\"},\"fieldValueProperties\":[{\"name\":\"v\",\"associateName\":\"v\",\"alias\":\"V\",\"dataType\":\"STRING\"}],"
            + "\"columnToRowPropertyItems\":[]}]},"
            + "{\"name\":\"u\",\"alias\":\"U\",\"unionType\":\"BIZ\",\"properties\":[" + prop("id", "INT", "") + "],\"children\":["
            + "{\"name\":\"u1\",\"alias\":\"U1\",\"associateName\":\"a/S\",\"source\":\"xl\",\"isUnionUnit\":true,\"unionLocation\":0,"
            + "\"properties\":[" + prop("id", "INT", "") + "]}]}]";

    /**
     * One relation from t to u on id, so dropping either entity must drop it as well.
     */
    private static final String RELATIONS = "[{\"fromEntity\":\"t\",\"toEntity\":\"u\",\"fromProperty\":\"id\",\"toProperty\":\"id\","
            + "\"related\":\"FromNTo1\",\"keepFifthWheel\":2}]";

    @Test
    public void decodeByKind() {
        // Sources decode by type together with dbType or fileType: MYSQL to DBSource, OPENLOOKENG
        // to OpenLookengDBSource, and EXCEL, TXT and XML to their own classes.
        List<AbstractSource> sources = ModelDecoder.decode(SOURCES, Sources.class).getSources();
        assertEquals(Arrays.asList(DBSource.class, OpenLookengDBSource.class, ExcelSource.class, TextSource.class,
                XMLSource.class, OpenAPISource.class), Arrays.asList(sources.get(0).getClass(), sources.get(1).getClass(),
                sources.get(2).getClass(), sources.get(3).getClass(), sources.get(4).getClass(), sources.get(5).getClass()));
        // The BizMeta source keeps its slot in the list as null.
        assertNull(sources.get(6));
        assertEquals(BasicAuthModel.class, ((OpenAPISource) sources.get(5)).getAuthModel().getClass());
        // The split sign arrives as one-character text.
        assertEquals(';', ((TextSource) sources.get(3)).getSplitSign().charAt(0));

        List<AbstractEntity> entities = ModelDecoder.decode(ENTITIES, Entites.class).getEntities();
        assertEquals(Entity.class, entities.get(0).getClass());
        UnionEntity union = (UnionEntity) entities.get(1);
        assertEquals(UnionEntityType.BIZ, union.getUnionType());
        assertEquals("xl", union.getChildren().get(0).getSource());
        List<AbstractDMViewItem> items = entities.get(0).getViewItems();
        // A view item with an items list becomes a group view, and one without it a plain item.
        assertEquals(DMGroupView.class, items.get(0).getClass());
        assertEquals("nm", ((DMGroupView) items.get(0)).getItems().get(0).getName());
        assertEquals(DMGroupItemView.class, items.get(1).getClass());
    }

    @Test
    public void boxXmlRoundTrip() throws Exception {
        Box box = new Box();
        List<AbstractSource> sources = ModelDecoder.decode(SOURCES, Sources.class).getSources();
        // Only the first six sources, leaving out the null BizMeta slot.
        box.setSources(sources.subList(0, 6));
        box.setEntities(ModelDecoder.decode(ENTITIES, Entites.class).getEntities());
        // a group's members are not persisted
        ((DMGroupView) box.getEntities().get(0).getViewItems().get(0)).getItems().clear();
        // Relations decode as an array and are reused as the union's inner relations.
        box.setRelations(Arrays.asList(ModelDecoder.decode(RELATIONS, Relation[].class)));
        BizUnionInnerEntityRelations inner = new BizUnionInnerEntityRelations();
        inner.setRootUnionEntityName("u");
        inner.setRelations(box.getRelations());
        box.setBizUnionInnerEntityRelations(Arrays.asList(inner));
        // A valid schedule, so the later bad-cron case differs only in that attribute.
        box.setSchedule((Schedule) JsonUtil.decodeFromString(
                "{\"cron\":\"0 0 2 * * ?\",\"enabled\":true,\"startTime\":1,\"endTime\":2}", Schedule.class));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtil.save(box.toXml(), out);
        Box loaded = new Box();
        loaded.fromXml(XmlUtil.loadRootElement(new ByteArrayInputStream(out.toByteArray())), true);
        // Comparing the JSON encodings checks every encoded member at once.
        assertEquals(JsonUtil.encodeToString(box), JsonUtil.encodeToString(loaded));

        // a source of a kind this module does not know drops its entities and their relations
        IXmlElement xml = box.toXml();
        // The first source, my, becomes a kind fromXml cannot load; t sits on it, so t and its
        // relation to u go too.
        xml.getChild("Sources").getChildren().get(0).setAttribute("type", "BizMeta");
        loaded.fromXml(xml, true);
        // Six stored sources less the unknown one leave 5.
        assertEquals(5, loaded.getSources().size());
        assertEquals("u", loaded.getEntities().get(0).getName());
        assertEquals(1, loaded.getEntities().size());
        assertEquals(0, loaded.getRelations().size());

        // a stored schedule with a bad cron, or a bad version, is a parse error
        xml.getChild("ExtractSchedule").setAttribute("cron", "0 61 * * * ?");
        // Minute 61 makes the cron invalid.
        assertThrows(ModelParseException.class, () -> loaded.fromXml(xml, true));
        IXmlElement old = box.toXml();
        // A version text fromXml does not accept.
        old.setAttribute("version", "v1");
        assertThrows(ModelParseException.class, () -> loaded.fromXml(old, true));
    }

    @Test
    public void cachedBoxWithoutRoomIsLetGoOnceItsModelNameIs() throws Exception {
        // Process-wide singleton, so the names added here are removed in finally to leave it as it
        // was.
        BoxModelGlobalJvmCache cache = BoxModelGlobalJvmCache.getInstance();
        List<String> held = new ArrayList<String>();
        try {
            // fills the strong tier, so the next box goes to the weak one
            for (int i = 0; i < 200; i++) {
                held.add("t9-held-" + i);
                cache.cacheBox(held.get(i), new Box());
            }
            Box box = new Box();
            WeakReference<Box> spare = new WeakReference<Box>(box);
            // new String makes a key distinct from the interned literal, so the name can be
            // collected once only the cache refers to it; the literal would stay reachable through
            // the class's constants.
            cache.cacheBox(new String("t9-spare.xml"), box);
            // Drops the test's strong reference, leaving spare only to observe the box.
            box = null;
            // Up to 50 rounds of collection, lookup and a short pause, ending early once the box
            // is gone.
            for (int i = 0; i < 50 && spare.get() != null; i++) {
                System.gc();
                // a lookup lets the weak tier drop the entries whose model name is gone
                cache.getCached("t9-no-such-model.xml");
                Thread.sleep(20);
            }
            // The box was released.
            assertNull(spare.get());
        } finally {
            for (String modelName : held) {
                cache.removeCache(modelName);
            }
        }
    }
}
