/*
 * Field annotation holding one boolean flag, kept in class files but, under CLASS retention, not
 * visible through reflection at runtime.
 */
package com.dornemex.bos.qing.data.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//作用于字段  
@Target(ElementType.FIELD)  
//在class字节码文件中有效  
@Retention(RetentionPolicy.CLASS)  
public @interface FieldPersistable {  
    /**
     * Has no default, so every use must state true or false.
     */
    boolean value();  
}
