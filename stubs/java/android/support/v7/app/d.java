package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base, which no served package has under this
 * shrunk name: a plain Activity.
 */
public class d extends Activity {
}
