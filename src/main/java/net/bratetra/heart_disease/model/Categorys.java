/*
 * Serializable grouping of a description, a list of path strings and a list of Questions. Both
 * lists are stored and returned by reference and stay null until their setters run.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.List;

public class Categorys  implements Serializable {
    private String description;
    private List<String> path;
    private List<Questions> questions;

    public String getDescription() {
        return description;
    }

    public List<String> getPath() {
        return path;
    }

    public List<Questions> getQuestions() {
        return questions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    public void setQuestions(List<Questions> questions) {
        this.questions = questions;
    }
}
