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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for tests what Android does for the app: keeps one instance of each service, hands it the
 * intents the app starts (and the PendingIntents it sends), lets an IntentService's worker run
 * until it stops itself, hands a bound client the service's real binder, and delivers the
 * broadcasts on the main looper, until nothing is left to run. AsyncTasks run inline.
 */
final class AndroidHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	private int startId;

	AndroidHost() throws ReflectiveOperationException
	{
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// a new process: no receivers are left from an earlier test's app
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * The running instance of a service, created on first use; a bindService for it gets its
	 * binder.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		if(controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
				controller.get().onBind(new Intent(app, type)));
		}
		return (T) controller.get();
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
