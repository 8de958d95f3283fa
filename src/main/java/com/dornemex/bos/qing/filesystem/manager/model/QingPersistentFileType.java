package com.dornemex.bos.qing.filesystem.manager.model;

/**
 * Files kept until they are deleted.
 */
public class QingPersistentFileType extends AbstractQingFileType {

    /**
     * Data-source files saved with a data model.
     */
    public static final QingPersistentFileType DATAMODELING_DS = new QingPersistentFileType("DATAMODELING_DS");

    /**
     * Private, so the constants in this class are the only persistent types.
     */
    private QingPersistentFileType(String name) {
        super(name);
    }
}
