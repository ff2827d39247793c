/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package com.example.myplugin_testmodule;

import android.app.Activity;

public class TextActivity extends Activity {
}
