package com.dornemex.bos.qing.filesystem.manager.model;

/**
 * A kind of file; each kind is kept in its own folder, named after it.
 */
public abstract class AbstractQingFileType {

    /**
     * Renaming a type changes the folder its files are kept in.
     */
    private final String name;

    protected AbstractQingFileType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
