package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the support library's LocalBroadcastManager: delivers an intent, on the main thread,
// to the receivers of this process registered for its action and categories.
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Object[]> receivers = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// Unlike the support library, which keeps its first instance for the whole process, this
		// stub makes a new one, dropping every registered receiver, whenever the application
		// context differs.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(new Object[] { receiver, filter });
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.removeIf(entry -> entry[0] == receiver);
	}

	public synchronized boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matching = new ArrayList<>();
		for (Object[] entry : receivers) {
			IntentFilter filter = (IntentFilter) entry[1];
			if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
				matching.add((BroadcastReceiver) entry[0]);
			}
		}
		if (matching.isEmpty()) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matching) {
					synchronized (LocalBroadcastManager.this) {
						if (!isRegistered(receiver)) continue;
					}
					receiver.onReceive(context, intent);
				}
			}
		});
		return true;
	}

	private boolean isRegistered(BroadcastReceiver receiver) {
		for (Object[] entry : receivers) {
			if (entry[0] == receiver) return true;
		}
		return false;
	}
}
