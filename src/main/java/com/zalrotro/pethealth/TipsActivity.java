/*
 * Shows the tips menu screen and sets the bold typeface on its title and two labels. It wires two
 * image buttons that each open TipsCategoryActivity with a "tipType" extra of "cat" or "dog". That
 * string picks both the title and the asset file that the next screen loads.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class TipsActivity extends Activity {
	
    TextView title;
    private TextView catLabel;
    private TextView dogLabel;
    ImageButton catTipsButton;
    ImageButton dogTipsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips);
        title = (TextView) findViewById(R.id.title);
        ((ZalrotroHealthApp) getApplication()).setBoldTypeface(title);
        
        dogLabel = (TextView) findViewById(R.id.dogTipsLabel);
        ((ZalrotroHealthApp) getApplication()).setBoldTypeface(dogLabel);
        
        catLabel = (TextView) findViewById(R.id.catTipsLabel);
        ((ZalrotroHealthApp) getApplication()).setBoldTypeface(catLabel);
        
        catTipsButton = (ImageButton) findViewById(R.id.cat_tips_btn);
        catTipsButton.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View v) {
        	    // The "tipType" key and its values must match what TipsCategoryActivity reads, and
        	    // that screen treats any value other than "dog" as cat tips.
        	    Bundle bundle = new Bundle();
        	    bundle.putString("tipType", "cat");
                Intent i = new Intent(v.getContext(), TipsCategoryActivity.class);
        	    i.putExtras(bundle);
        	    startActivity(i);
            }
        });
        dogTipsButton = (ImageButton) findViewById(R.id.dog_tips_btn);
        dogTipsButton.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View v) {
        	    Bundle bundle = new Bundle();
        	    // This is the same launch as the cat button and only the extra differs, so the
        	    // next screen loads tips/dog-tips.json.
        	    bundle.putString("tipType", "dog");
                Intent i = new Intent(v.getContext(), TipsCategoryActivity.class);
        	    i.putExtras(bundle);
        	    startActivity(i);
            }
        });
        
    }
}
