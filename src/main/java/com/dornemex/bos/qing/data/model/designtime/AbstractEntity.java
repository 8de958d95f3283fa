/*
 * Holds the design-time description of an entity and turns it into an XML element and back. The
 * description covers names, properties, tree-node properties, sub-views, view items, filters,
 * column-to-row properties and a layout rectangle. toXml writes the common attributes and child
 * elements, then calls subToXml so the subclass can add its own. fromXml reads them in a fixed
 * order, checks the required attributes and runs formula handling when any property is a
 * calculation, then calls subFromXml. create picks the subclass from the element name. The
 * transient parentEntity links form a chain that getTopParent walks to its root.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.annotations.FieldPersistable;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;
import com.dornemex.bos.qing.data.model.runtime.IPropertyFilter;
import com.dornemex.bos.qing.data.model.runtime.process.FixEntityColumnToRowProcess;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractEntity {
    private String name;
    private String alias;
    private String associateName;
    /**
     * setProperties replaces null with an empty list, so lookups such as getProperty and the loop
     * in toXml iterate this list without a null check; fromXml replaces it with a new list sized
     * to the child count.
     */
    private List<Property> properties = new ArrayList<Property>();
    /**
     * Stays null until set or read from XML; toXml writes a Parilds element only when it is
     * non-null, so an empty list still produces an empty Parilds element.
     */
    private List<Parild> parilds;

    /**
     * Created lazily by addSubView; toXml writes EntitySubViews only when this list is non-null
     * and non-empty.
     */
    private List<EntitySubView> subViews = null;

    private List<AbstractDMViewItem> viewItems = null;

    /**
     * Kept non-null the same way as properties: setFilters swaps null for an empty list.
     */
    private List<FilterItem> filters = new ArrayList<FilterItem>();

    /**
     * hasDirectModel returns this flag and hasExtractModel returns its negation, so exactly one of
     * them is true; it is always written to XML as "true" or "false".
     */
    private boolean directModel = false;// 无默认关系的模式

    private Design design;

    private String parentName;

    private String unionLinkageName;

    /**
     * Null when the XML has no ColumnToRowProperties element; fromXml uses whether it is null to
     * decide which property list formula handling runs over.
     */
    private List<ColumnToRowProperty> columnToRowProperties;

    private String title;

    private String commentInfo;

    /**
     * 父子实体加载使用的树逻辑
     */
    @FieldPersistable(false)
    private List<TreeProperty> treeNodeProperties;

    {
        // The instance initializer gives every new entity a non-null list, and getTreeProperty
        // iterates this field directly, so it relies on that.
        treeNodeProperties = new ArrayList<TreeProperty>();
    }

    /**
     * Replaced only through setErrorInfo, and only when the new value reports a higher priority
     * than the current one.
     */
    private EntityErrorInfo errorInfo;

    /**
     * Transient and not written by toXml; it is set only through setParentEntity and is followed
     * upward by getTopParent.
     */
    private transient AbstractEntity parentEntity;

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public abstract EntityType getEntityType();

    public AbstractEntity getParentEntity() {
        return parentEntity;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentEntity(AbstractEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public void setTreeNodeProperties(List<TreeProperty> treeNodeProperties) {
        this.treeNodeProperties = treeNodeProperties;
    }

    public List<TreeProperty> getTreeNodeProperties() {
        return this.treeNodeProperties;
    }

    /**
     * Linear search that returns the first tree property whose name equals the argument, or null
     * when none matches.
     */
    public TreeProperty getTreeProperty(String treePropName) {
        for (TreeProperty treeProperty : treeNodeProperties) {
            if (treeProperty.getName().equals(treePropName)) {
                return treeProperty;
            }
        }
        return null;
    }

    public final String getAssociateName() {
        return associateName;
    }

    public final void setAssociateName(final String associateName) {
        this.associateName = associateName;
    }

    public final String getAlias() {
        return alias;
    }

    public final void setAlias(final String alias) {
        this.alias = alias;
    }

    public final List<Property> getProperties() {
        return properties;
    }

    /**
     * Null becomes a new empty list so that later iteration over properties cannot fail on a
     * missing list.
     */
    public final void setProperties(final List<Property> properties) {
        if (null == properties) {
            this.properties = new ArrayList<Property>();
        } else {
            this.properties = properties;
        }
    }

    public EntityErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    public final List<Parild> getParilds() {
        return parilds;
    }

    public final void setParilds(final List<Parild> parilds) {
        this.parilds = parilds;
    }

    public List<EntitySubView> getSubViews() {
        return subViews;
    }

    public void setSubViews(List<EntitySubView> subViews) {
        this.subViews = subViews;
    }

    public void addSubView(EntitySubView subView) {
        if (this.subViews == null) {
            this.subViews = new ArrayList<EntitySubView>();
        }
        this.subViews.add(subView);
    }

    public void removeSubView(EntitySubView removeDMEntitySubView) {
        if (this.subViews != null) {
            this.subViews.remove(removeDMEntitySubView);
        }
    }

    public List<AbstractDMViewItem> getViewItems() {
        return viewItems;
    }

    public void setViewItems(List<AbstractDMViewItem> viewItems) {
        this.viewItems = viewItems;
    }

    public void removeViewItem(AbstractDMViewItem removeDMViewItem) {
        if (this.viewItems != null) {
            this.viewItems.remove(removeDMViewItem);
        }
    }

    public void addViewItem(AbstractDMViewItem addDMViewItem) {
        if (this.viewItems == null) {
            this.viewItems = new ArrayList<AbstractDMViewItem>();
        }
        this.viewItems.add(addDMViewItem);
    }

    /**
     * Creates the list on first use, then appends the given items in their order.
     */
    public void addViewItems(List<? extends AbstractDMViewItem> addDMViewItems) {
        if (this.viewItems == null) {
            this.viewItems = new ArrayList<AbstractDMViewItem>();
        }
        this.viewItems.addAll(addDMViewItems);
    }

    public final List<FilterItem> getFilters() {
        return filters;
    }

    public final void setFilters(final List<FilterItem> filters) {
        if (null == filters) {
            this.filters = new ArrayList<FilterItem>();
        } else {
            this.filters = filters;
        }
    }

    /**
     * The base class reports false.
     */
    public boolean isUnion() {
        return false;
    }

    /**
     * Follows parent links until one is null. For a chain where C's parent is B and B's parent is
     * A, calling this on C returns A; an entity with no parent returns itself.
     */
    public AbstractEntity getTopParent() {
        AbstractEntity temp = this;
        while (null != temp.getParentEntity()) {
            temp = temp.getParentEntity();
        }
        return temp;
    }

    public boolean hasDirectModel() {
        return directModel;
    }

    public boolean hasExtractModel() {
        // Always the opposite of hasDirectModel.
        return !directModel;
    }

    public void setDirectModel(boolean directModel) {
        this.directModel = directModel;
    }

    /**
     * Called as the last step of toXml, after all common attributes and children are on the node.
     */
    protected abstract void subToXml(IXmlElement node);

    /**
     * Called as the last step of fromXml, after the common attributes and children have been read
     * into this entity.
     */
    protected abstract void subFromXml(IXmlElement node, Set<String> unknownSourceNames)
            throws ModelParseException;

    /**
     * 判断该实体是否为联合发布单元实体
     */
    public abstract boolean isUnionUnitEntity();

    protected boolean isPropertyExist() {
        return null != properties && !properties.isEmpty();
    }

    /**
     * Returns true as soon as one entry is empty. For example, {"a", ""} gives true, while an
     * empty array gives false.
     */
    protected boolean existNullAttributeValue(String[] attrs) {
        for (String attr : attrs) {
            if (StringUtils.isEmpty(attr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取父实体名称，用于实体间关联的情况
     * 
     * @return
     */
    public final String getParentName() {
        return parentName;
    }

    /**
     * 获取联合表联动字段名称，目前只用于和联合表的情况
     * 
     * @return
     */
    public String getUnionLinkageName() {
        return unionLinkageName;
    }

    public void setUnionLinkageName(String unionLinkageName) {
        this.unionLinkageName = unionLinkageName;
    }

    /**
     * 设置父实体名称，用于实体间关联的情况
     */
    public final void setParentName(final String parentName) {
        this.parentName = parentName;
    }

    public Design getDesign() {
        return design;
    }

    protected boolean isRealDataEntity() {
        return false;
    }

    /**
     * Returns the first property whose associate name equals the argument, or null when none does.
     */
    public Property getPropertyByAssociateName(String propAssociateName) {
        for (Property prop : properties) {
            if (prop.getAssociateName().equals(propAssociateName)) {
                return prop;
            }
        }
        return null;
    }

    public Property getProperty(String propName) {
        for (Property prop : properties) {
            if (prop.getName().equals(propName)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Despite the plural name, returns only the first property the filter accepts, or null when
     * the filter accepts none.
     */
    public Property getProperties(IPropertyFilter filter) {
        for (Property prop : properties) {
            if (filter.doFilter(prop)) {
                return prop;
            }
        }
        return null;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("Entity");
        node.setAttribute("name", name);
        node.setAttribute("alias", alias);
        node.setAttribute("associateName", associateName);

        if (parentName != null) {
            node.setAttribute("parentName", parentName);
        }

        if (design != null) {
            IXmlElement nodeDesign = design.toXml();
            nodeDesign.setName("Design");
            node.addChild(nodeDesign);
        }
        IXmlElement nodeProperties = XmlUtil.createNode("Properties");
        for (Property property : properties) {
            // Properties marked invalid for the parent, or not supported by the data model, are
            // left out, so they do not survive a toXml/fromXml round trip.
            if (!property.isInvalidForParent() && property.isDataModelSupported()) {
                nodeProperties.addChild(property.toXml());
            }
        }
        node.addChild(nodeProperties);

        if (parilds != null) {
            IXmlElement nodeParilds = XmlUtil.createNode("Parilds");
            for (Parild parild : parilds) {
                nodeParilds.addChild(parild.toXml());
            }
            node.addChild(nodeParilds);
        }

        // Sub-views whose own toXml returns null are skipped, but the container element is still
        // added.
        if (subViews != null && subViews.size() > 0) {
            IXmlElement subViews = XmlUtil.createNode("EntitySubViews");
            for (EntitySubView subView : this.subViews) {
                IXmlElement element = subView.toXml();
                if (element != null) {
                    subViews.addChild(element);
                }
            }
            node.addChild(subViews);

        }
        // View items are written the same way: null elements are skipped, and nothing is written
        // when the list is null or empty.
        if (viewItems != null && viewItems.size() > 0) {
            IXmlElement viewItems = XmlUtil.createNode("ViewItems");
            for (AbstractDMViewItem item : this.viewItems) {
                IXmlElement element = item.toXml();
                if (element != null) {
                    viewItems.addChild(element);
                }
            }
            node.addChild(viewItems);
        }
        if (filters != null && filters.size() > 0) {
            IXmlElement nodeFilters = XmlUtil.createNode("Filters");
            for (FilterItem filter : filters) {
                nodeFilters.addChild(filter.toXml());
            }
            node.addChild(nodeFilters);
        }
        
        if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
            IXmlElement nodeColumnToRowProperties = XmlUtil.createNode("ColumnToRowProperties");
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                nodeColumnToRowProperties.addChild(columnToRowProperty.toXml());
            }
            node.addChild(nodeColumnToRowProperties);
        }

        // Written after all children, as the attribute fromXml reads back, defaulting to false
        // when absent.
        node.setAttribute("directModel", String.valueOf(directModel));
        // The subclass adds its own content to the same node last, so it can rely on the common
        // content already being present.
        subToXml(node);
        return node;
    }

    public void setErrorInfo(EntityErrorInfo entityErrorInfo) {
        // Keeps the current error unless the new one has higher priority, so a lower-priority
        // error reported later does not hide an earlier, more important one.
        if (entityErrorInfo.isHigherPriority(this.errorInfo)) {
            this.errorInfo = entityErrorInfo;
        }
    }

    /**
     * Reads attributes and children in a fixed order. Name, alias and associate name are read
     * first and checked before anything else. Column-to-row properties are read before formulas
     * are handled, because formula handling depends on whether they exist. The subclass hook runs
     * last.
     */
    public final void fromXml(final IXmlElement node, Set<String> unknownSourceNames)
            throws ModelParseException {
        name = node.getAttribute("name");
        alias = node.getAttribute("alias");

        associateName = node.getAttribute("associateName");

        // Every entity needs a name and an alias. associateName is required only when
        // isRealDataEntity returns true, which the base class never does.
        if (null == name || null == alias) {
            throw new ModelParseException("Entity's name and alias must be not null.");
        }
        if (isRealDataEntity() && null == associateName) {
            throw new ModelParseException("Entity's associateName must be not null.");
        }

        parentName = node.getAttribute("parentName");

        // Runs before any child element is read, so a subclass can take root attributes first; the
        // base implementation does nothing.
        attrFromRootElement(node);

        IXmlElement nodeDesign = node.getChild("Design");
        if (null != nodeDesign) {
            design = new Design();
            design.fromXml(nodeDesign);
        }

        // 用于判断字段是否存在公式
        boolean hasAnyCalculation = false;
        IXmlElement nodeProperties = node.getChild("Properties");
        // Replaces any existing properties with a list sized to the number of Property child
        // elements.
        properties = new ArrayList<Property>(nodeProperties.getChildren().size());
        for (IXmlElement nodeProperty : nodeProperties.getChildren()) {
            Property property = new Property();
            property.fromXml(nodeProperty);
            properties.add(property);
            // Once one property reports a calculation the flag stays true; it is the only trigger
            // for formula handling below.
            if (!hasAnyCalculation && property.isCalculation()) {
                hasAnyCalculation = true;
            }
        }
        
        IXmlElement nodeColumnToRowProperties = node.getChild("ColumnToRowProperties");
        if (nodeColumnToRowProperties != null) {
            // The capacity of 10 only sets the initial allocation and does not limit how many
            // entries are read.
            columnToRowProperties = new ArrayList<ColumnToRowProperty>(
                    10);
            for (IXmlElement nodeColumnToRowProperty : nodeColumnToRowProperties
                    .getChildren()) {
                ColumnToRowProperty columnToRowProperty = new ColumnToRowProperty();
                columnToRowProperty.fromXml(nodeColumnToRowProperty);
                columnToRowProperties.add(columnToRowProperty);
            }
        }
        
        // With no calculation properties, formula handling is skipped entirely. With column-to-row
        // properties present, a copy of properties is passed to FixEntityColumnToRowProcess and
        // then to FormulaHelper, so the entity's own properties list is not the one handed to
        // processProperties.
        if(hasAnyCalculation){
        	if (columnToRowProperties != null) {
        		List<Property> allProperties = new ArrayList<Property>();
        		allProperties.addAll(properties);
        		FixEntityColumnToRowProcess.processProperties(
                    columnToRowProperties, allProperties);
                FormulaHelper.handleAll(allProperties);
            } else {
            	FormulaHelper.handleAll(properties);
            }
        }
        
        IXmlElement nodeParilds = node.getChild("Parilds");
        if (null != nodeParilds) {
            parilds = new ArrayList<Parild>(nodeParilds.getChildren().size());
            for (IXmlElement nodeParild : nodeParilds.getChildren()) {
                Parild parild = new Parild();
                parild.fromXml(nodeParild);
                parilds.add(parild);
            }
        }

        IXmlElement nodeEntitySubViews = node.getChild("EntitySubViews");
        if (null != nodeEntitySubViews) {
            subViews = new ArrayList<EntitySubView>(nodeEntitySubViews.getChildren().size());
            for (IXmlElement nodeEntitySubView : nodeEntitySubViews.getChildren()) {
                EntitySubView entitySubView = new EntitySubView();
                entitySubView.fromXml(nodeEntitySubView);
                subViews.add(entitySubView);
            }
        }

        IXmlElement nodeViewItems = node.getChild("ViewItems");
        if (null != nodeViewItems) {
            this.viewItems = new ArrayList<AbstractDMViewItem>(nodeViewItems.getChildren().size());
            for (IXmlElement nodeitViewItem : nodeViewItems.getChildren()) {
                // AbstractDMViewItem.create chooses the concrete item from the element, and
                // fromXml then fills it from the same element.
                AbstractDMViewItem abstractViewItem = AbstractDMViewItem.create(nodeitViewItem);
                abstractViewItem.fromXml(nodeitViewItem);
                this.viewItems.add(abstractViewItem);
            }
        }
        IXmlElement nodeFilters = node.getChild("Filters");
        if (nodeFilters != null) {
            filters = new ArrayList<FilterItem>(nodeFilters.getChildren().size());
            for (IXmlElement nodeFilter : nodeFilters.getChildren()) {
                FilterItem fileter = new FilterItem();
                fileter.fromXml(nodeFilter);
                filters.add(fileter);
            }
        }

        // A missing attribute means false. Boolean.parseBoolean returns true only for "true" in
        // any letter case, so any other text also gives false.
        String directModelString = node.getAttribute("directModel");
        if (null == directModelString) {
            directModel = false;// 兼容已有版本,默认有关系模式。
        } else {
            directModel = Boolean.parseBoolean(directModelString);
        }

        // The subclass reads its own content last, after all common fields are populated.
        subFromXml(node, unknownSourceNames);
    }

    /**
     * Base hook called by fromXml before any child element is read.
     */
    protected void attrFromRootElement(IXmlElement rootNode) {
        // do nothing
    }

    public boolean isIgnore(Set<String> unknownSourceNames) {
        return false;
    }

    public boolean isInvalid() {
        return false;
    }

    public List<ColumnToRowProperty> getColumnToRowProperties() {
        return columnToRowProperties;
    }

    public void setColumnToRowProperties(
            List<ColumnToRowProperty> columnToRowProperties) {
        this.columnToRowProperties = columnToRowProperties;
    }

    /**
     * An element named "UnionEntity" in any letter case yields a UnionEntity, and any other name
     * yields an Entity. The result is empty until the caller passes the same node to fromXml.
     */
    public static AbstractEntity create(IXmlElement node){
        if (node.getName().equalsIgnoreCase("UnionEntity")) {
            return new UnionEntity();
        }
        return new Entity();
    }
   

    /**
     * Layout rectangle of the entity. Its toXml names the element "Node", and AbstractEntity.toXml
     * renames it to "Design" before adding it.
     */
    public static class Design {
        private int x;
        private int y;
        private int width;
        private int height;

        public IXmlElement toXml() {
            IXmlElement node = XmlUtil.createNode("Node");
            node.setAttribute("x", Integer.toString(x));
            node.setAttribute("y", Integer.toString(y));
            node.setAttribute("width", Integer.toString(width));
            node.setAttribute("height", Integer.toString(height));

            return node;
        }

        /**
         * All four attributes must be integers. A missing or non-numeric one makes
         * Integer.parseInt throw NumberFormatException, which is rethrown as ModelParseException.
         * Fields parsed before the failing attribute keep their new values.
         */
        public void fromXml(IXmlElement node) throws ModelParseException {
            try {
                x = Integer.parseInt(node.getAttribute("x"));
                y = Integer.parseInt(node.getAttribute("y"));
                width = Integer.parseInt(node.getAttribute("width"));
                height = Integer.parseInt(node.getAttribute("height"));
            } catch (NumberFormatException ex) {
                throw new ModelParseException("Parse Entity's designing rectange error.", ex);
            }
        }
    }
}
