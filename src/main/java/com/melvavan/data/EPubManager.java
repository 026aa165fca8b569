/*
 * Reads EPUB books with epublib and turns them into data that can be shown or logged. getStoryHtml
 * and readEpub load the bundled asset sample.epub: the first returns the first content resource as
 * text, and the second logs metadata, cover size and the nested table of contents.
 * getStoryHtmlAndCss parses a stream supplied by the caller into a StoryContent, and getBitmap
 * reparses such a stream to decode one image by href. Every public method catches and logs all
 * exceptions, returning null where it has a result.
 */
package com.melvavan.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

public class EPubManager
{
	private static Logger logger = Logger.getLogger(EPubManager.class);
	private static Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public static String getStoryHtml(Context ctx)
	{
		String result = null;
		try
		{
			AssetManager assetManager = ctx.getAssets();
			Book book;
			// try-with-resources closes the asset stream once parsing ends, even when parsing
			// fails.
			try (InputStream epubInputStream = assetManager.open("sample.epub"))
			{
				book = new EpubReader().readEpub(epubInputStream);
			}
			
			// Index 0 is the first content resource. An empty book throws here, and the catch
			// block turns that into a null result.
			Resource ch1Resource = book.getContents().get(0);
			byte[] ch1Data = ch1Resource.getData();
			// Bytes are decoded with the platform default charset.
			String s = new String(ch1Data);
			result = s;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}		
		
		return result;
	}
	
	public static StoryContent getStoryHtmlAndCss(FileInputStream epubInputStream)
	{
		StoryContent result = null;
		try
		{
			// The caller's stream is read here but not closed; the caller keeps ownership of it.
			Book book = new EpubReader().readEpub(epubInputStream);		
			
			String css = null;
			
			Resources resources = book.getResources();
			// Only the first stylesheet is used. If there is none, css stays null.
			Resource cssRes = resources.findFirstResourceByMediaType(MediatypeService.CSS);
			if (cssRes != null)
			{
				byte[] cssData = cssRes.getData();
				css = new String(cssData);
			}
			
			List<Resource> spines = book.getContents();
			Resource legal = null;
			
			for (Resource res: resources.getAll())
			{
				if (res.getId().startsWith("legal") || res.getId().startsWith("copyright"))
				{
					legal = res;
				}
			}
			
			MyList<Resource> displayList = new MyList<Resource>();
			
			// legal and copyright pages are kept out of the displayed content
			for (Resource res: spines)			
			{
				if (logger.isDebug()) logger.trace("looking at: "+res);
				
				if (res.getId().startsWith("legal") || res.getId().startsWith("copyright"))
				{

				}
				else
				{
					displayList.add(res);
				}
			}
			
			result = new StoryContent();
			result.css = css;
			
			if (legal != null)
			{
				byte[] legalData = legal.getData();
				result.legalHTML = new String(legalData);
			}
			
			String tocList = "";
			int entryCounter = 0;
			
			List<TOCReference> tocRefs = book.getTableOfContents().getTocReferences();
			for (TOCReference tRef: tocRefs)
			{
				// Entries are numbered from 0 in table-of-contents order, so the third reference
				// gets index 2.
				result.tocEntries.add(new TOCEntry(entryCounter++, tRef.getTitle(), tRef.getCompleteHref()));
				tocList = tocList +"<li><a href='"+tRef.getCompleteHref()+"'>"+tRef.getTitle()+"</a></li>\n";				
			}
			
			// contentList and fileList are filled together, so index i in one matches index i in
			// the other.
			for (Resource res: displayList)
			{
				byte[] resData = res.getData();
				String s = new String(resData);
				result.contentList.add(s);
				result.fileList.add(res.getHref());
			}
			
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);		
		}
		
		return result;
	}
	
	public static Bitmap getBitmap(String href, FileInputStream epubInputStream) 
	{
		try
		{
			// Every '../' is stripped so a relative href can be matched. For example,
			// '../images/a.png' becomes 'images/a.png', and the first resource whose href contains
			// it is decoded.
			String path = href.replace("../", "");
			Book book = new EpubReader().readEpub(epubInputStream);
			Collection<Resource> resources = book.getResources().getAll();
			for (Resource res: resources)
			{
				if (res.getHref().contains(path))
				{
					return BitmapFactory.decodeStream(res.getInputStream());
				}
			}
			logger.warn("couldn't find resource with href '"+href+"' in this: "+Printer.print(resources));
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);		
		}
		
		return null;
		
	}

	public static void readEpub(Context ctx)
	{
		AssetManager assetManager = ctx.getAssets();
		try
		{
			Book book;
			try (InputStream epubInputStream = assetManager.open("sample.epub"))
			{
				book = new EpubReader().readEpub(epubInputStream);
			}

			List<Resource> contents = book.getContents();
			logger.info("contents: "+Printer.print(contents));
			
			book.getSpine();
			
			Log.i("epublib", "author(s): " + book.getMetadata().getAuthors());
			Log.i("epublib", "title: " + book.getTitle());

			Resource coverImageResource = book.getCoverImage();

			if (coverImageResource != null)
			{
				Bitmap coverImage = BitmapFactory.decodeStream(coverImageResource.getInputStream());
				Log.i("epublib", "Coverimage is " + coverImage.getWidth() + " by " + coverImage.getHeight() + " pixels");
			}
			else
			{
				Log.i("epublib", "No cover image");
			}

			List<TOCReference> tocItems = book.getTableOfContents().getTocReferences();

			logTableOfContents(tocItems, 0);
		}
		catch (Exception e)
		{
			Log.e("epublib", e.getMessage(), e);
		}
	}

	/**
	 * Recursively logs each title, indented with one tab per nesting level: depth 0 gets no tab
	 * and a grandchild gets two. A null list logs a single notice.
	 */
	private static void logTableOfContents(List<TOCReference> tocReferences, int depth)
	{
		if (tocReferences == null)
		{
			logger.info("no table of contents");
		}
		else
		{
			for (TOCReference tocReference : tocReferences)
			{
				StringBuilder tocString = new StringBuilder();
				for (int i = 0; i < depth; i++)
				{
					tocString.append("\t");
				}
				tocString.append(tocReference.getTitle());
				Log.i("epublib", tocString.toString());
				logTableOfContents(tocReference.getChildren(), depth + 1);
			}
		}
	}

	/**
	 * Result holder that getStoryHtmlAndCss fills with css, legalHTML, the table-of-contents
	 * entries and the parallel file and content lists.
	 */
	public static class StoryContent
	{
		public String css;
		public String titlePageHTML;
		public String tocHTML;
		public String legalHTML;
		public MyList<TOCEntry> tocEntries = new MyList<TOCEntry>();
		public MyList<String> fileList = new MyList<String>();
		public MyList<String> contentList = new MyList<String>();
			
	}
}
