/*
 * Holds the list of labels the server returns after saving tags.
 */
package com.ralvilin.doctor.activity.medical_book.edit_patient_tag;

import com.ralvilin.doctor.activity.digital_ward.bean.Tag;

import java.util.List;

/**
 * 后台返回的标签
 */

public class ModifyTagWrapper{
    public List<Tag> labels;
}
