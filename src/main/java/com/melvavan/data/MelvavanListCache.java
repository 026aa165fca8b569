/*
 * List cache settings: a five-minute lifetime, "page" and "pagesize" query parameters, a default
 * page size of 10 and paging enabled. Any entry added before BaseAction's oldest cache date is
 * refreshed regardless of age.
 */
package com.melvavan.data;

import com.melvavan.actions.BaseAction;
import com.ixdedor.util.Date;
import com.ixdedor.util.ListCache;
import com.ixdedor.util.Logger;

public class MelvavanListCache extends ListCache{
	private static Logger logger = Logger.getLogger(MelvavanListCache.class);
	
	protected int getMaxTimeToLiveMS(){
		return 1000 * 60 * 5;//five minutes!
	}
	
	public boolean needsRefresh(CharSequence url, long addedToCacheTimestamp){
		Date oldestCacheDate = BaseAction.getOldestCacheDate();
		
		boolean result;
		
		// Example: an entry added at 1,000 ms when the oldest cache date is 2,000 ms must refresh;
		// otherwise the base class decides.
		if (addedToCacheTimestamp < (oldestCacheDate.getTime())){
			if (logger.isInfo()){
				logger.info("list is older than oldestCacheDate: "+oldestCacheDate);
			}
			
			result = true;
		}else{
			result = super.needsRefresh(url, addedToCacheTimestamp);
		}
		
		return result;
	}
	
	@Override
	protected String getPageParam(){
		return "page";
	}
	
	@Override
	protected String getPageSizeParam(){
		return "pagesize";
	}

	@Override
	protected int getDefaultPageSize(){
		return 10;
	}
	
	@Override
	protected boolean isPagingSupported(){
		return true;
	}
}
