/*
 * Application-wide object shared by every screen: it applies one of two asset typefaces to views
 * and holds a few values across activities, namely a selected category, a medical group name, and
 * group indexes for cat and dog tips. Each font is loaded from assets on first use and cached for
 * the life of the process. The indexes start at -1 and the group name at an empty string until a
 * setter runs.
 */
package com.zalrotro.pethealth;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ZalrotroHealthApp extends Application {

		// Lazily loaded typefaces
		private Typeface normalFont;
		private Typeface boldFont;
		/**
		 * Stays -1 until setExpListGroupIndexCatTips is called; the dog index works the same way.
		 */
		private int expListGroupIndexCatTips = -1;
		private int expListGroupIndexDogTips = -1;
		
		
		private String expListGroupNameMedical = "";
		
		
		private String selectedCategory;
		
		public String getSelectedCategory() {
			return selectedCategory;
		}
		public void setSelectedCategory(String selectedCategory) {
			this.selectedCategory = selectedCategory;
		}
		
		/**
		 * Null views are ignored, and views that are not text views are left unchanged.
		 */
		public void setBoldTypeface(View v) {
			if (v != null) {
				if (v instanceof TextView) {
					TextView txt = (TextView) v;
					txt.setTypeface(getBoldFont());
				}	
				
				if (v instanceof Button) {
					Button button = (Button) v;
					button.setTypeface(getBoldFont());
				}	
				
				if (v instanceof EditText) {
					EditText editText = (EditText) v;
					editText.setTypeface(getBoldFont());
				}	
			}
		}
		public void setNormalTypeface(View v) {
			if (v != null) {
				if (v instanceof TextView) {
					TextView txt = (TextView) v;  
					txt.setTypeface(getNormalFont());
				}	
				
				if (v instanceof Button) {
					Button button = (Button) v;
					button.setTypeface(getNormalFont());
				}
				
				if (v instanceof EditText) {
					EditText editText = (EditText) v;
					editText.setTypeface(getNormalFont());
				}	
			}
		}
		private Typeface getNormalFont() {
			if (normalFont == null) {
				// Created on first request and then reused, so later calls skip reading the asset.
				normalFont = Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE LIGHT.TTF");
			}
			return normalFont;
		}
		private Typeface getBoldFont() {
			if (boldFont == null) {
				boldFont = Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE CONDENSED BOLD.TTF");
			}
			return boldFont;
		}
	
		public String getExpListGroupName() {
			return expListGroupNameMedical;
		}
		public void setExpListGroupName(String expListGroupName) {
			expListGroupNameMedical = expListGroupName;
		}
		
		/*
		 * Tips
		 */
		 
		 public int getExpListGroupIndexCatTips() {
			 return expListGroupIndexCatTips;
		 }
		 
		 public void setExpListGroupIndexCatTips(int index) {
			 expListGroupIndexCatTips = index;
		 }
		 
		 public int getExpListGroupIndexDogTips() {
			 return expListGroupIndexDogTips;
		 }
		 
		 public void setExpListGroupIndexDogTips(int index) {
			 expListGroupIndexDogTips = index;
		 }
}
