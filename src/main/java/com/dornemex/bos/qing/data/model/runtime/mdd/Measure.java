/*
 * Describes a measure with a data type, an aggregator and a visibility flag, registered with its
 * Member superclass, and converts itself into one design-time Property. Cube.toDM calls toDM for
 * each measure. Unlike levels, the property's type comes from the measure's Datatype.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.HashMap;

public class Measure extends Member {

    private final String name;
    private final String displayName;
    private final Datatype datatype;
    private final Aggregator aggregator;
    private final boolean visible;

  /**
   * The superclass type is FORMULA only when the aggregator is CALCULATED, and MEASURE otherwise.
   */
  public Measure(String name, String displayName, String formatString, String parentUniqueName, 
    Datatype datatype, Aggregator aggregator, boolean visible, int ordinal ) {
    super(name, displayName, parentUniqueName, 
      aggregator == Aggregator.CALCULATED ? Type.FORMULA : Type.MEASURE, ordinal);
    this.name = name;
    this.displayName = displayName;
    this.datatype = datatype;
    this.aggregator = aggregator;
    this.visible = visible;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Datatype getDatatype() {
    return datatype;
  }

  public boolean isVisible() {
    return visible;
  }

  public Aggregator getAggregator() {
    return aggregator;
  }
  
  public Property toDM() {
      Property property = new Property();
      property.setName(NameUtil.getPureName(getName(), new HashMap<String, Integer>()));
      property.setAssociateName(getName());
      property.setAlias(getDisplayName());
      // datatype must be non-null here because getDesigningDataType is called on it; the same
      // DesigningDataType fills both type fields.
      DesigningDataType dataType = getDatatype().getDesigningDataType();
      property.setDataType(dataType);
      property.setAppointedDataType(dataType);
      return property;
  }


  public static enum Aggregator {
    SUM(1), 
    COUNT(2), 
    MIN(3), 
    MAX(4), 
    AVG(5), 
    VAR(6), 
    STD(7), 
    CALCULATED(127), 
    UNKNOWN(0);

    private final int xmlaOrdinal;

    Aggregator(int xmlaOrdinal) {
      this.xmlaOrdinal = xmlaOrdinal;
    }

    /**
     * Prefixes the constant name, so SUM gives MDMEASURE_AGGR_SUM.
     */
    public String xmlaName() {
      return "MDMEASURE_AGGR_" + name();
    }

    public String getDescription() {
      return "";
    }

    public int xmlaOrdinal() {
      return xmlaOrdinal;
    }
  }
}
