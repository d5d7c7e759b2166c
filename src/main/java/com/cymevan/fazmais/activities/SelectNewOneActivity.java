/*
 * Top-level selection screen with three buttons, each holding a menu id in its tag. One shared
 * listener looks up that id's children. A button with children opens the menu list, and a button
 * with none opens the carga view for that menu itself, using the button text as the title.
 */
package com.cymevan.fazmais.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.models.Menu;

import java.util.List;

public class SelectNewOneActivity extends BaseActivity {

	private Button btnTransponder;
	private Button btnMemory;
	private Button btnSpecialFuncionts;
	/**
	 * Created at field initialisation, so MyApplication.database must be set before this activity
	 * is constructed.
	 */
	private MenuDAO menuDAO = new MenuDAO(MyApplication.database);
	private TextView toolbarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_select_new_one);
		super.onCreate(savedInstanceState);

		initUI();
		setOnClickListenerUI();

		toolbarTitle.setText(R.string.select_new_one);
	}

	@Override
	protected void onResume() {
		super.onResume();
        enableBatteryCommunication();
	}

	private void initUI() {
		btnTransponder = (Button) findViewById(R.id.btnTransponder);
		btnMemory = (Button) findViewById(R.id.btnMemory);
		btnSpecialFuncionts = (Button) findViewById(R.id.btnSpecialFunction);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
	}
	
	private void setOnClickListenerUI() {
		
		btnTransponder.setOnClickListener(buttonsListener);
		btnMemory.setOnClickListener(buttonsListener);
		btnSpecialFuncionts.setOnClickListener(buttonsListener);
	}
	
	private View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Button button = (Button) v;

			String description = button.getText().toString();
			// Each button needs a tag holding its menu id; a null tag would make toString throw.
			String parentMenuId = button.getTag().toString();
			List<Menu> list = menuDAO.getChildren(parentMenuId);
			// A null list and an empty list are treated alike: the menu is a leaf.
			if (list == null || list.size() == 0) {
				Menu menu = menuDAO.findById(parentMenuId);
				showCargaView(description, menu);
			}else{
				showMenuView(description, parentMenuId);
			}

		}
	};
}
