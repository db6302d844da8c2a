/*
 * Holds one image of a consultation entry as a single url string, used in
 * MedicalDynamicListEntity.showImages.
 */
package com.ralvilin.doctor.activity.main.bean.medical;

import java.io.Serializable;

/**
 * 协诊图片信息
 */
public class MedicalDynamicImgEntity implements Serializable {

    private static final long serialVersionUID = -7093413326624042950L;
    public String url;
}
