/*
 * Builds a dashboard from a JSON object. It reads the id (default -1), name, type, column count
 * (default 2) and content URL, then loads the panels through the shared reference cache. The
 * panels are sorted by ascending order id before getPanels hands them out.
 */
package com.melvavan.data;

import com.ixdedor.util.MyList;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class Dashboard extends EtherObject
{
	long id;
	String name;
	String type;
	int columnCount;
	String contentUrl;
	List<DashboardPanel> panels;
	
	public Dashboard(JSONObject obj, JSONRefCache cacheObj)
	{
		id = getLong("Id", obj, -1);
		name = getString("Name", obj);
		type = getString("Type", obj);
		columnCount = getInt("ColumnCount", obj, 2);
		contentUrl = getString("ContentUrl", obj);		
		
		panels = getObjectList("DashboardPanels", DashboardPanel.class, obj, cacheObj);
		((MyList) panels).sort(new Comparator<DashboardPanel>() {

			@Override
			public int compare(DashboardPanel one, DashboardPanel two) {
				return one.getOrderId() - two.getOrderId();
			}
		});
	}	
	
	public long getId()	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public int getColumnCount()
	{
		return columnCount;
	}
	
	public String getContentUrl()
	{
		return contentUrl;
	}

	public List<DashboardPanel> getPanels()
	{
		return panels;
	}

}
