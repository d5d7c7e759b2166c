/*
 * Shows one level of a menu tree from the database and lets the user walk down it, keeping the
 * path in the activity title as segments joined by " > ". onCreate reads the parent menu id and
 * title from the launching intent's extras, loads that menu's children and binds them to the list.
 * Tapping an item with an empty function loads its children in place; any other item opens the
 * carga view. Back drops the last title segment and reloads the level above through the DAO,
 * leaving the activity when the shown items have no parent. listMenu is shared by the click
 * listener and onBackPressed and holds the level that is bound to the list.
 */
package com.cymevan.fazmais.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.adapters.MenuListViewAdapter;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.models.Menu;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MenuListActivity  extends BaseActivity{
	
	private MenuListActivity menuListActivity = this;
	private ListView listViewMenu;
	private MenuListViewAdapter listViewAdapter;
	private List<Menu> listMenu;
	private TextView toolbarTitle;
	private MenuDAO menuDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_menu_list);
        super.onCreate(savedInstanceState);

		menuDAO = new MenuDAO(MyApplication.database);

        Bundle bundle = getIntent().getExtras();

        // The launching intent must carry extras with menuId and title; with no extras, bundle is
        // null and these reads throw.
        String menuId = bundle.getString("menuId");
        String title = bundle.getString("title");

        setTitle(title);

        // Get With parent menu id
		listMenu = menuDAO.getChildren(menuId);
        listViewMenu = (ListView) findViewById(R.id.listMenu);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.select_new_one);

        listViewAdapter = new MenuListViewAdapter(menuListActivity, listMenu);
        listViewMenu.setAdapter(listViewAdapter);
        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(listMenu == null){
                    return;
                }
                // position indexes listMenu directly, which holds because listMenu and the adapter
                // are always replaced together.
                Menu menu = listMenu.get(position);
                if (menu == null) {
                    return;
                }

                StringBuilder title = new StringBuilder();
                // For example, title "Transponder" and item "Chips" build "Transponder > Chips".
                title.append(getTitle()).append(" > ").append(menu.getDescription());

                // An item with no function is a submenu and replaces the list (and the title); an
                // item with a function opens the carga view.
                if(StringUtils.isEmpty(menu.getFunction())){
                    // The title grows only when descending, so onBackPressed can pop exactly one
                    // segment per level.
                    setTitle(title);
                    listMenu = menuDAO.getChildren(menu.getMenuId());

                    listViewAdapter = new MenuListViewAdapter(menuListActivity, listMenu);
                    listViewMenu.setAdapter(listViewAdapter);
                    listViewAdapter.notifyDataSetChanged();
                }else{
                    showCargaView(title.toString(), menu);
                }
            }
        });

	}

	@Override
	protected void onResume() {
		super.onResume();
        enableBatteryCommunication();
	}

    @Override
    public void onBackPressed() {
        // For example, "Transponder > Chips > X" splits into three parts and rejoins as
        // "Transponder > Chips". A title without the separator yields one part, and joining the
        // empty remainder gives an empty title.
        String[] lastTitleArray =  getTitle().toString().split(" > ");
        if(lastTitleArray!= null && lastTitleArray.length > 0){
            String newtitle = StringUtils.join(ArrayUtils.remove(lastTitleArray, lastTitleArray.length-1), " > ");
            setTitle(newtitle);
        }

        if(listMenu != null && listMenu.size() > 0){
            // The first item's parent id is taken to stand for the whole level on screen.
            Menu menu = listMenu.get(0);
            // A null or empty parent id marks the top level, so the default back behaviour runs
            // and nothing is reloaded.
            if (menu.getParentMenuId() == null || "".equals(menu.getParentMenuId())) {
                super.onBackPressed();
                return;
            } else {
                listMenu = menuDAO.getParentAndSibilings(menu.getParentMenuId());
            }
        }

        // This branch is reached with no list, or when the DAO returned nothing for the parent.
        // Either way the user goes to the top selection screen.
        if(listMenu == null || listMenu.size() == 0){
            // Back to main screen
            showSelectNewOne();
            return;
        }
        // Set the new List and update the List View
        listViewAdapter = new MenuListViewAdapter(getApplicationContext(), listMenu);
        listViewMenu.setAdapter(listViewAdapter);
        listViewAdapter.notifyDataSetChanged();
    }
}
