/*
 * An empty screen whose behavior all comes from BaseActivity.
 */
package net.bratetra.heart_disease.activity.set.help;

import net.bratetra.heart_disease.activity.base.BaseActivity;

public class HelpActivity extends BaseActivity {
}
