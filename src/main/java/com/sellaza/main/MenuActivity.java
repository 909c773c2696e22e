/*
 * Shows a list of menu entries from a string array and routes each tap. Entries 0 to 3 open other
 * screens, entry 4 asks open screens to close through a broadcast, and a tap outside the list
 * closes the menu. The menu finishes after each handled tap, except when the one-time exit warning
 * is shown.
 */
package com.sellaza.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellaza.R;

public class MenuActivity extends BaseActivity {

	private ListView listView;
	private ArrayAdapter<String> menuAdapter;
	private LinearLayout menuLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);

		listView = (ListView) findViewById(R.id.lv);
		menuAdapter = new ArrayAdapter<String>(this, R.layout.select_single,
				getResources().getStringArray(R.array.more));
		listView.setAdapter(menuAdapter);
		menuLayout = (LinearLayout) findViewById(R.id.menu_ll);
		// The surrounding layout acts as a dismiss area, so a tap on it outside the list just
		// closes the menu.
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order of the string array, so reordering that array changes
				// which screen each row opens.
				switch (position) {
				case 0:
					startActivity(new Intent(MenuActivity.this,
							NewsActivity.class));
					break;
				case 1:
					startActivity(new Intent(MenuActivity.this,
							WebCalendar.class));
					break;
				case 2:
					startActivity(new Intent(MenuActivity.this,
							SettingActivity.class));
					break;
				case 3:
					startActivity(new Intent(MenuActivity.this,
							AboutActivity.class));
					break;
				case 4:
					SharedPreferences prefs = AppPrefs.getPrefs(MenuActivity.this);
					// The flag defaults to true, so the warning appears only on the first exit.
					// Later exits send the close broadcast at once and fall through to finish().
					boolean firstExit = prefs.getBoolean("first_exit", true);
					if (!firstExit) {
						Intent exit = new Intent("com.sellaza.finisha");
						sendBroadcast(exit);
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
					builder.setTitle("您真的要用此功能吗");
					builder.setMessage("大部分情况下您没有必要在此退出,可能会引起桌面时间停止刷新,随身天气推荐您使用'桌面键'随时返回到桌面,本软件已经针对各种情况下的资源使用进行了优化.\n如果需要更加节省内存,您可以在设置中尝试关闭后台服务.");
					builder.setPositiveButton("我已经阅读",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent exit = new Intent("com.sellaza.finisha");
									sendBroadcast(exit);
								}
							}).show();
					// The flag is cleared as soon as the dialog is shown, not when the user
					// confirms, so the warning never appears again even if it was dismissed.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("first_exit", false);
					editor.commit();
					// the menu stays open while the dialog is shown
					return;

				default:
					break;
				}
				// Reached for positions 0 to 3, for a repeat exit, and for any other position.
				finish();
			}
		});
	}

}
