/*
 * Lets the reader adjust text size, margins, line spacing and colour mode, previewing each change
 * live on a sample TextView. onCreate loads a ReaderSettings and applies it to the preview. It
 * then wires the font buttons and three radio-button groups to listeners that update that shared
 * settings object and restyle the preview. An action mode is started at once, and its destruction
 * calls saveAndClose, which saves the settings and finishes the activity.
 */
package com.melvavan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melvavan.R;
import com.melvavan.ui.ReaderSettings;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hActivity;

public class ReaderSettingsActivity extends I2hActivity
{

	private static Logger logger = Logger.getLogger(ReaderSettingsActivity.class);

	ActionMode mode;
	ReaderSettings settings;
	
	TextView textDisplay;
	Button increaseFontButton, decreaseFontButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_settings);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Destroying this action mode is what runs saveAndClose, so it must be started here for
		// changes to be saved.
		mode = startActionMode(new ActionCallback());
		mode.setTitle("Read Settings");

		settings = ReaderSettings.load(this);
		
		textDisplay = (TextView) findViewById(R.id.textDisplay);
		textDisplay.setTextSize(settings.getTextSizeSP());
		
		// The margins come back as pixel floats and are truncated to ints. The horizontal value
		// pads left and right, and the vertical value pads top and bottom.
		int hpad = (int)settings.getHorizMarginPx(this);
		int vpad = (int)settings.getVertMarginPx(this);
		textDisplay.setPadding(hpad, vpad, hpad, vpad);
		textDisplay.setLineSpacing(0, settings.getLineSpacingMultiplier());
		textDisplay.setBackgroundColor(settings.getPageColour());
		textDisplay.setTextColor(settings.getTextColour());
		
		increaseFontButton = (Button) findViewById(R.id.increaseFontButton);
		increaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				changeFontSize(true);
			}
		});
		
		decreaseFontButton = (Button) findViewById(R.id.decreaseFontButton);
		decreaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				changeFontSize(false);
			}
		});
		
		// margin
		setupRadioButton(R.id.margin0, 0, settings.getMarginIndex(), new MarginListener());
		setupRadioButton(R.id.margin1, 1, settings.getMarginIndex(), new MarginListener());
		setupRadioButton(R.id.margin2, 2, settings.getMarginIndex(), new MarginListener());
		
		// line spacing
		setupRadioButton(R.id.spacing10, 0, settings.getLineSpacingIndex(), new SpacingListener());
		setupRadioButton(R.id.spacing13, 1, settings.getLineSpacingIndex(), new SpacingListener());
		setupRadioButton(R.id.spacing16, 2, settings.getLineSpacingIndex(), new SpacingListener());
		setupRadioButton(R.id.spacing20, 3, settings.getLineSpacingIndex(), new SpacingListener());
		
		// color
		setupRadioButton(R.id.colourWhite, 1, settings.getColourMode(), new ColourListener());
		setupRadioButton(R.id.colourSepia, 3, settings.getColourMode(), new ColourListener());
		setupRadioButton(R.id.colourBlack, 2, settings.getColourMode(), new ColourListener());
	}	
	
	private void saveAndClose()
	{
		// Without settings nothing is saved, but the activity still finishes.
		if (settings == null)
		{
			logger.warn("settings are null! Ignoring...");
		}
		else
		{
			toast("Saving and closing");
			settings.save(this);
		}
		finish();
	}
	
	class ActionCallback implements ActionMode.Callback
	{
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false reports that the action mode's menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (logger.isDebug())
				logger.debug("click: "+item);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if (logger.isDebug())
				logger.debug("destroy action mode");
			saveAndClose();
		}
		
	}
	

	/**
	 * Checks the button when its value equals the current selection, and makes each click pass
	 * that button's fixed value to the listener.
	 */
	private void setupRadioButton(int resID, final int value, int selValue, final Listener listener)
	{
		RadioButton r = (RadioButton) findViewById(resID);
		r.setChecked(value == selValue);
		r.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				listener.click(value);
			}
		});
	}
	
	private void changeFontSize(boolean increase)
	{
		// Looks for the current size in the allowed list by exact match and steps one place up or
		// down. If the size is not in the list, nothing changes. For example, with sizes
		// {12,14,16} at 14, increase sets 16 and disables the increase button, because i+1 = 2 is
		// the last index.
		int[] sizes = ReaderSettings.getFontSizesDP();
		for (int i = 0; i < sizes.length; i++)
		{
			int size = sizes[i];
			if (size == settings.getTextSizeSP())
			{
				if (increase)
				{
					if (i < sizes.length-1)
						settings.setTextSize(sizes[i+1]);
					// At the last entry, increasing keeps the size and leaves the button disabled.
					increaseFontButton.setEnabled(!(i+1 >= sizes.length-1));
					decreaseFontButton.setEnabled(true);
				}
				else
				{
					if (i > 0)
						settings.setTextSize(sizes[i-1]);
					// Decreasing from index 1 to index 0 disables the button, since i-1 <= 0.
					decreaseFontButton.setEnabled(!(i-1 <= 0));
					increaseFontButton.setEnabled(true);
				}
				textDisplay.setTextSize(settings.getTextSizeSP());
				break;
			}
		}
		
		
	}
	
	interface Listener
	{
		public void click(int value);
	}
	
	class ColourListener implements Listener
	{

		@Override
		public void click(int value)
		{
			settings.setColourMode(value);
			// Both the page colour and the text colour derive from the colour mode, so both are
			// re-read after it is set.
			textDisplay.setBackgroundColor(settings.getPageColour());
			textDisplay.setTextColor(settings.getTextColour());
		}
		
	}
	
	class SpacingListener implements Listener
	{

		@Override
		public void click(int value)
		{
			settings.setLineSpacingIndex(value);
			textDisplay.setLineSpacing(0, settings.getLineSpacingMultiplier());
		}
		
	}
	
	class MarginListener implements Listener
	{

		@Override
		public void click(int value)
		{
			settings.setMarginIndex(value);
			// As in onCreate, a context is needed to turn the margin index into pixels.
			int hpad = (int)settings.getHorizMarginPx(getCtx());
			int vpad = (int)settings.getVertMarginPx(getCtx());
			textDisplay.setPadding(hpad, vpad, hpad, vpad);
		}
		
	}

}
