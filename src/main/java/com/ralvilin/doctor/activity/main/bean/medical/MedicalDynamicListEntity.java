/*
 * Describes one consultation entry: the requesting hospital and department, two long time fields,
 * title strings, images and the doctor. It is the element type of MedicalDynamicEntity.dataList
 * and nests MedicalDynamicImgEntity and MedicalDynamicDoctorEntity.
 */
package com.ralvilin.doctor.activity.main.bean.medical;

import java.io.Serializable;
import java.util.List;

/**
 * 协诊单信息
 */

public class MedicalDynamicListEntity implements Serializable {
    private static final long serialVersionUID = -1344969038163390010L;
    //id
    public String id;

    //申请科室
    public String requestDept;

    //申请医院
    public String requestHospital;

    //申请时间
    public long requestTime;

    //发布时间
    public long publishDate;

    //title
    public List<String> titleList;

    //图片信息
    public List<MedicalDynamicImgEntity> showImages;

    //医生信息
    public MedicalDynamicDoctorEntity doctor;


}
