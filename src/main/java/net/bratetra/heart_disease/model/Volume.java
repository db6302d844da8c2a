/*
 * Wraps a single public int level, set by the only constructor.
 */
package net.bratetra.heart_disease.model;

/**
 * Volume
 * 声音实体类
 */
public class Volume {
    public int level;

    public Volume(int level) {
        this.level = level;
    }
}
