// Stand-in for the Flutter engine's activity (the host of MainActivity): a plain Activity here.
package base;

import android.app.Activity;

public class BaseActivity extends Activity {}
