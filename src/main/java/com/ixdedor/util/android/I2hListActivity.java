/*
 * Activity base that shows a ListView filled from a list built on a background thread. onCreate
 * sets the layout, finds the list view and runs createList off the main thread. Back on the UI
 * thread it attaches an Adapter and a click listener that hands the tapped item to onClick. The
 * Adapter inflates a row only when no recycled view is given and lets setupListItem fill it.
 * loadBitmap fetches an image through the application's image cache, and setBitmap places it in
 * the row for that position if that row is on screen.
 */
package com.ixdedor.util.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImgCacheCallback;

import java.util.List;

public abstract class I2hListActivity<E> extends I2hActivity {
  private static Logger logger = Logger.getLogger( I2hListActivity.class );

  private List<E> list;
  private ListView listView;

  protected abstract List<E> createList() throws Exception;
  protected abstract void onClick( E item );
  protected abstract int getListItemLayoutID();
  protected abstract void setupListItem(View view, E item);
  protected abstract int getLayoutID();
  protected abstract int getListID();

  protected ListView getListView() { return listView;  }

  public List<E> getList() { return list; }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView( getLayoutID() );
    listView = (ListView) findViewById( getListID() );

    new Thread(new Runnable() {
      public void run() {
        try {
          // getList() returns null until this assignment. On failure the error is logged and shown,
          // and the list keeps no adapter.
          list = createList();
          runOnUiThread(new Runnable() { 
            public void run() {
              listView.setAdapter( new Adapter(list) );
              listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                  // i is the adapter position, which indexes the same list the adapter wraps.
                  onClick( list.get(i) );
                }
              });
            }
          });
        } catch( Exception e ) { logger.error(e.getMessage(), e); showError(e); }
      }
    }).start();
  }

  public void loadBitmap( String url, final int position, final int imageViewResID ) {
    // The callback carries the row position, and onSuccess passes it on to setBitmap.
    I2hApplication.getI2hApplication().getImgCache().load( url, new ImgCacheCallback<Integer>(getCtx(), position) {
      @Override
      public void onSuccess(Bitmap bmp) {
        setBitmap( position, imageViewResID, bmp );
      }
    });
  }

  public void setBitmap( int position, int resID, Bitmap image ) {
    // Converts the adapter position to a child index; position 12 with first visible 10 gives
    // child 2. Rows scrolled off screen give null, and the image is dropped.
    View itemView = listView.getChildAt( position - listView.getFirstVisiblePosition() );
    if( itemView != null ) {
      if( logger.isDebug() ) { logger.debug( "placing image: " + position ); }
      // The view with resID in the row must be an ImageView, or the cast fails.
      ImageView itemImageView = (ImageView) itemView.findViewById( resID );
      itemImageView.setImageBitmap(image);
      itemImageView.setVisibility(View.VISIBLE);
    }
    else {
      if( logger.isDebug() ) { logger.debug( "couldn't find item at this position: " + position + " firstVisible: " + listView.getFirstVisiblePosition() ); }
    }
  }


  class Adapter extends ArrayAdapter<E> {
    Adapter(List<E> stages) {
      // Resource 0 is passed because getView inflates rows itself.
      super(getCtx(), 0, stages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if( convertView == null ) {
        // With a null root, the layout_ attributes on the row's root element are not applied.
        convertView = getLayoutInflater().inflate(getListItemLayoutID(), null);
      }

      E item = getItem(position);
      setupListItem( convertView, item );
      return convertView;
    }
  }

}
