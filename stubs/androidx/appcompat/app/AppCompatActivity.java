// Stand-in for androidx's AppCompatActivity: a plain framework Activity whose support action bar is
// the framework's own action bar, set from the toolbar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
