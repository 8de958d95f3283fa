package com.dornemex.bos.qing.datasource.meta;

/**
 * Whether a parent-child dimension must always be shown, or may be represented by its root.
 */
public enum DSDimensionNecessary {
    /**
     * Renaming a constant changes its name() and the text that valueOf accepts.
     */
    Indispensable, RootRepresented
}
