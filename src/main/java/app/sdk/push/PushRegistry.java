/*
 * Lazily created singleton holding the push sender id and whether registration succeeded;
 * RegisterTask runs PushRegistrar.register in the background and stores the result in
 * onPostExecute on the main thread.
 */
package app.sdk.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public final class PushRegistry
{
	private static PushRegistry instance = null;

	public String apiKey;
	private boolean registered = false;
	private Context context;



	private PushRegistry()
	{
		apiKey = null;
	}



	public static PushRegistry getInstance()
	{
		if(instance == null) instance = new PushRegistry();
		instance.context = null;
		return instance;
	}



	public final boolean isRegistered()
	{
		// Requires both a non-empty sender id and a successful last registration.
		return !TextUtils.isEmpty(apiKey) && registered;
	}



	public static final class RegisterTask extends AsyncTask
	{
		PushRegistry registry;

		public RegisterTask(PushRegistry registry)
		{
			this.registry = registry;
		}



		@Override
		protected final Object doInBackground(Object... args)
		{
			PushRegistrar registrar = new PushRegistrar();
			// The stored apiKey is sent as pnRegId, and the result crosses threads as "true" or
			// "false", parsed back in onPostExecute.
			boolean register = PushRegistrar.register(registry.apiKey);
			return String.valueOf(register);
		}



		@Override
		protected final void onPostExecute(Object result)
		{
			boolean register = Boolean.parseBoolean((String) result);
			registry.registered = register;
		}
	}
}
