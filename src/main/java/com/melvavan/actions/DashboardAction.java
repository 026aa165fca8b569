/*
 * Loads the current user's dashboards and keeps them in memory for lookup by list position and
 * panel order. The no-argument getDashboards loads on first use, or when the last recorded update
 * is at least 24 hours old. It prefers the cache only while that data is fresh and falls back to
 * an empty list on any failure. The lookup methods load lazily through it, and purgeDashboards
 * makes the next lookup reload.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Dashboard;
import com.melvavan.data.DashboardPanel;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.data.JSONRefCache;
import com.melvavan.fragments.MelvavanListFragment;
import com.ixdedor.util.Date;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardAction extends BaseAction<Dashboard> {
	
	private static Logger logger = Logger.getLogger(DashboardAction.class); 
	
	/**
	 * Null until the first load or after purgeDashboards; the lookups treat null as a cue to load.
	 */
	List<Dashboard> dashboards;
	
	public static DashboardAction get() {
		return App.get().getAction(DashboardAction.class);
	}
	
	
	@Override
	public String getURL() {
		// The user ID in the query makes the list specific to the signed-in user.
		return getBaseURL() + "/Dashboards/" + "?user=" + UserAction.get().getMyUserID();
	}

	/**
	 * dashboardID is used as a list position, so an index out of range ends in the catch: the
	 * callback gets onError and null is returned. On success the panels go to returnList and the
	 * dashboard is also returned.
	 */
	public Dashboard getDashboard(int dashboardID, MelvavanListFragment<DashboardPanel>.EtherListCallback callback){
		Dashboard dashboard = null;
		try{
			if (dashboards==null)
				getDashboards();
			dashboard = dashboards.get(dashboardID);
			
			List<DashboardPanel> panels = dashboard.getPanels();
			callback.returnList(getURL(), panels);

		}catch (Exception e){
			callback.onError(getURL(),e);
			logger.error("Failed to get dashboard",e);
			dashboard = null;
		}
		
		return dashboard;
	}//getDashboard
	
	
	/**
	 * Returns the first panel whose orderId matches; if none matches or loading fails, null is
	 * returned.
	 */
	public DashboardPanel getDashboardPanel(int dashboardID, int orderId){
		DashboardPanel panel = null;
		try{
			if (dashboards==null)
				getDashboards();
			
			Dashboard dashboard = dashboards.get(dashboardID);
			Iterator<DashboardPanel> itr =  dashboard.getPanels().iterator();
			while (itr.hasNext()){
				 panel=itr.next();
				if (panel.getOrderId()==orderId)
						return panel;
				}
			
		}catch (Exception e){
			logger.error("Failed to get dashboard panel",e);
		}
		
		return null;
	}//getDashboardPanel
	
	
	public Dashboard getDashboard(int dashboardID){
		Dashboard dashboard = null;
		try{
			if (dashboards==null)
				getDashboards();
			dashboard = dashboards.get(dashboardID);
		}catch (Exception e){
			logger.error("Failed to get dashboard",e);
		}
		
		return dashboard;
	}//getDashboard
	
	/**
	 * Always fetches through the given callback and replaces the held list, without recording an
	 * update time.
	 */
	public List<Dashboard> getDashboards(ListCacheCallback<Dashboard> cb) throws I2hException, FileNotFoundException{
		dashboards = getList(getURL(), cb);
		return dashboards;
	}
	
	public List<Dashboard> getDashboards(){
		if (this.dashboards == null || needRefresh()){
			try{
				dashboards = getList(getURL(), new JSONListCacheCallback<Dashboard>(get()){

					@Override
					public boolean isCachePreferred() {
						return !needRefresh();
					}


					@Override
					public boolean isCacheAcceptable() {
						return true;
					}

					@Override
					public void returnList(String url, List<Dashboard> list) {
						// A list delivered through the callback also replaces the held one, so
						// either delivery path updates dashboards.
						dashboards = list;
					}
				});
				// Reached only when getList did not throw, so a failed load leaves the previous
				// update time in place.
				App.get().setLastDashboardUpdate();
			}catch (Throwable t){
				logger.error("Can't load dashboards",t);
				// An empty list, not null, is returned. Because no update time was recorded, a
				// later call retries only if needRefresh holds or purgeDashboards was called.
				dashboards = new MyList<>();
			}
			
		}
		return dashboards;
	}//getDashboards
	
	public void purgeDashboards(){
		dashboards =null;
	}
	
	
	public boolean needRefresh(){
		// Compares the hours since the last recorded update with 24: for example, 23 hours gives
		// false and 24 gives true.
		return (App.get().getLastDashboardUpdate().hoursDiff(new Date())>=24);
	}
	
	@Override
	public Dashboard create(JSONObject json, JSONRefCache cache) throws JSONException {
		return new Dashboard(json, cache);
	}

}
