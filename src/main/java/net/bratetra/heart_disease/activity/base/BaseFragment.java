/*
 * Declares an empty class with no members and no explicit superclass.
 */
package net.bratetra.heart_disease.activity.base;

public class BaseFragment {
}
