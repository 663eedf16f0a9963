/*
 * Decides at launch whether to show the guide pages or go straight to the web view. If
 * Utils.editShare returns "true" (any case) for the LocalGuide/isGuide key, SDK_WebView is started
 * and this activity finishes. Otherwise the three page layouts are loaded into the frame layout,
 * with on/off banner drawables.
 */
package com.galnovex.uretail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.HBuilder.integrate.SDK_WebView;
import com.example.H5PlusPlugin.Utils;
import com.galnovex.uretail.when_page.PageFrameLayout;

public class GuideActivity extends FragmentActivity {
    private PageFrameLayout contentFrameLayout;
    private static String TAG = "MicroMsg.NetworkUtil";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // A null result counts as "not yet guided" and falls through to the guide pages.
        String isguide = Utils.editShare(GuideActivity.this, "LocalGuide", new String[] { "isGuide", null }, false);
        if(isguide!=null && isguide.equalsIgnoreCase("true")){
    	   //已经是第一次之后了,直接载入限定的长地址
    	   Intent i = new Intent(GuideActivity.this,SDK_WebView.class);
    	   startActivity(i);
    	   // finish() plus return leaves this activity off the back stack and skips the guide
    	   // setup.
    	   finish();
    	   return;
       }else{
         //否则载入引导页
    	   contentFrameLayout = findViewById(R.id.contentFrameLayout);

           contentFrameLayout.setUpViews(new int[] { R.layout.page_tab1, R.layout.page_tab2, R.layout.page_tab3 },
                   R.drawable.banner_on, R.drawable.banner_off);
       }
    }
}
