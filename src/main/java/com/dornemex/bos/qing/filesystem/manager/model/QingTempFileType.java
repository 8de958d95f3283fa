package com.dornemex.bos.qing.filesystem.manager.model;

/**
 * Files of passing use.
 */
public class QingTempFileType extends AbstractQingFileType {

    /**
     * Files just uploaded.
     */
    public static final QingTempFileType UPLOAD = new QingTempFileType("UPLOAD");

    /**
     * Cached preview results.
     */
    public static final QingTempFileType DS_CACHE = new QingTempFileType("DS_CACHE");

    /**
     * Private, so UPLOAD and DS_CACHE are the only temporary types.
     */
    private QingTempFileType(String name) {
        super(name);
    }
}
