package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.data.exception.ModelParseException;

/**
 * Data types a design-time field may take; stored by enum name.
 */
public enum DesigningDataType {

    BOOLEAN, //布尔
    INT, //整型
    NUMBER, //数值
    DATE, //日期
    DATETIME, //日期时间
    STRING; //字符
    
    /**
     * 将数据类型序列化，以便存储
     * @return 序列化之后的名字
     */
     public String toPersistance() {
        return name();
    }
    
    /**
     * 将序列化过的数据类型解析为枚举对象
     * @param name 序列化之后的名字
     * @return 枚举对象
     * @throws ModelParseException 
     */
    public static DesigningDataType fromPersistance(String name) throws ModelParseException {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            throw new ModelParseException("Unknown DataType:" + name);
        }
    }

}
