/*
 * Binds to ServerService only long enough to run one action: invoke binds with auto-create, and
 * once the connection arrives the action runs on the service instance and the invoker unbinds
 * itself.
 */
package pl.garnevio.literaxx.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServerServiceInvoker implements ServiceConnection {

	public interface Action {
		void execute(ServerService serviceInstance);
	}

	private final Context context;
	private final Action action;

	public static void invoke(Context context, Action action) {
		ServerServiceInvoker invoker = new ServerServiceInvoker(context, action);
		Intent intent = new Intent(context, ServerService.class);
		context.bindService(intent, invoker, Context.BIND_AUTO_CREATE);
	}

	private ServerServiceInvoker(Context context, Action action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		ServerService serverService = ((ServerService.ServerServiceBinder) binder).getService();
		action.execute(serverService);
		// Unbinding right after the action lets an auto-created service stop if nothing else holds
		// it.
		context.unbindService(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	}

}
