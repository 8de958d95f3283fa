/*
 * Holds a design-time data model and moves it to and from a versioned "Data" XML element. The
 * model has sources, entities, relations between entities, inner relations of union entities and
 * an extract schedule. fromFile reads the root element through a file visitor and passes it to
 * fromXml. fromXml rebuilds each list in a fixed order, so sources that cannot be built can prune
 * entities, and pruned entities drop their relations. copy uses the same toXml/fromXml pair, and
 * collectMacroUid walks sources and entity filters for macro references.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.util.SourceFactory;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.AbstractQingFileType;
import com.dornemex.bos.qing.macro.domain.DesignTimeMacroRegister;
import com.dornemex.bos.qing.macro.domain.ICollectBizMetaSourceRefMacro;
import com.dornemex.bos.qing.macro.domain.IMacroRefable;
import com.dornemex.bos.qing.macro.util.MacroFormatHelper;
import com.dornemex.bos.qing.schedule.exception.ScheduleModelParseException;
import com.dornemex.bos.qing.schedule.model.Schedule;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class Box implements IMacroRefable {

    /**
     * Parsed as an int and compared with the model's version attribute in checkVersion, and
     * written onto each serialized root, so it must stay a string of digits.
     */
    private static final String VERSION = "20170616";
    private List<AbstractSource> sources;
    private List<AbstractEntity> entities;
    private List<Relation> relations;
    private List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations;
    private Schedule schedule;
    /**
     * Only set, to TRUE, by checkVersion when the model's version is numerically larger than
     * VERSION. It is only read in fromXml's catch blocks, to reword the parse error.
     */
    private Boolean tooMordern;

    /*---------------------------------------------------Getters/Setters-----------------------------------------------*/
    public List<AbstractSource> getSources() {
        return sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        this.entities = entities;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setBizUnionInnerEntityRelations(List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations) {
        this.bizUnionInnerEntityRelations = bizUnionInnerEntityRelations;
    }

    /*----------------------------------------------------Public Methods-----------------------------------------------*/
    public IXmlElement toXml() {
        // Every container node is created even when its list is null, so the output always holds
        // all five children and fromXml finds them by name.
        IXmlElement nodeSources = XmlUtil.createNode("Sources");
        if (sources != null) {
            for (AbstractSource source : sources) {
                IXmlElement nodeSource = source.toXml();
                nodeSources.addChild(nodeSource);
            }
        }

        IXmlElement nodeEntities = XmlUtil.createNode("Entities");
        if (entities != null) {
            for (AbstractEntity entity : entities) {
                IXmlElement element = entity.toXml();
                // An entity may serialize to null; such entities are left out of the file and
                // vanish after a round trip.
                if(null != element) {
                    nodeEntities.addChild(element);
                }
            }
        }

        IXmlElement nodeRelations = XmlUtil.createNode("Relations");
        if (relations != null) {
            for (Relation relation : relations) {
                nodeRelations.addChild(relation.toXml());
            }
        }

        IXmlElement bizEntityInnerRelations = XmlUtil.createNode("UnionEntityInnerRelations");
        if(bizUnionInnerEntityRelations != null) {
            for (BizUnionInnerEntityRelations innerRelations : bizUnionInnerEntityRelations) {
                bizEntityInnerRelations.addChild(innerRelations.toXml());
            }
        }

        IXmlElement nodeSchedule = XmlUtil.createNode("ExtractSchedule");
        if (schedule != null) {
            schedule.toXml(nodeSchedule);
        }

        IXmlElement xml = XmlUtil.createNode("Data");
        xml.setAttribute("version", VERSION);
        xml.addChild(nodeSources);
        xml.addChild(nodeSchedule);
        xml.addChild(nodeEntities);
        xml.addChild(nodeRelations);
        xml.addChild(bizEntityInnerRelations);
        return xml;
    }

    public List<BizUnionInnerEntityRelations> getBizUnionInnerEntityRelations() {
        return bizUnionInnerEntityRelations;
    }

    /**
     * The stream is closed in every case before the model is parsed. An I/O or XML failure is
     * wrapped in ModelParseException. fromXml runs outside the try, so its own exceptions pass
     * through unchanged.
     */
    public void fromFile(AbstractQingFileType qingFileType, String fileName, boolean isRemoveUnknownSourceNames) throws ModelParseException {
        IXmlElement contentElement = null;
        IQingFileVisitor fileVisitor = FileFactory.newFileVisitor(qingFileType, fileName);
        InputStream inputStream = null;
        try {
            inputStream = fileVisitor.getInputStream();
            contentElement = XmlUtil.loadRootElement(inputStream);
        } catch (Exception e) {
            throw new ModelParseException(e);
        } finally {
            CloseUtil.close(inputStream);
        }
        this.fromXml(contentElement, isRemoveUnknownSourceNames);
    }

    public void fromXml(IXmlElement xml, boolean isRemoveUnknownSourceNames) throws ModelParseException {
        String modelVersion = xml.getAttribute("version");
        // Runs before any list is replaced, so a non-numeric or absent version aborts with the
        // current model untouched. A newer version only flags tooMordern, and parsing is still
        // attempted.
        this.checkVersion(modelVersion);

        try {
            // Sources are parsed first because the names of sources the factory cannot build feed
            // the entity step below.
            sources = new ArrayList<AbstractSource>();
            IXmlElement nodeSources = xml.getChild("Sources");

            List<IXmlElement> listSourceAndPlan = nodeSources.getChildren();
            Iterator<IXmlElement> itSources = listSourceAndPlan.iterator();
            Set<String> unknownSourceNames = new HashSet<String>();
            while (itSources.hasNext()) {
                IXmlElement nodeSource = itSources.next();

                AbstractSource source = SourceFactory.instanceFromXml(nodeSource);
                if (source != null) {
                    source.fromXml(nodeSource);
                    sources.add(source);
                } else {
                    // With the flag false the source is dropped and its name is not recorded, so
                    // the entity step receives no name for it.
                    if (isRemoveUnknownSourceNames)
                        unknownSourceNames.add(AbstractSource.getSourceName(nodeSource));
                    continue;
                }
            }

            entities = new ArrayList<AbstractEntity>();
            IXmlElement nodeEntities = xml.getChild("Entities");
            Iterator<IXmlElement> itEntities = nodeEntities.getChildren().iterator();
            Set<String> ignorEntityNames = new HashSet<String>();
            while (itEntities.hasNext()) {
                IXmlElement nodeEntity = itEntities.next();
                AbstractEntity entity = AbstractEntity.create(nodeEntity);
                entity.fromXml(nodeEntity, unknownSourceNames);
                // When isIgnore returns true for entity E, E is not added and its name is recorded
                // for the relation filter below.
                if (!entity.isIgnore(unknownSourceNames)) {
                    entities.add(entity);
                } else {
                    //ignore entity; relations referring to it are dropped below
                    ignorEntityNames.add(entity.getName());
                }
            }

            relations = new ArrayList<Relation>();
            IXmlElement nodeRelations = xml.getChild("Relations");
            Iterator<IXmlElement> itRelations = nodeRelations.getChildren().iterator();
            while (itRelations.hasNext()) {
                IXmlElement nodeRelation = itRelations.next();
                Relation relation = new Relation();
                relation.fromXml(nodeRelation);
                // With E ignored, a relation from A to E and one from E to B are both dropped,
                // while one from A to B stays.
                if (!ignorEntityNames.contains(relation.getFromEntity())
                        && !ignorEntityNames.contains(relation.getToEntity())) {
                    relations.add(relation);
                }
            }
            bizUnionInnerEntityRelations = new ArrayList<BizUnionInnerEntityRelations>();
            IXmlElement unionRelations = xml.getChild("UnionEntityInnerRelations");
            // This node is optional, so models written without it load with an empty list instead
            // of failing.
            if(null != unionRelations) {
                Iterator<IXmlElement> relationGroupElementIt = unionRelations.getChildren().iterator();
                while(relationGroupElementIt.hasNext()) {
                    IXmlElement innerRelationsElement = relationGroupElementIt.next();
                    BizUnionInnerEntityRelations innerRelations = new BizUnionInnerEntityRelations();
                    innerRelations.fromXml(innerRelationsElement);
                    bizUnionInnerEntityRelations.add(innerRelations);
                }
            }

            schedule = loadExtractSchedule(xml);
        } catch (ModelParseException ex) {
            if (Boolean.TRUE.equals(tooMordern)) {
                throw new ModelParseException("Maybe the persistent model:" + modelVersion + " is too mordern to parse. Runtime env:" + VERSION, ex);
            } else {
                throw ex;
            }
        } catch (ScheduleModelParseException ex) {
            if (Boolean.TRUE.equals(tooMordern)) {
                throw new ModelParseException("Maybe the persistent model:" + modelVersion + " is too mordern to parse. Runtime env:" + VERSION, ex);
            } else {
                throw new ModelParseException("ScheduleModel parse fail", ex);
            }
        }
    }

    private void checkVersion(String version) throws ModelParseException {
        // Integer.parseInt throws NumberFormatException for null too, so a missing attribute is
        // reported as "Invalid version: null". An equal or lower model version leaves tooMordern
        // as it was.
        int runtimeVersion = Integer.parseInt(VERSION);
        int modelVersion;
        try {
            modelVersion = Integer.parseInt(version);
        } catch (NumberFormatException ex) {
            throw new ModelParseException("Invalid version: " + version);
        }

        if (modelVersion > runtimeVersion) {
            tooMordern = Boolean.TRUE;
        }
    }

    /**
     * Static, so a schedule can be read from a Data element without building a Box. A new Schedule
     * is filled from the ExtractSchedule child on each call.
     */
    public static Schedule loadExtractSchedule(IXmlElement xml) throws ScheduleModelParseException {
        IXmlElement nodeSchedule = xml.getChild("ExtractSchedule");
        Schedule schedule = new Schedule();
        schedule.fromXml(nodeSchedule);
        return schedule;
    }

    /**
     * Linear scan returning the first source whose name equals sourceName, or null when none does.
     * sources must already be set, as after fromXml.
     */
    public AbstractSource getSource(String sourceName) {
        for (AbstractSource source : sources) {
            if (source.getName().equals(sourceName))
                return source;
        }
        return null;
    }


    //Copies the box through an XML round trip
    public Box copy() {
        // If fromXml fails, the error is only logged and the new box is returned with whatever
        // fields fromXml had assigned so far. The flag false means unbuildable sources are dropped
        // without naming them to the entity step.
        Box box = new Box();
        IXmlElement element = this.toXml();
        try {
            box.fromXml(element, false);
        } catch (ModelParseException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return box;
    }

    /**
     * Appends, in this order: macro pattern matches in each user SQL of DB sources, ids from the
     * registered collector for business-metadata sources, and the value of each entity filter
     * whose mode is MacroVar. Duplicates are kept.
     */
    public List<String> collectMacroUid() {
        List<String> uidsInBox = new ArrayList<String>(10);
        for (AbstractSource source : sources) {
            if(source instanceof DBSource) {
                List<DBSource.UserSQL> userSQLs = ((DBSource)source).getUserSqls();
                if(userSQLs != null){
                    for (DBSource.UserSQL userSQL : userSQLs) {
                        String sql = userSQL.getContent();
                        uidsInBox.addAll(getUidInBoxFromUserSQL(sql));
                    }
                }
            } else if(source instanceof AbstractBizMetaSource) {
                ICollectBizMetaSourceRefMacro collector = DesignTimeMacroRegister.getBizMetaSourceMacroRefCollector();
                List<String> collectedIds = collector.collectMacroUId((AbstractBizMetaSource)source);
                uidsInBox.addAll(collectedIds);
            }
        }

        for(AbstractEntity entity : entities) {
            List<FilterItem> filterItems = entity.getFilters();
            for(FilterItem filterItem : filterItems) {
                ValueMode valueMode = filterItem.getValueMode();
                if(valueMode == ValueMode.MacroVar) {
                    uidsInBox.add(filterItem.getValue());
                }
            }
        }
        return uidsInBox;
    }

    /**
     * Each whole match is returned as written, in order of occurrence; SQL with no match gives an
     * empty list.
     */
    private List<String> getUidInBoxFromUserSQL(String sql) {
        Matcher matcher = MacroFormatHelper.matcher(sql);
        List<String> list = new ArrayList<String>(10);
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }
}
