/*
 * Shows a help screen with a back button, a tutorial button, a video link and several expandable
 * help sections. refresh attaches every listener once, right after the layout is inflated. Each
 * section button toggles its own list between GONE and VISIBLE and swaps its background between
 * the expand and collapse drawables. The video button passes GUIDES_VIDEO to the system as a view
 * intent.
 */
package com.dalvetec.idfree;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drabelio.sketch.Help;

import google.analytics.easytracker.TrackedActivity;

public class HelpCenter extends TrackedActivity {
	
	/**
	 * Opened by the video button through an ACTION_VIEW intent, so any installed app that handles
	 * this link can play it.
	 */
	public static final String GUIDES_VIDEO = "http://www.youtube.com/watch?v=_G1EBoeHQX0&feature=plcp";

    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center);

		// Listeners can only be attached after setContentView, because each findViewById searches
		// the inflated layout.
		refresh();
		
	}
	
	private void refresh(){
		
		Button close = (Button) findViewById(R.id.back_button);
        close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closing the activity returns to whichever screen opened the help center.
				finish();
			}
        });
        
        Button tutorial = (Button) findViewById(R.id.tutorial_button);
        tutorial.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Help.show(HelpCenter.this, 0);
			}
        });
        
        
        // The locals are final so the anonymous listener can use them. Each list is captured
        // together with its own button, so a click toggles only that section.
        final LinearLayout help1 = (LinearLayout)findViewById(R.id.help_1_list);
        final Button help1Button = (Button)findViewById(R.id.help_1_button);
        help1Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only GONE counts as collapsed, so a VISIBLE or INVISIBLE list takes the else
				// branch and is hidden. The drawable changes only on clicks, so the layout's
				// starting visibility and button background must match.
				if(help1.getVisibility() == View.GONE){
					help1.setVisibility(View.VISIBLE);
					help1Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help1.setVisibility(View.GONE);
					help1Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // Uses the same toggle as the first section, tied to help_2_list and help_2_button.
        final LinearLayout help2 = (LinearLayout)findViewById(R.id.help_2_list);
        final Button help2Button = (Button)findViewById(R.id.help_2_button);
        help2Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help2.getVisibility() == View.GONE){
					help2.setVisibility(View.VISIBLE);
					help2Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help2.setVisibility(View.GONE);
					help2Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // The third section repeats the toggle; its drawable reflects the new state only after the
        // first click.
        final LinearLayout help3 = (LinearLayout)findViewById(R.id.help_3_list);
        final Button help3Button = (Button)findViewById(R.id.help_3_button);
        help3Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help3.getVisibility() == View.GONE){
					help3.setVisibility(View.VISIBLE);
					help3Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help3.setVisibility(View.GONE);
					help3Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // The fourth section follows the same GONE-or-visible rule.
        final LinearLayout help4 = (LinearLayout)findViewById(R.id.help_4_list);
        final Button help4Button = (Button)findViewById(R.id.help_4_button);
        help4Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help4.getVisibility() == View.GONE){
					help4.setVisibility(View.VISIBLE);
					help4Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help4.setVisibility(View.GONE);
					help4Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // Like the others, this listener changes only its own list and button.
        final LinearLayout help5 = (LinearLayout)findViewById(R.id.help_5_list);
        final Button help5Button = (Button)findViewById(R.id.help_5_button);
        help5Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help5.getVisibility() == View.GONE){
					help5.setVisibility(View.VISIBLE);
					help5Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help5.setVisibility(View.GONE);
					help5Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // The sixth section uses the same expand and collapse drawables.
        final LinearLayout help6 = (LinearLayout)findViewById(R.id.help_6_list);
        final Button help6Button = (Button)findViewById(R.id.help_6_button);
        help6Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help6.getVisibility() == View.GONE){
					help6.setVisibility(View.VISIBLE);
					help6Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help6.setVisibility(View.GONE);
					help6Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // The seventh section's toggle mirrors the earlier ones.
        final LinearLayout help7 = (LinearLayout)findViewById(R.id.help_7_list);
        final Button help7Button = (Button)findViewById(R.id.help_7_button);
        help7Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help7.getVisibility() == View.GONE){
					help7.setVisibility(View.VISIBLE);
					help7Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help7.setVisibility(View.GONE);
					help7Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // This section pairs help_9_list with help_9_button under the same toggle rule.
        final LinearLayout help9 = (LinearLayout)findViewById(R.id.help_9_list);
        final Button help9Button = (Button)findViewById(R.id.help_9_button);
        help9Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help9.getVisibility() == View.GONE){
					help9.setVisibility(View.VISIBLE);
					help9Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help9.setVisibility(View.GONE);
					help9Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        // The last section repeats the toggle for help_10_list.
        final LinearLayout help10 = (LinearLayout)findViewById(R.id.help_10_list);
        final Button help10Button = (Button)findViewById(R.id.help_10_button);
        help10Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(help10.getVisibility() == View.GONE){
					help10.setVisibility(View.VISIBLE);
					help10Button.setBackgroundResource(R.drawable.collapse_button);
				}
				else{
					help10.setVisibility(View.GONE);
					help10Button.setBackgroundResource(R.drawable.expand_button);
				}
			}
        });
        
        
        Button video1 = (Button) findViewById(R.id.guides_video_button);
        video1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with the parsed link lets the system choose which installed app
				// opens it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDES_VIDEO)));
			}
        });
	}
}
