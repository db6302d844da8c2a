/*
 * Groups top contacts, friends and related hospitals with a contactData flag; copy builds a new
 * wrapper whose three lists are fresh ArrayLists holding the same elements.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 外层包装
 *
 */
public class ConsultationRelationsWrapper {
    public boolean contactData;
    public List<DoctorInfoBean> topContacts;
    public List<DoctorInfoBean> friends;
    public List<HospitalBaseInfo> relation;

    //复制三个列表, 列表中的元素本身不复制
    public static ConsultationRelationsWrapper copy(ConsultationRelationsWrapper w) {
        // The copy leaves contactData false, and a null source list becomes an empty list, so none
        // of the copy's three lists is null.
        ConsultationRelationsWrapper r = new ConsultationRelationsWrapper();
        r.topContacts = new ArrayList<>();
        r.friends = new ArrayList<>();
        r.relation = new ArrayList<>();
        if (w.topContacts != null) {
            r.topContacts.addAll(w.topContacts);
        }
        if (w.friends != null) {
            r.friends.addAll(w.friends);
        }
        if (w.relation != null) {
            r.relation.addAll(w.relation);
        }
        return r;
    }
}
