// Stand-in for androidx's AppCompatActivity (d.b.k.f_2): a plain framework Activity whose support
// action bar is the framework's own action bar, set from the toolbar.
package d.b.k;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class f_2 extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
