/*
 * Numeric codes for question input kinds: single choice, multiple choice, fill-in, and choice plus
 * fill-in.
 */
package net.bratetra.heart_disease.utils;

public class InputTypeConst {
    /**
     * 单选
     */
    public static final int SINGLE_CHOICE = 1;
    /**
     * 多选
     */
    public static final int MORE_CHOICE = 2;

    /**
     * 填空
     */
    public static final int ONE_FILLING = 3;
    /**
     * 选择+填空
     */
    public static final int TWO_FILLING = 4;
}
