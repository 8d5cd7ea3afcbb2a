/*
 * Refreshes the shared installed-package list when a package broadcast arrives and restarts the
 * background package-list fetch.
 */
package ir.peltetia.core.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvavel.module.debug.DebugMessage;

import ir.peltetia.share.G;
import ir.peltetia.task.TaskFetchPackageList;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugMessage.verbose("installed packages list changed. refreshing data...");
		// A package update also sends removal and addition broadcasts with EXTRA_REPLACING true,
		// so only ACTION_PACKAGE_REPLACED refreshes for an update.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			DebugMessage.verbose("start get installed apps");
			G.gInstalledApps = G.gPackageManager.getInstalledPackages(0);
			DebugMessage.verbose("end get installed apps");
			G.gUpdateFetched = false;
			// A running fetch is cancelled with interruption before its replacement starts.
			if (G.gTaskFetchPackageList != null)
			{
				G.gTaskFetchPackageList.cancel(true);
			}
			G.gTaskFetchPackageList = new TaskFetchPackageList();
			G.gTaskFetchPackageList.execute();
			
		}
	}

}
