package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable category with an int id, a description, a path and a list of Defects. CheckupDetail
 * holds these in its category list. The setter stores the list reference as given, and the getter
 * returns that same list.
 */
public class Category implements Serializable {
    private int categoryId;
    private String description;
    private String path;
    private List<Defects> defects;

    public int getCategoryId() {
        return categoryId;
    }

    public List<Defects> getDefects() {
        return defects;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDefects(List<Defects> defects) {
        this.defects = defects;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
