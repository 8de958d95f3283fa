/*
 * Runs one model through the extract path and then the direct path, printing the rows of its first
 * entity each time. main binds a request context, loads the model named by the first argument and
 * fixes it. It then extracts that entity into a temporary QS file and points a visitor at that
 * file. printRows builds a data model from the box and a visitor map, opens an iterator over the
 * entity's properties and prints each row as name=value pairs. The second pass marks the entity
 * direct and passes an empty visitor map, so it reads the live source instead of the file.
 */
import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.domain.visitor.BoxDataSourceWrap;
import com.dornemex.bos.qing.data.domain.visitor.DSModelBuilder;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.runtime.process.FixProcesser;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.data.service.EntityDataServiceFactory;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DSMetaProperty;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The server engines' part, as the host does it: java -cp $J:. EngineExample MODEL_NAME (the name
 * saveModel printed). Loads and fixes the model, extracts its first entity into a QS file, then
 * prints the entity's rows through DSModelBuilder and BoxDataSourceWrap, first in extract mode over
 * that file, then in direct mode over the live source (only database sources are read live).
 */
public class EngineExample {

    public static void main(String[] args) throws Exception {
        // Binds a context with a random client id to this thread, as the host does before it calls
        // a service.
        ServerRequestInvokeContext.set(new ServerRequestInvokeContext(UUID.randomUUID().toString()));
        QingContext qingContext = new QingContext("designer");
        Box box = new Box();
        // The model name is args[0], so running without an argument fails here with
        // ArrayIndexOutOfBoundsException.
        box.fromFile(QingPersistentFileType.DATAMODELING_DS, args[0], true);
        // repairs the model against its live sources, as the analysis engine does before it reads
        FixProcesser.fixBoxForAnalysis(qingContext, box);
        AbstractEntity entity = box.getEntities().get(0);

        // Sources and Entites wrap the box's lists only to produce the name-keyed maps the extract
        // context needs.
        Sources sources = new Sources();
        sources.setSources(box.getSources());
        Entites entites = new Entites();
        entites.setEntities(box.getEntities());
        // The temp file's name is reused below to open a visitor over the same DS_CACHE file, so
        // both calls must use the same file type.
        IQingFile qsFile = FileFactory.newTempFile(QingTempFileType.DS_CACHE);
        EntityExtractContext extract = new EntityExtractContext();
        extract.setDataFile(qsFile);
        extract.setSourcesMap(sources.getSourceMap());
        extract.setEntityNamesMap(entites.getEntityMap());
        extract.setQingContext(qingContext);
        extract.setOwnerId("designer");
        // Writes the entity's rows into qsFile; this must finish before the QS visitor below reads
        // the file.
        EntityDataServiceFactory.newDataService(entity).extractEntityData(extract);

        // Visitors are keyed by a set of entity names; here a single key, the entity's own name,
        // maps to a reader over the extracted file.
        Map<Set<String>, AbstractSingleDataSourceVisitor> visitors = new HashMap<Set<String>, AbstractSingleDataSourceVisitor>();
        visitors.put(Collections.singleton(entity.getName()), new QSDataSourceVisitor(FileFactory.newFileVisitor(QingTempFileType.DS_CACHE, qsFile.getName())));
        System.out.println("extract mode:");
        printRows(qingContext, box, entity.getName(), visitors);
        // The direct flag is set on the shared entity object, so this pass goes with an empty
        // visitor map and nothing points at the extracted file.
        entity.setDirectModel(true);
        System.out.println("direct mode:");
        printRows(qingContext, box, entity.getName(), new HashMap<Set<String>, AbstractSingleDataSourceVisitor>());
        // Exits with status 0 as soon as both passes are printed, without waiting for any other
        // non-daemon threads still alive.
        System.exit(0);
    }

    /**
     * Builds a fresh DSModelBuilder and BoxDataSourceWrap for each call, so the two passes share
     * no model state apart from the box and its entity.
     */
    private static void printRows(QingContext qingContext, Box box, String entityName, Map<Set<String>, AbstractSingleDataSourceVisitor> visitors) throws Exception {
        DSModelBuilder builder = new DSModelBuilder(box, visitors);
        BoxDataSourceWrap wrap = new BoxDataSourceWrap(qingContext, "example", builder.getSourceMap(), builder.getEntityMap(),
                box.getRelations(), "designer", builder.getErEntityMap(), visitors);
        // A LinkedHashSet keeps the ER entity's property order, so the printed columns follow it
        // and repeated names are printed once.
        Set<DSFieldKey> fields = new LinkedHashSet<DSFieldKey>();
        for (DSMetaProperty property : builder.getErEntityMap().get(entityName).getProperties()) {
            fields.add(new DSFieldKey(entityName, property.getName()));
        }
        IDataIterator iterator = wrap.get(Collections.singleton(entityName)).iterator();
        iterator.init(fields, null, null);
        while (iterator.hasNextRow()) {
            Map<String, Object> row = iterator.nextRow();
            List<String> values = new ArrayList<String>(fields.size());
            for (DSFieldKey field : fields) {
                // Rows are keyed by each field's full name from toFullName, not by the bare
                // property name.
                Object value = row.get(field.toFullName());
                // Calendar values print in year-month-day form (%tF); all other values use their
                // toString, and null prints as "null".
                values.add(field.getPropertyName() + "=" + (value instanceof Calendar ? String.format("%tF", value) : value));
            }
            System.out.println("  " + String.join(", ", values));
        }
        iterator.close();
    }
}
