/*
 * Groups pending-patient rows under one date string. Both fields are public and have no accessors
 * or defaults.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

/**
 * Search Result
 * 〈当前列表为搜索结果是显示将时间归类的搜索结果实体类〉
 */
public class SearchResult implements Serializable {
    public String date;
    public List<PendingPatient> list;
}
