package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The medical advice (orders) started at one time: beginTime is epoch milliseconds, and each
 * item has the drug or order name, the single dose (ycjl), the usage and the frequency.
 */
public class MedicalAdvice implements Serializable {
    public long beginTime;
    public List<Item> advices;

    public static class Item implements Serializable {
        public String name;
        public String ycjl;
        public String use;
        public String frequency;
    }
}
