/*
 * Wraps one batch of consultation updates: the entries in dataList and a separate list of strings
 * in deletedList.
 */
package com.ralvilin.doctor.activity.main.bean.medical;

import java.io.Serializable;
import java.util.List;

/**
 * 协诊动态
 */
public class MedicalDynamicEntity implements Serializable {
    private static final long serialVersionUID = -6174454778793175804L;

    public List<MedicalDynamicListEntity> dataList;
    public List<String> deletedList;

}
