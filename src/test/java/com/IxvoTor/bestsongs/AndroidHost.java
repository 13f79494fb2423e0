package com.IxvoTor.bestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does for tests what Android does for the app: keeps one instance of each service, hands it the
 * intents the app starts (and the PendingIntents it sends), lets an IntentService's worker run
 * until it stops itself, hands a bound client the service's real binder, and delivers the
 * broadcasts on the main looper, until nothing is left to run. AsyncTasks run inline, and the
 * media player plays whatever it is given.
 */
final class AndroidHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	private final Set<Intent.FilterComparison> binds = new HashSet<Intent.FilterComparison>();
	private int startId;

	AndroidHost() throws ReflectiveOperationException
	{
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// the device plays any song for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// a new process: no receivers, playlists or caches are left from an earlier test's app
		Object[][] statics = {{LocalBroadcastManager.class, "mInstance"}, {PlaylistManager.class, "currentPlaylist"},
			{AudioCacheService.class, "cacheRegistry"}, {AudioService.class, "playlist"}};
		for(Object[] field : statics)
		{
			Field instance = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		if(controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Makes the service ready for a client's bindService, and returns what its binder hands a
	 * client. Robolectric lists a bindService as a start too: that one is not delivered.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T bind(Class<T> type)
	{
		Intent bind = new Intent(app, type);
		IBinder binder = service(type).onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
		binds.add(new Intent.FilterComparison(bind));
		return ((ServiceBinder<T>) binder).getService();
	}

	List<Intent> listen(String... actions)
	{
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for(String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	void run() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		while(intent != null || !lastStartIds.isEmpty())
		{
			for(; intent != null; intent = shadowOf(app).getNextStartedService())
			{
				deliver(intent);
			}
			awaitWorkers();
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) throws ClassNotFoundException
	{
		if(binds.contains(new Intent.FilterComparison(intent)))
		{
			return;
		}
		String name = intent.getComponent().getClassName();
		service((Class<? extends Service>) Class.forName(name));
		services.get(name).withIntent(intent).startCommand(0, ++startId);
		if(services.get(name).get() instanceof IntentService)
		{
			lastStartIds.put(name, startId);
		}
	}

	/**
	 * An IntentService stops itself once its last intent is handled; Android then destroys it.
	 */
	private void awaitWorkers() throws InterruptedException
	{
		for(Map.Entry<String, Integer> entry : lastStartIds.entrySet())
		{
			ServiceController<? extends Service> controller = services.get(entry.getKey());
			long end = System.currentTimeMillis() + 20000;
			while(shadowOf(controller.get()).getStopSelfId() != entry.getValue())
			{
				if(System.currentTimeMillis() > end)
				{
					throw new AssertionError(entry.getKey() + " did not finish");
				}
				Thread.sleep(5);
			}
			controller.destroy();
			services.remove(entry.getKey());
		}
		lastStartIds.clear();
	}
}
