// Stand-in for androidx's LocalBroadcastManager (d.p.a.a_2): broadcasts within the app, delivered to
// each receiver whose filter matches, on the main thread after the sender returns.
package d.p.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    private static a_2 instance;
    private final Context context;
    private final Handler handler;
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private a_2(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    /** The instance of the running application. */
    public static synchronized a_2 a(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new a_2(application);
        }
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(new Pair<>(receiver, filter));
    }

    public synchronized void a(BroadcastReceiver receiver) {
        receivers.removeIf(registered -> registered.first == receiver);
    }

    public synchronized void a(Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        for (Pair<BroadcastReceiver, IntentFilter> registered : receivers) {
            if (registered.second.match(context.getContentResolver(), intent, false, "a_2") >= 0) {
                matching.add(registered.first);
            }
        }
        handler.post(() -> {
            for (BroadcastReceiver receiver : matching) {
                receiver.onReceive(context, intent);
            }
        });
    }
}
