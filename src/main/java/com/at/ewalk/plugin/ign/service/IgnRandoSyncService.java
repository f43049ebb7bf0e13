package com.at.ewalk.plugin.ign.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.at.ewalk.plugin.ign.activity.IgnRandoActivity;
import com.at.ewalk.plugin.ign.model.SyncProgress;

import shared.core.plugin.ign.common.sync.IgnRandoSyncCallback;
import shared.core.plugin.ign.common.sync.IgnRandoSyncResult;
import shared.core.plugin.ign.common.task.SyncCancelTask;

public class IgnRandoSyncService extends Service implements IgnRandoSyncCallback
{
	// Binder given to clients
	public final IBinder binder = new LocalBinder();
	
	public ActivityCallback activity;
	public volatile boolean stopping = false;
	
	public IgnRandoSyncResult result = null;
	
	public interface ActivityCallback
	{
	}

	/**
	 * Stores the result of the IGN Rando sync and forwards it to the activity, if any.
	 */
	public void publishResult(final IgnRandoSyncResult result)
	{
		// The result is kept before forwarding, so a client that binds later can still read it
		// from result when no activity was set.
		this.result = result;
		if(activity != null)
		{
			// A non-null activity must be an IgnRandoActivity; any other ActivityCallback
			// implementation throws ClassCastException here.
			final IgnRandoActivity ignRandoActivity = (IgnRandoActivity)activity;
			ignRandoActivity.runOnUiThread( () -> ignRandoActivity.onSyncTerminated(result));
		}
	}

	@Override public boolean isStopping()
	{
		return stopping;
	}

	/**
	 * Forwards the progress of the IGN Rando sync to the activity, if any.
	 */
	@Override public void publishProgress(final SyncProgress progress)
	{
		if(activity != null)
		{
			final IgnRandoActivity ignRandoActivity = (IgnRandoActivity)activity;
			ignRandoActivity.runOnUiThread( () -> ignRandoActivity.updateSyncState(progress) );
		}
	}

	/**
	 * Cancels the IGN Rando sync.
	 * This sets the {@link #stopping} member to true, tells the activity, if any, and starts the cancel task.
	 */
	public void cancelSync()
	{
		// Set first, so the flag is already true when the activity is told and when the cancel
		// task runs.
		stopping = true;
		
		if(activity != null)
		{
			final IgnRandoActivity ignRandoActivity = (IgnRandoActivity)activity;
			ignRandoActivity.runOnUiThread( () -> ignRandoActivity.onCanceling() );
		}
		
		// The cancel work runs on its own thread, so cancelSync returns without waiting for it.
		final Thread thread = new Thread( new SyncCancelTask(this) );
		thread.start();
	}
	
  @Override public void onCreate()
	{

	}
  
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
  	// The system does not restart this service if it is killed.
  	return START_NOT_STICKY;
  }
  
	/**
   * Class used for the client Binder. 
   */
	public class LocalBinder extends Binder
  {
		public IgnRandoSyncService getService()
		{
			return IgnRandoSyncService.this;
		}
  }

  @Override public IBinder onBind(final Intent intent)
  {
  	return binder;
  }

	@Override public void onDestroy()
	{
		stopSelf();
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ign-leisure-space-service-stopped"));
		
		super.onDestroy();
	}
}
