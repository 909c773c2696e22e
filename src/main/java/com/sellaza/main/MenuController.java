/*
 * Builds the header and footer of the side menu's list. Each holds a button that opens another
 * screen with a fade transition, then asks the host's sliding layout to animate its menu shut if
 * no scroll is running.
 */
package com.sellaza.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sellaza.R;

public class MenuController {
    private ListView menuList;

    public MenuController(final Context context, final ListView lv, int menuWidth) {
    	// The cast needs the context to be a MainActivity. The click listeners use it for the
    	// transition and for its slidingLayout.
    	final MainActivity activity = (MainActivity)context;
        menuList = lv;
        View header = LayoutInflater.from(context).inflate(R.layout.menu_header, null);
        ((Button) header.findViewById(R.id.menu_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SelectActivity.class));
                MainActivity.applyFadeTransition(activity);
                activity.slidingLayout.settleAfterScroll();
            }
        });
        // The list needs its header and footer before the city rows are loaded into it through
        // loadMenuData.
        lv.addHeaderView(header);


        View footer = LayoutInflater.from(context).inflate(R.layout.menu_footer, null);
        ((Button) footer.findViewById(R.id.menu_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	context.startActivity(new Intent(context, MenuActivity.class));
            	MainActivity.applyFadeTransition(activity);
            	activity.slidingLayout.settleAfterScroll();
            }
        });
        lv.addFooterView(footer);
    }

    /**
     * Lets the sliding layout fill the same list with the stored cities.
     */
    public ListView getMenuList() {
        return menuList;
    }
}
