/*
 * Collects a doctor's patient counts: a total, native input, disposal and retain counts, and a
 * retain rate. It also holds per-name PatientNumber breakdowns for native disposal and for outer
 * input and disposal. The three lists start as empty ArrayLists, so a new Summary can be looped
 * over without null checks.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary
 * 医生情况摘要实体类
 */
public class Summary implements Serializable {
    private int nativeDisposal;
    private List<PatientNumber> nativeDisposalDetail = new ArrayList<>();
    private int nativeInput;
    private int nativeRetain;
    /**
     * Stored as given. Nothing here works it out from nativeRetain and nativeInput, so the three
     * values can disagree.
     */
    private float nativeRetainRate;
    private List<PatientNumber> outerDisposal = new ArrayList<>();
    private List<PatientNumber> outerInput = new ArrayList<>();
    /**
     * Total is set on its own and is not computed from the other counts or lists.
     */
    private int total;

    public int getNativeDisposal() {
        return this.nativeDisposal;
    }

    /**
     * Returns the stored list itself. A setter passed null replaces the empty default with null.
     */
    public List<PatientNumber> getNativeDisposalDetail() {
        return this.nativeDisposalDetail;
    }

    public int getNativeInput() {
        return this.nativeInput;
    }

    public int getNativeRetain() {
        return this.nativeRetain;
    }

    public float getNativeRetainRate() {
        return this.nativeRetainRate;
    }

    public List<PatientNumber> getOuterDisposal() {
        return this.outerDisposal;
    }

    public List<PatientNumber> getOuterInput() {
        return this.outerInput;
    }

    public int getTotal() {
        return this.total;
    }

    public void setNativeDisposal(int nativeDisposal) {
        this.nativeDisposal = nativeDisposal;
    }

    public void setNativeDisposalDetail(List<PatientNumber> nativeDisposalDetail) {
        this.nativeDisposalDetail = nativeDisposalDetail;
    }

    public void setNativeInput(int nativeInput) {
        this.nativeInput = nativeInput;
    }

    public void setNativeRetain(int nativeRetain) {
        this.nativeRetain = nativeRetain;
    }

    public void setNativeRetainRate(float nativeRetainRate) {
        this.nativeRetainRate = nativeRetainRate;
    }

    public void setOuterDisposal(List<PatientNumber> outerDisposal) {
        this.outerDisposal = outerDisposal;
    }

    public void setOuterInput(List<PatientNumber> outerInput) {
        this.outerInput = outerInput;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
