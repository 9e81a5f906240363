// Stand-in for the game's own screen, which is not part of this source: the billing screen's
// result Intent is addressed to it.
package syronor.magitec.solitude;

import android.app.Activity;

public class syronor_Solitude extends Activity {
}
