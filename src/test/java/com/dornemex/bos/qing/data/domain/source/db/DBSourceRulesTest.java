/*
 * Checks three rules of the database source against tables that DBSourceJobsTest creates, reusing
 * its builders for entity JSON, counts and previews. One test builds an IN filter with 1001 values
 * and expects the count and the preview to apply it in memory. The other drives
 * DBSourceDelegateDomain with a connection factory that counts its calls, through structure,
 * preview, read and a background count.
 */
package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.db.impl.DBSourceDelegateDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.designtime.ModelDecoder;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static com.dornemex.bos.qing.data.domain.source.db.DBSourceJobsTest.MY;
import static com.dornemex.bos.qing.data.domain.source.db.DBSourceJobsTest.column;
import static com.dornemex.bos.qing.data.domain.source.db.DBSourceJobsTest.count;
import static com.dornemex.bos.qing.data.domain.source.db.DBSourceJobsTest.entity;
import static com.dornemex.bos.qing.data.domain.source.db.DBSourceJobsTest.preview;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The DB domain's rules: filters too long for SQL, the background count, and the facade with a
 * caller's connections.
 */
public class DBSourceRulesTest {

    /**
     * The tables are shared with DBSourceJobsTest and are created once before any test here runs.
     */
    @BeforeAll
    static void createTables() throws SQLException {
        DBSourceJobsTest.createTables();
    }

    /**
     * Dropped once, after every test of the class has run.
     */
    @AfterAll
    static void dropTables() throws SQLException {
        DBSourceJobsTest.dropTables();
    }

    /** An IN filter on unit_price (column `unit.price`) with 1001 values of which only 7 matches. */
    static String tooLongInFilter() {
        // The value list is itself a JSON string inside the filter's value field, hence the
        // escaped quotes; it starts with "7", then the loop adds 1000 through 1999, giving 1001
        // values.
        StringBuilder values = new StringBuilder("[\\\"7\\\"");
        for (int i = 0; i < 1000; i++) {
            values.append(",\\\"").append(1000 + i).append("\\\"");
        }
        return "[{\"property\":\"unit_price\",\"compareOp\":\"IN\",\"value\":\"" + values + "]\",\"valueMode\":\"Const\"}]";
    }

    @Test
    void filterTooLongForSqlIsAppliedInMemory() {
        // The last column spec maps property unit_price to a column whose name holds a dot, so the
        // filter has to be resolved by column name.
        String e = entity("t2_rule_e1", "t2_my_sales", "t2MYSQL", tooLongInFilter(), "id:INT", "unit_price:INT:unit.price");
        // The count selects the filter's columns by their column names, not the property names.
        assertEquals(1, count(e, MY));
        // No limit before the rows are filtered in memory.
        assertEquals("[3]", column(preview(e, MY, 1), 0).toString());
    }

    @Test
    void delegateUsesCallersConnectionsAndCountsParameterisedUserSql() throws Exception {
        // The decoded source gets a wrong password, so reads that succeed depend on the factory's
        // connections, which connect by MY_URL.
        DBSource source = (DBSource) ModelDecoder.decode(MY.replace("\"password\":\"\"", "\"password\":\"t2-wrong\""), AbstractSource.class);
        // A one-element array lets the anonymous factory raise the count while the variable itself
        // stays effectively final.
        final int[] calls = new int[1];
        DBSourceDelegateDomain delegate = new DBSourceDelegateDomain(source, new IConnectionFactory() {
            @Override
            public Connection getConnection(DBSource source) throws SQLException {
                calls[0]++;
                return DriverManager.getConnection(DBSourceJobsTest.MY_URL);
            }
        });
        QingContext context = new QingContext("tester");
        // Property 4 of the structure must report the dotted column name, read over a connection
        // from the factory.
        assertEquals("unit.price", delegate.getDesigntimeDataObject(context, "t2_my_sales").getEntities().get(0).getProperties().get(4).getAssociateName());

        Entites entites = ModelDecoder.decode(entity("t2_rule_e2", "t2_my_sql", "t2MYSQL", "[]", "id:INT", "region:STRING"), Entites.class);
        // The entity is built over the same source whose password was changed, so the preview and
        // read below go through the delegate's factory.
        RuntimeEntity runtimeEntity = new RuntimeEntity(entites.getEntities().get(0), null, source, context, "tester");
        runtimeEntity.init(null);
        PreviewDataModel preview = delegate.getPreviewData(context, runtimeEntity, 10);
        assertEquals(3, preview.getData().size());
        assertEquals("west", preview.getData().get(1)[1]);

        // The background count binds the user SQL's own value ahead of the filter values.
        final List<Object[]> rows = new ArrayList<Object[]>();
        // The total starts at -1, and the loop below uses a negative total to mean the count has
        // not finished.
        ProgressProcessor progress = new ProgressProcessor(-1);
        delegate.extractData(context, rows::add, runtimeEntity, progress);
        assertEquals(3, rows.size());
        // The count runs in the background, so this polls every 20 ms for at most 100 rounds,
        // about two seconds, until a total is set.
        for (int i = 0; i < 100 && progress.getTotalRows() < 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, progress.getTotalRows());
        // One connection each: the structure, the preview, the read and the background count.
        assertEquals(4, calls[0]);
    }
}
