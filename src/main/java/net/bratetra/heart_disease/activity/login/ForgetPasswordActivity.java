/*
 * Declares an empty class with no members or behavior.
 */
package net.bratetra.heart_disease.activity.login;

public class ForgetPasswordActivity {
}
