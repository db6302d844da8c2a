/*
 * Serializable form result with a name, a result id, a status, an evaluation and a suggestion. Its
 * fields have no access modifier, so classes in this package can read or write them directly,
 * bypassing the accessors.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;

public class Form  implements Serializable {
    String evaluation;
    String formName;
    int resultId;
    int status;
    String suggestion;

    public String getEvaluation() {
        return evaluation;
    }

    public String getFormName() {
        return formName;
    }

    public int getResultId() {
        return resultId;
    }

    public int getStatus() {
        return status;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
