/*
 * Holds one fetch's installed and downloaded items. processItems sorts each item of both lists
 * into at most one of seven lists by its updatable, systemic, paid and installed flags.
 * TaskFetchPackageList.fillGeneralList fills the source lists before calling it.
 */
package ir.peltetia.task;

import ir.peltetia.activity.ActivityMyApps.CustomItem;

import java.util.ArrayList;

public class FetchedPackageList {
	public ArrayList<CustomItem> mInstalledList = new ArrayList<CustomItem>();
	public ArrayList<String> mUpdatable = new ArrayList<String>();
	public ArrayList<CustomItem> mDownloadedList = new ArrayList<CustomItem>();
	
	public ArrayList<CustomItem> mUsP = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mUsp = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mUS = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mPis = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mpis = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mPIs = new ArrayList<CustomItem>();
	public ArrayList<CustomItem> mpIs = new ArrayList<CustomItem>();
	
	private void processItem(CustomItem item) {
		boolean updatable = item.updatable;
		boolean systemic = item.systemic;
		boolean paid = item.paid;
		boolean installed = item.installed;
		// Checks run in order and the first match wins. An updatable non-system item goes to mUsP
		// or mUsp whatever its installed flag, and an updatable system item goes to mUS whatever
		// paid is. A system item that is not updatable matches nothing and is left out.
		if (!systemic & updatable & paid)
			mUsP.add(item);
		else if (!paid & updatable & !systemic)
			mUsp.add(item);
		else if (updatable & systemic)
			mUS.add(item);
		else if (!systemic & paid & !installed)
			mPis.add(item);
		else if (!systemic & !paid & !installed)
			mpis.add(item);
		else if (!systemic & paid & installed)
			mPIs.add(item);
		else if (!systemic & !paid & installed)
			mpIs.add(item);
	}
	
	public void processItems() {
		for (CustomItem item : mInstalledList) {
			processItem(item);
		}
		for (CustomItem item : mDownloadedList) {
			processItem(item);
		}
	}
	
}
